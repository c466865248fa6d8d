// Plain stand-in for Immersive Portals's IPConfig, written from this mod's calls.
package qouteall.imm_ptl.core.platform_specific;

public class IPConfig {}
