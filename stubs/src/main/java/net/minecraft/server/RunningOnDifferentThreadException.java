// Plain stand-in for Minecraft 1.21.1's RunningOnDifferentThreadException, written from this mod's calls.
package net.minecraft.server;

public final class RunningOnDifferentThreadException extends RuntimeException {
    public static final RunningOnDifferentThreadException RUNNING_ON_DIFFERENT_THREAD = new RunningOnDifferentThreadException();

    private RunningOnDifferentThreadException() {
    }
}
