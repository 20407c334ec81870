package com.obrolio.jamiebingo.casino;

import com.obrolio.jamiebingo.util.ServerTickUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs work at a later server tick: each task runs once, at the end of the first tick of its
 * server whose count has reached the task's tick. Tasks are kept in memory only.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class CasinoTickScheduler {
    private record Task(MinecraftServer server, int tick, Runnable work) {}

    private static final List<Task> TASKS = new ArrayList<>();

    private CasinoTickScheduler() {}

    /** Runs the work on the server thread once the server's tick count reaches tick. */
    public static void schedule(MinecraftServer server, int tick, Runnable work) {
        if (server == null || work == null) return;
        synchronized (TASKS) {
            TASKS.add(new Task(server, tick, work));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        MinecraftServer server = event.server();
        int now = ServerTickUtil.getTickCount(server);
        List<Runnable> due = new ArrayList<>();
        synchronized (TASKS) {
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if (task.server() == server && task.tick() <= now) {
                    due.add(task.work());
                    it.remove();
                }
            }
        }
        // Run outside the lock: a task may schedule the next one (for a later tick).
        for (Runnable work : due) work.run();
    }
}
