// Stand-in for the host class net.minecraftforge.event.network.CustomPayloadEvent, not the real one.
package net.minecraftforge.event.network;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {}

    /**
     * What a handler sees of one received message: the sender (null when the server sent it) and the
     * receiving side's work queue.
     */
    public static final class Context {
        private final ServerPlayer sender;
        private final Consumer<Runnable> mainThread;
        private boolean packetHandled;

        public Context(ServerPlayer sender, Consumer<Runnable> mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void enqueueWork(Runnable work) {
            mainThread.accept(work);
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

    }
}
