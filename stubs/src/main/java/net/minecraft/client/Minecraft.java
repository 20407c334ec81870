// Stand-in for the host class net.minecraft.client.Minecraft, not the real one: the local client with
// its player, its level, the GUI (screen, chat) and the integrated server, ticked on one thread.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.event.TickEvent;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public LocalPlayer player;
    public ClientLevel level;
    private IntegratedServer singleplayerServer;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int windowWidth = 854;
    private int windowHeight = 480;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public int guiWidth() {
        return windowWidth;
    }

    public int guiHeight() {
        return windowHeight;
    }

    public void setScreen(Screen screen) {
        gui.setScreen(screen);
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    private void runTasks() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** One client tick: queued work (received messages), the tick events and the open screen's tick. */
    public void tick() {
        runTasks();
        TickEvent.ClientTickEvent.Pre.BUS.post(new TickEvent.ClientTickEvent.Pre());
        if (gui.screen() != null) gui.screen().tick();
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
        runTasks();
    }
}
