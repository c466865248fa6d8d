// Plain stand-in for Immersive Portals's GlobalPortalStorage, written from this mod's calls.
package qouteall.imm_ptl.core.portal.global_portals;

public class GlobalPortalStorage {}
