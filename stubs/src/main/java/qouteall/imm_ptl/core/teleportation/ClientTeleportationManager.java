// Plain stand-in for Immersive Portals's ClientTeleportationManager, written from this mod's calls.
package qouteall.imm_ptl.core.teleportation;

public class ClientTeleportationManager {}
