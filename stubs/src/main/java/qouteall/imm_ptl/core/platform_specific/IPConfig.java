// Plain stand-in for Immersive Portals's IPConfig, written from this mod's calls.
package qouteall.imm_ptl.core.platform_specific;

public class IPConfig {
    private static final IPConfig CONFIG = new IPConfig();
    public int indirectLoadingRadiusCap = 8;

    public static IPConfig getConfig() { return CONFIG; }
}
