// Plain stand-in for Immersive Portals's PortalUtils, written from this mod's calls.
package qouteall.imm_ptl.core.portal;

public class PortalUtils {}
