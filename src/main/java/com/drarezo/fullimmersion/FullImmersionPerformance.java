/*
 * Lowers, and never raises, the portal chunk-loading radius. It reads the limit from
 * FullImmersionConfig and, through reflection, clamps both the library's stored config value and
 * its runtime global to that limit. A reflection failure is logged, and any values not yet written
 * stay as they were.
 */
package com.drarezo.fullimmersion;

import java.lang.reflect.Field;

/**
 * Caps the Immersive Portals indirect chunk-loading radius at the configured limit.
 */
public final class FullImmersionPerformance {
    private FullImmersionPerformance() {}

    public static void applyDefaults() {
        int configuredCap = FullImmersionConfig.PORTAL_CHUNK_LOADING_RADIUS_CAP.get();
        try {
            Class<?> configClass = Class.forName(
                    "qouteall.imm_ptl.core.platform_specific.IPConfig");
            Object config = configClass.getMethod("getConfig").invoke(null);
            Field radiusField = configClass.getField("indirectLoadingRadiusCap");

            int currentCap = radiusField.getInt(config);
            // Example: a stored 8 with a configured 4 gives 4, while a stored 3 with a configured
            // 4 stays 3.
            int effectiveCap = Math.min(currentCap, configuredCap);
            if (effectiveCap != currentCap) {
                radiusField.setInt(config, effectiveCap);
            }

            Class<?> globalClass = Class.forName("qouteall.imm_ptl.core.IPGlobal");
            Field runtimeRadiusField = globalClass.getField("indirectLoadingRadiusCap");
            int runtimeCap = runtimeRadiusField.getInt(null);
            // Clamped against effectiveCap rather than the configured value, so after this runs
            // the runtime value never exceeds the stored one.
            int effectiveRuntimeCap = Math.min(runtimeCap, effectiveCap);
            runtimeRadiusField.setInt(null, effectiveRuntimeCap);
            FullImmersion.LOGGER.info(
                    "Portal destination loading radius capped at {} chunks", effectiveRuntimeCap);
        } catch (ReflectiveOperationException exception) {
            FullImmersion.LOGGER.warn("Could not apply the portal chunk-loading radius cap", exception);
        }
    }
}
