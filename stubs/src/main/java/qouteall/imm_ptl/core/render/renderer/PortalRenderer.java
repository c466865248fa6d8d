// Plain stand-in for Immersive Portals's PortalRenderer, written from this mod's calls.
package qouteall.imm_ptl.core.render.renderer;

public abstract class PortalRenderer {}
