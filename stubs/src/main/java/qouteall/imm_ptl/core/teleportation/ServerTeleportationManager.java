// Plain stand-in for Immersive Portals's ServerTeleportationManager, written from this mod's calls.
package qouteall.imm_ptl.core.teleportation;

public class ServerTeleportationManager {}
