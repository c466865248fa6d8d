// Plain stand-in for NeoForge's ModConfigSpec, written from this mod's calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.InMemoryCommentedFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config = CommentedConfig.of(LinkedHashMap::new, InMemoryCommentedFormat.defaultInstance());

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        values.forEach(value -> value.spec = this);
        correct(config);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public CommentedConfig getConfig() {
        return config;
    }

    public void acceptConfig(CommentedConfig loaded) {
        correct(loaded);
        config = loaded;
    }

    /**
     * Keys in the target that no value defines stay as they are here, while NeoForge's correction
     * removes them; each pass also rewrites every value's comment.
     */
    public int correct(CommentedConfig target) {
        int corrected = 0;
        for (ConfigValue<?> value : values) {
            if (!value.valid(target.get(value.path))) {
                target.set(value.path, value.corrected(target.get(value.path)));
                corrected++;
            }
            target.setComment(value.path, value.range == null ? value.comment
                    : value.comment + "\nRange: " + value.range.getMin() + " ~ " + value.range.getMax());
        }
        return corrected;
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        /**
         * A pending comment is not taken by push here, so it lands on the next defined value;
         * NeoForge's builder gives it to the section.
         */
        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            if (section.isEmpty()) throw new IllegalStateException("pop() without push()");
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String text) {
            comment = text;
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, takeComment(), new Range<>(min, max)));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), defaultValue, takeComment(), new Range<>(min, max)));
        }

        public ModConfigSpec build() {
            if (!section.isEmpty()) throw new IllegalStateException("Unclosed config section " + section);
            return new ModConfigSpec(values);
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(section);
            path.add(key);
            if (values.stream().anyMatch(value -> value.path.equals(path))) {
                throw new IllegalArgumentException("Config value defined twice: " + String.join(".", path));
            }
            return List.copyOf(path);
        }

        private String takeComment() {
            String text = comment;
            comment = "";
            return text;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final V min;
        private final V max;

        public Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public boolean test(V value) {
            return value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
        }
    }

    public static class ConfigValue<T extends Comparable<? super T>> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        final Range<T> range;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Range<T> range) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.range = range;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public String getComment() {
            return comment;
        }

        // The stored value as it is (the file was corrected when read); the default while there is none.
        public T get() {
            T value = convert(spec == null ? null : spec.config.get(path));
            return value != null ? value : defaultValue;
        }

        public void set(T value) {
            spec.config.set(path, value);
        }

        boolean valid(Object raw) {
            T value = convert(raw);
            return value != null && (range == null || range.test(value));
        }

        // A number out of range goes to its nearest bound; a value of the wrong type (or none) to the default.
        T corrected(Object raw) {
            T value = convert(raw);
            if (value == null || range == null) return defaultValue;
            return value.compareTo(range.getMin()) < 0 ? range.getMin() : range.getMax();
        }

        T convert(Object raw) {
            Class<?> type = defaultValue.getClass();
            if (type == Double.class && raw instanceof Number number) raw = number.doubleValue();
            if (type == Integer.class && raw instanceof Long number && number == number.intValue()) raw = number.intValue();
            return type.isInstance(raw) ? (T) raw : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, Range<Integer> range) {
            super(path, defaultValue, comment, range);
        }

        public Range<Integer> getRange() {
            return range;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, Range<Double> range) {
            super(path, defaultValue, comment, range);
        }

        public Range<Double> getRange() {
            return range;
        }
    }
}
