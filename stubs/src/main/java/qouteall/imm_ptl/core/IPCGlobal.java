// Plain stand-in for Immersive Portals's IPCGlobal, written from this mod's calls.
package qouteall.imm_ptl.core;

import qouteall.imm_ptl.core.render.renderer.RendererUsingStencil;

public class IPCGlobal {
    public static RendererUsingStencil renderer = new RendererUsingStencil();
}
