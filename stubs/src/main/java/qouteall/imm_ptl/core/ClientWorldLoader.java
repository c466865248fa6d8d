// Plain stand-in for Immersive Portals's ClientWorldLoader, written from this mod's calls.
package qouteall.imm_ptl.core;

public class ClientWorldLoader {}
