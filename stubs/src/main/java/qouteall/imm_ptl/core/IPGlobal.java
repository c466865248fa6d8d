// Plain stand-in for Immersive Portals's IPGlobal, written from this mod's calls.
package qouteall.imm_ptl.core;

public class IPGlobal {}
