package com.obrolio.jamiebingo.quest;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Leashable;

/** When a player's quests count, and the player state that quests read. */
public final class QuestEvents {
    private QuestEvents() {}

    /** Whether the player's quest progress counts: a game is being played and the player is in it. */
    public static boolean isQuestActive(ServerPlayer player) {
        MinecraftServer server = EntityServerUtil.getServer(player);
        if (server == null) return false;
        BingoGameData data = BingoGameData.get(server);
        return data.active && !data.startCountdownActive && data.participants.contains(EntityUtil.getUUID(player));
    }

    /** A Drop Slots tile of the quest reached the player: its progress starts from nothing. */
    public static void beginDropQuest(ServerPlayer player, String questId) {
        QuestTracker.forget(player, questId);
    }

    /** The number of distinct entity types the player holds on a leash at once. */
    public static int getUniqueLeashedTypeCount(ServerPlayer player) {
        Set<EntityType<?>> types = new HashSet<>();
        for (Entity entity : player.level().getEntities()) {
            if (entity instanceof Leashable leashable && leashable.getLeashHolder() == player) types.add(entity.getType());
        }
        return types.size();
    }
}
