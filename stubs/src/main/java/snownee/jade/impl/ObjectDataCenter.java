// Plain stand-in for Jade's ObjectDataCenter, written from this mod's calls.
package snownee.jade.impl;

import snownee.jade.api.Accessor;

// The accessor Jade shows now, or null when it shows nothing.
public class ObjectDataCenter {
    private static Accessor<?> accessor;

    public static void set(Accessor<?> accessor) {
        ObjectDataCenter.accessor = accessor;
    }

    public static Accessor<?> get() {
        return accessor;
    }
}
