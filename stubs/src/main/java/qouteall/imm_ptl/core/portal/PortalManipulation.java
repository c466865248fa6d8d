// Plain stand-in for Immersive Portals's PortalManipulation, written from this mod's calls.
package qouteall.imm_ptl.core.portal;

public class PortalManipulation {}
