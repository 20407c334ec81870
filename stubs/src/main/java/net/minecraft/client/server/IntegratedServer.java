// Stand-in for the host class net.minecraft.client.server.IntegratedServer, not the real one: the
// singleplayer server, which shows its chat lines and game mode changes on the local client.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(Minecraft minecraft, Path worldDir, long seed) {
        super(worldDir, seed);
        this.minecraft = minecraft;
        this.owner = minecraft.getUser().getName();
    }

    /** The name of the local user, who owns this singleplayer game. */
    private final String owner;

    @Override
    public boolean isSingleplayerOwner(net.minecraft.server.players.NameAndId nameAndId) {
        return owner.equals(nameAndId.name());
    }

    @Override
    public void deliverChat(ServerPlayer player, Component message, boolean overlay) {
        if (minecraft.player != null && minecraft.player.getUUID().equals(player.getUUID())) {
            minecraft.execute(() -> {
                if (overlay) minecraft.gui.setOverlayMessage(message, false);
                else minecraft.gui.getChat().addMessage(message);
            });
        }
    }

    @Override
    public void deliverGameMode(ServerPlayer player, GameType gameType) {
        if (minecraft.player != null && minecraft.player.getUUID().equals(player.getUUID())) {
            minecraft.execute(() -> minecraft.player.setGameMode(gameType));
        }
    }
}
