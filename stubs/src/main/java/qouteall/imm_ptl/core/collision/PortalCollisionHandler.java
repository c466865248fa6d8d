// Plain stand-in for Immersive Portals's PortalCollisionHandler, written from this mod's calls.
package qouteall.imm_ptl.core.collision;

public class PortalCollisionHandler {}
