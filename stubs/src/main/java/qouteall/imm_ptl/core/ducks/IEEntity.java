// Plain stand-in for Immersive Portals's IEEntity, written from this mod's calls.
package qouteall.imm_ptl.core.ducks;

public interface IEEntity {}
