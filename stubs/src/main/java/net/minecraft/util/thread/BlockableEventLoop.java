// Plain stand-in for Minecraft 1.21.1's BlockableEventLoop, written from this mod's calls.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

// The game's own thread (the one that made it) and the tasks other threads hand it: its own thread runs
// a task at once, another's waits until the loop runs its tasks.
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Thread runningThread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    public boolean isSameThread() {
        return Thread.currentThread() == runningThread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run(); else pendingRunnables.add(task);
    }

    public void executeIfPossible(Runnable task) {
        execute(task);
    }

    public void runAllTasks() {
        for (Runnable task; (task = pendingRunnables.poll()) != null; ) task.run();
    }
}
