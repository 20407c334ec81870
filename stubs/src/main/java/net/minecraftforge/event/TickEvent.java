// Stand-in for the host class net.minecraftforge.event.TickEvent, not the real one: the tick events the
// stand-in server and client post before and after each tick.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TickEvent {
    private TickEvent() {}

    public static final class ServerTickEvent {
        private ServerTickEvent() {}

        public record Pre(MinecraftServer server) {
            public static final EventBus<Pre> BUS = EventBus.create(Pre.class);
        }

        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class PlayerTickEvent {
        private PlayerTickEvent() {}

        public record Pre(Player player) {
            public static final EventBus<Pre> BUS = EventBus.create(Pre.class);
        }

        public record Post(Player player) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {}

        public record Pre() {
            public static final EventBus<Pre> BUS = EventBus.create(Pre.class);
        }

        public record Post() {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
