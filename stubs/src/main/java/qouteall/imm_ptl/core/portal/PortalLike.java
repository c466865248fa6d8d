// Plain stand-in for Immersive Portals's PortalLike, written from this mod's calls.
package qouteall.imm_ptl.core.portal;

// Anything whose content is drawn as a portal.
public interface PortalLike {}
