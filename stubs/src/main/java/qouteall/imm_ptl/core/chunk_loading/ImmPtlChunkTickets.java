// Plain stand-in for Immersive Portals's ImmPtlChunkTickets, written from this mod's calls.
package qouteall.imm_ptl.core.chunk_loading;

public class ImmPtlChunkTickets {}
