// Plain stand-in for Minecraft 1.21.1's Util, written from this mod's calls.
package net.minecraft;

import java.util.function.LongSupplier;

public class Util {
    // The game's clock in nanoseconds; the server's timers read it through getMillis.
    public static LongSupplier timeSource = System::nanoTime;

    public static long getMillis() { return timeSource.getAsLong() / 1000000L; }
}
