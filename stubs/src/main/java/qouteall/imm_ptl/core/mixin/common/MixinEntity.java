// Plain stand-in for Immersive Portals's MixinEntity, written from this mod's calls.
package qouteall.imm_ptl.core.mixin.common;

import net.minecraft.world.entity.Entity;
import org.spongepowered.asm.mixin.Mixin;
import qouteall.imm_ptl.core.ducks.IEEntity;

// Makes every entity an IEEntity; the interface's default methods keep its portal collision state.
@Mixin(value = Entity.class, remap = false)
public abstract class MixinEntity implements IEEntity {}
