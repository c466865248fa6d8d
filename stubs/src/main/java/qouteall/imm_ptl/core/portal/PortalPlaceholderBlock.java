// Plain stand-in for Immersive Portals's PortalPlaceholderBlock, written from this mod's calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

// Fills a portal's frame as its visible surface; a whole block that clips, collisions and blasts meet.
public class PortalPlaceholderBlock extends Block {
    public static final PortalPlaceholderBlock instance = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("immersive_portals", "nether_portal_block"),
            new PortalPlaceholderBlock(Properties.of().noOcclusion().strength(-1.0F, 0.0F)));

    public PortalPlaceholderBlock(Properties properties) { super(properties); }
}
