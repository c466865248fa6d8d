/*
 * Checks that FullImmersionConfig.SPEC declares exactly these options in this order, each with its
 * default, its current value and, for int and double options, its min and max.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

class FullImmersionConfigTest {
    @Test
    void specHoldsEverySectionKeyDefaultAndRange() {
        // A LinkedHashMap keeps insertion order, so its key list can be compared with the spec's
        // order. A row with one element is a default with no range; a row with three is the
        // default, min and max.
        Map<String, Object[]> expected = new LinkedHashMap<>();
        expected.put("combat.playerMeleeThroughPortals", new Object[] {true});
        expected.put("combat.mobMeleeThroughPortals", new Object[] {true});
        expected.put("combat.rangedTargetingThroughPortals", new Object[] {true});
        expected.put("navigation.mobPortalPursuit", new Object[] {true});
        expected.put("navigation.aiScanIntervalTicks", new Object[] {10, 10, 100});
        expected.put("navigation.aiPortalRange", new Object[] {32.0, 4.0, 128.0});
        expected.put("performance.portalChunkLoadingRadiusCap", new Object[] {4, 2, 32});
        expected.put("performance.portalDiscoveryRangeChunks", new Object[] {8, 2, 32});
        expected.put("performance.portalParticleVisibilityRange", new Object[] {128, 16, 512});
        expected.put("performance.spawnChunkRadius", new Object[] {3, 2, 11});
        expected.put("raycast.maxPortalDepth", new Object[] {4, 1, 16});
        expected.put("environment.fluidFlowThroughPortals", new Object[] {true});
        expected.put("stability.keepaliveTimeoutSeconds", new Object[] {120, 15, 600});
        expected.put("stability.readTimeoutSeconds", new Object[] {120, 30, 600});
        expected.put("stability.suppressLocalReadTimeouts", new Object[] {true});
        expected.put("diagnostics.diagnosticLogging", new Object[] {false});

        List<ModConfigSpec.ConfigValue<?>> values = FullImmersionConfig.SPEC.getValues();
        // Each value's path segments are joined with dots, section first, giving keys such as
        // navigation.aiScanIntervalTicks.
        assertEquals(List.copyOf(expected.keySet()),
                values.stream().map(value -> String.join(".", value.getPath())).toList());
        for (ModConfigSpec.ConfigValue<?> value : values) {
            Object[] row = expected.get(String.join(".", value.getPath()));
            assertEquals(row[0], value.getDefault());
            // The live value must also equal the default.
            assertEquals(row[0], value.get());
            // Only IntValue and DoubleValue carry a range; boolean options give null.
            ModConfigSpec.Range<?> range = value instanceof ModConfigSpec.IntValue intValue ? intValue.getRange()
                    : value instanceof ModConfigSpec.DoubleValue doubleValue ? doubleValue.getRange() : null;
            if (row.length == 1) {
                assertNull(range);
            } else {
                // For aiScanIntervalTicks the expected range is 10..100, so its default of 10 sits
                // at the minimum.
                assertEquals(List.of(row[1], row[2]), List.of(range.getMin(), range.getMax()));
            }
        }
    }
}
