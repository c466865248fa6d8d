// Plain stand-in for Minecraft 1.21.1's RandomSource, written from this mod's calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public double nextGaussian() { return random.nextGaussian(); }
            public long nextLong() { return random.nextLong(); }
            public void setSeed(long seed) { random.setSeed(seed); }
        };
    }

    /**
     * This stub has just three methods, unlike Minecraft's fuller interface.
     */
    double nextGaussian();
    long nextLong();
    void setSeed(long seed);
}
