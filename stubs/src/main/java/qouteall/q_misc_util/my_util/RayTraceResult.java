// Plain stand-in for Immersive Portals's RayTraceResult, written from this mod's calls.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

// t is the hit's fraction along the traced segment.
public record RayTraceResult(double t, Vec3 hitPos) {}
