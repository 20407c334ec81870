// Stand-in for the host class net.minecraft.server.level.ServerPlayer, not the real one: a player on the
// server, with its game mode and the chat lines it was sent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final List<Component> receivedMessages = new ArrayList<>();
    private final List<Object> receivedPackets = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    public boolean setGameMode(GameType gameType) {
        if (gameMode.getGameModeForPlayer() == gameType) return false;
        gameMode.setGameModeForPlayer(gameType);
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Chat lines (overlay false) and action-bar lines (overlay true) this player received, in order. */
    public void sendSystemMessage(Component message, boolean overlay) {
        receivedMessages.add(message);
        server.deliverChat(this, message, overlay);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    /** Network messages sent to this player, as its client decoded them. */
    public List<Object> receivedPackets() {
        return receivedPackets;
    }

    public List<Component> receivedMessages() {
        return receivedMessages;
    }
}
