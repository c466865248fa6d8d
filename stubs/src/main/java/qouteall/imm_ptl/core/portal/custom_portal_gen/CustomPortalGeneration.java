// Plain stand-in for Immersive Portals's CustomPortalGeneration, written from this mod's calls.
package qouteall.imm_ptl.core.portal.custom_portal_gen;

public class CustomPortalGeneration {}
