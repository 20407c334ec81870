// Stand-in for the host class net.minecraft.commands.CommandSourceStack, not the real one: who runs a command
// and in which level; success feedback goes to the player who ran it (the stand-in has no operators to tell).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerLevel level;
    private final ServerPlayer player;

    public CommandSourceStack(ServerLevel level, ServerPlayer player) {
        this.level = level;
        this.player = player;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (player != null) player.sendSystemMessage(message.get());
    }
}
