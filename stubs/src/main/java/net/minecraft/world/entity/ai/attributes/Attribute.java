// Plain stand-in for Minecraft 1.21.1's Attribute, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue, minValue, maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId; this.defaultValue = defaultValue; this.minValue = minValue; this.maxValue = maxValue;
    }

    public double getDefaultValue() { return defaultValue; }
    /**
     * Clamps like Minecraft's RangedAttribute; its base Attribute returns the value unchanged.
     */
    public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value)); }
    @Override public String toString() { return descriptionId; }
}
