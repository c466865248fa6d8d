// Plain stand-in for Immersive Portals's PortalRendering, written from this mod's calls.
package qouteall.imm_ptl.core.render.context_management;

public class PortalRendering {}
