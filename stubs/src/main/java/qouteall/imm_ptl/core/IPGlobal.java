// Plain stand-in for Immersive Portals's IPGlobal, written from this mod's calls.
package qouteall.imm_ptl.core;

import qouteall.imm_ptl.core.platform_specific.IPConfig;

// Runtime copies of the config values.
public class IPGlobal {
    public static int indirectLoadingRadiusCap = IPConfig.getConfig().indirectLoadingRadiusCap;
    public static boolean activeLoading = true;
}
