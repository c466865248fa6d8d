// Plain stand-in for Immersive Portals's RayTraceResult, written from this mod's calls.
package qouteall.q_misc_util.my_util;

public class RayTraceResult {}
