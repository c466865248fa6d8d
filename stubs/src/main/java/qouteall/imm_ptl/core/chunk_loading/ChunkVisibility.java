// Plain stand-in for Immersive Portals's ChunkVisibility, written from this mod's calls.
package qouteall.imm_ptl.core.chunk_loading;

public class ChunkVisibility {}
