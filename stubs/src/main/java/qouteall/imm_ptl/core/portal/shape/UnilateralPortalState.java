// Plain stand-in for Immersive Portals's UnilateralPortalState, written from this mod's calls.
package qouteall.imm_ptl.core.portal.shape;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record UnilateralPortalState(ResourceKey<Level> dimension, Vec3 position, Vec3 axisW, Vec3 axisH, double width, double height) {}
