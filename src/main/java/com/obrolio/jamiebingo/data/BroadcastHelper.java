package com.obrolio.jamiebingo.data;

import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.dropslots.DropQuestProgress;
import com.obrolio.jamiebingo.dropslots.DropQuestTracker;
import com.obrolio.jamiebingo.dropslots.DropSlotsManager;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.PacketCardMoment;
import com.obrolio.jamiebingo.network.PacketSyncCard;
import com.obrolio.jamiebingo.network.PacketSyncGameTimer;
import com.obrolio.jamiebingo.network.PacketSyncTeamScores;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.util.ServerTickUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Chat lines to every player and the game-state sync to clients. */
public final class BroadcastHelper {
    private BroadcastHelper() {}

    /** A system message to every online player. */
    public static void broadcast(MinecraftServer server, Component message) {
        if (server == null || message == null) return;
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player != null) player.sendSystemMessage(message);
        }
    }

    /** A completion line for every player; chat lines carry text only, so the line is the message. */
    public static void broadcastCompletionWithIcon(MinecraftServer server, Component message, String slotId) {
        broadcast(server, message);
    }

    /** A card moment (PacketCardMoment) to the team's online players, in the team's colour. */
    public static void sendCardMoment(MinecraftServer server, UUID teamId, String heading, String detail) {
        TeamData.TeamInfo team = server == null ? null : TeamData.get(server).getTeam(teamId);
        if (team == null) return;
        PacketCardMoment moment = new PacketCardMoment(heading, detail, team.color == null ? 0xFFFFFF : team.color.getTextColor() & 0xFFFFFF);
        for (UUID member : team.members) {
            ServerPlayer player = ServerPlayerListUtil.getPlayer(server, member);
            if (player != null) NetworkHandler.sendToPlayer(player, moment);
        }
    }

    /** The slot's display name (its id when blank) in the team's chat colour. */
    public static Component buildSlotChatComponent(MinecraftServer server, UUID teamId, String slotId, String displayName, ItemStack stack) {
        String name = displayName == null || displayName.isBlank() ? (slotId == null ? "" : slotId) : displayName;
        DyeColor color = server == null || teamId == null ? null : TeamData.get(server).getColorForTeam(teamId);
        return ComponentUtil.literal(name).withStyle(color == null ? ChatFormatting.YELLOW : teamChatFormatting(color));
    }

    /** The chat colour closest to the dye colour; GRAY for null. */
    public static ChatFormatting teamChatFormatting(DyeColor color) {
        if (color == null) return ChatFormatting.GRAY;
        return switch (color) {
            case WHITE -> ChatFormatting.WHITE;
            case ORANGE, BROWN -> ChatFormatting.GOLD;
            case MAGENTA, PINK -> ChatFormatting.LIGHT_PURPLE;
            case LIGHT_BLUE -> ChatFormatting.AQUA;
            case YELLOW -> ChatFormatting.YELLOW;
            case LIME -> ChatFormatting.GREEN;
            case GRAY -> ChatFormatting.DARK_GRAY;
            case LIGHT_GRAY -> ChatFormatting.GRAY;
            case CYAN -> ChatFormatting.DARK_AQUA;
            case PURPLE -> ChatFormatting.DARK_PURPLE;
            case BLUE -> ChatFormatting.BLUE;
            case GREEN -> ChatFormatting.DARK_GREEN;
            case RED -> ChatFormatting.RED;
            case BLACK -> ChatFormatting.BLACK;
        };
    }

    /** "[Red Team]" in the team colour; "[No Team]" for null. */
    public static MutableComponent teamNameComponent(DyeColor color) {
        return ComponentUtil.literal("[" + teamName(color) + "]").withStyle(teamChatFormatting(color));
    }

    /** "Light Blue Team" for LIGHT_BLUE; "No Team" for null. */
    public static String teamName(DyeColor color) {
        if (color == null) return "No Team";
        StringBuilder name = new StringBuilder();
        for (String word : color.getName().split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return name + " Team";
    }

    /** Sends the player their card with their team's progress. */
    public static void syncCard(ServerPlayer player) {
        send(player, true);
    }

    /** Sends the player their team's progress; the card they hold stays. */
    public static void syncProgress(ServerPlayer player) {
        send(player, false);
    }

    private static void send(ServerPlayer player, boolean withCard) {
        MinecraftServer server = EntityServerUtil.getServer(player);
        if (server == null) return;
        NetworkHandler.sendToPlayer(player, cardPacket(server, BingoGameData.get(server), player, withCard));
    }

    /**
     * The card packet a player sees: their team's progress, their quest progress, and the card unless
     * withCard is false.
     */
    static PacketSyncCard cardPacket(MinecraftServer server, BingoGameData data, ServerPlayer player, boolean withCard) {
        UUID playerId = EntityUtil.getUUID(player);
        UUID teamId = TeamData.get(server).getTeamForPlayer(playerId);
        if (teamId == null) teamId = playerId;
        Set<String> completed = new LinkedHashSet<>(data.getTeamProgressForDisplay(teamId));
        Map<String, Integer> ownerColors = new LinkedHashMap<>();
        for (Map.Entry<String, DyeColor> entry : data.getSlotOwnerColors(server).entrySet()) {
            ownerColors.put(entry.getKey(), entry.getValue().getId());
        }
        boolean rarityMode = data.winCondition == WinCondition.CARD_SWAP ? data.cardSwapRarityModeEnabled
                : data.winCondition == WinCondition.UNIQUE && data.uniqueRarityIntegrationEnabled;
        BingoCard card = data.getActiveCardForTeam(teamId);
        return new PacketSyncCard(
                withCard ? card : null,
                data.winCondition,
                data.teamChestEnabled,
                data.active,
                false,
                card != null,
                data.shouldHideGoalDetailsForTeam(teamId),
                completed,
                ownerColors,
                Set.of(),
                Set.of(),
                !withCard,
                data.cardSwapPrepActive,
                rarityMode,
                data.composition != null && data.composition != CardComposition.CLASSIC_ONLY,
                questProgress(player, data, teamId, card));
    }

    /**
     * The player's progress towards each quest they can see: those on their card, or on their team's
     * Drop Slots board, which keeps progress per tile.
     */
    private static Map<String, int[]> questProgress(ServerPlayer player, BingoGameData data, UUID teamId, BingoCard card) {
        boolean dropSlots = data.winCondition == WinCondition.DROP_SLOTS;
        BingoCard shown = dropSlots ? DropSlotsManager.card(data, teamId) : card;
        Map<String, int[]> progress = new LinkedHashMap<>();
        for (int y = 0; shown != null && y < shown.getSize(); y++) {
            for (int x = 0; x < shown.getSize(); x++) {
                BingoSlot slot = shown.getSlot(x, y);
                Integer max = slot == null || !slot.getId().startsWith("quest.") ? null : QuestTracker.getQuestMax(slot.getId());
                if (max == null) continue;
                int value = dropSlots ? DropQuestTracker.display(player, slot.getId())
                        : DropQuestProgress.display(slot.getId(), QuestTracker.getProgress(player, slot.getId()));
                progress.put(slot.getId(), new int[]{value, max});
            }
        }
        return progress;
    }

    /** Sends every team's score, lines and members' scores to every player. */
    public static void broadcastTeamScores(MinecraftServer server) {
        if (server == null) return;
        PacketSyncTeamScores packet = teamScoresPacket(server);
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player != null) NetworkHandler.sendToPlayer(player, packet);
        }
    }

    static PacketSyncTeamScores teamScoresPacket(MinecraftServer server) {
        BingoGameData data = BingoGameData.get(server);
        TeamScoreData scores = TeamScoreData.get(server);
        List<PacketSyncTeamScores.TeamPayload> payloads = new ArrayList<>();
        for (TeamData.TeamInfo team : TeamData.get(server).getTeams()) {
            if (team.id == null) continue;
            Map<UUID, Integer> memberScores = new LinkedHashMap<>();
            Map<UUID, String> memberNames = new LinkedHashMap<>();
            for (UUID member : team.members) {
                if (member == null) continue;
                memberScores.put(member, scores.getPlayerScore(member));
                ServerPlayer online = ServerPlayerListUtil.getPlayer(server, member);
                if (online != null) memberNames.put(member, online.getGameProfile().name());
            }
            payloads.add(new PacketSyncTeamScores.TeamPayload(team.id, team.color, scores.getTeamScore(team.id),
                    data.getScoredLineCount(team.id),
                    data.isSkillTreeMode() ? data.getSkillTreeAvailablePoints(server, team.id) : -1, memberScores, memberNames));
        }
        return new PacketSyncTeamScores(payloads);
    }

    /** Sends every player the slot owners' colours (with their team's progress, which carries them). */
    public static void broadcastSlotOwnership(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player != null) syncProgress(player);
        }
    }

    /** broadcastFullSync for the running server, if there is one. */
    public static void broadcastFullSync() {
        broadcastFullSync(ServerLifecycleHooks.getCurrentServer());
    }

    /** Sends every player their card and progress, the scores and the game timer. */
    public static void broadcastFullSync(MinecraftServer server) {
        if (server == null) return;
        BingoGameData data = BingoGameData.get(server);
        PacketSyncGameTimer timer = timerPacket(server, data);
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player == null) continue;
            syncCard(player);
            NetworkHandler.sendToPlayer(player, timer);
        }
        broadcastTeamScores(server);
    }

    /** Sends every player the game timer. */
    public static void broadcastTimer(MinecraftServer server) {
        if (server == null) return;
        PacketSyncGameTimer timer = timerPacket(server, BingoGameData.get(server));
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player != null) NetworkHandler.sendToPlayer(player, timer);
        }
    }

    /**
     * The HUD timer: the seconds left of the start countdown, else of Card Swap prep once its timer
     * runs, else (in play) the seconds left of the time limit when countdownEnabled, else the seconds
     * played; hidden without a game.
     */
    static PacketSyncGameTimer timerPacket(MinecraftServer server, BingoGameData data) {
        int now = ServerTickUtil.getTickCount(server);
        if (!data.active) {
            return new PacketSyncGameTimer(false, false, 0, false, 0);
        }
        if (data.startCountdownActive) {
            return new PacketSyncGameTimer(true, true, Math.max(0, (data.startCountdownEndTick - now + 19) / 20), false, 0);
        }
        if (data.cardSwapPrepActive && data.cardSwapPrepEndTick > 0) {
            return new PacketSyncGameTimer(true, true, Math.max(0, (data.cardSwapPrepEndTick - now) / 20), false, 0);
        }
        if (data.gameStartTick < 0) {
            return new PacketSyncGameTimer(false, false, 0, false, 0);
        }
        int elapsed = Math.max(0, (now - data.gameStartTick) / 20);
        int seconds = data.countdownEnabled ? Math.max(0, data.countdownMinutes * 60 - elapsed) : elapsed;
        return new PacketSyncGameTimer(true, data.countdownEnabled, seconds, data.rushEnabled, Math.max(0, data.rushSeconds));
    }
}
