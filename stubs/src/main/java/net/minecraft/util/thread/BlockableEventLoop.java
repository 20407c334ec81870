// Stand-in for the host class net.minecraft.util.thread.BlockableEventLoop, not the real one: a queue of
// work handed in from any thread and run on the owner's tick.
package net.minecraft.util.thread;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop implements Executor {
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued work, including work that it queues in turn. */
    protected void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }
}
