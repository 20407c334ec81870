// Stand-in for the host class net.minecraftforge.network.PacketDistributor, not the real one: where a
// message goes (the server, one player, or every player).
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class PacketDistributor<T> {
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(v -> null);
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> ServerLifecycleHooks.getCurrentServer() == null
            ? List.of() : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers());

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(T argument) {
        return new PacketTarget(players.apply(argument));
    }

    public PacketTarget noArg() {
        return new PacketTarget(players.apply(null));
    }

    /** The players a message goes to; null means the server. */
    public record PacketTarget(List<ServerPlayer> players) {
        public boolean toServer() {
            return players == null;
        }
    }
}
