// Plain stand-in for Immersive Portals's PortalPlaceholderBlock, written from this mod's calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

// Fills the cells of a portal's frame as its surface: a whole block, solid to moves and clips alike.
public class PortalPlaceholderBlock extends Block {
    public static final PortalPlaceholderBlock instance = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("immersive_portals", "nether_portal_block"),
            new PortalPlaceholderBlock(Properties.of().noOcclusion().strength(-1.0F, 0.0F)));

    public PortalPlaceholderBlock(Properties properties) { super(properties); }
}
