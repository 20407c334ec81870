package com.obrolio.jamiebingo;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the mod the way the host example does (stand-in loader, the real JamieBingo and
 * NetworkHandler, an integrated server in a fresh folder, one local player) and plays the user's part.
 */
final class TestGame {
    final Minecraft minecraft;
    final IntegratedServer server;
    final ServerPlayer player;

    TestGame(Path gameDir) {
        minecraft = Main.start(gameDir, "Tester");
        server = minecraft.getSingleplayerServer();
        player = server.getPlayerList().getPlayers().getFirst();
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) Main.tick(minecraft);
    }

    List<String> chat() {
        return minecraft.gui.getChat().messages().stream().map(Component::getString).toList();
    }
}
