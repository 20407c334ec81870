/*
 * Builds one team's unique-claim history and its member roster on the server and sends both to the
 * client, where they are shown through UniqueHistoryOpener. fromServer finds the player's team,
 * assigning one if needed. It turns the team's claim records into HistoryEntry values and records
 * a name for each player id it sees. It then lists the team members, preferring the live profile
 * name for online players, falling back to the history names and sorting the list. encode and
 * decode write and read two count-prefixed lists. decode caps both counts, and safePlayerName
 * supplies a display name whenever none is known.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.client.UniqueHistoryOpener;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketUniqueHistory {
    /**
     * The all-zero UUID is written in place of a null player id, and safePlayerName treats it as
     * having no id.
     */
    private static final UUID EMPTY_UUID = new UUID(0L, 0L);

    /**
     * Both lists are immutable copies made in the constructor; a null list becomes empty.
     */
    public final List<HistoryEntry> entries;
    public final List<PlayerEntry> players;

    public PacketUniqueHistory(List<HistoryEntry> entries, List<PlayerEntry> players) {
        this.entries = entries == null ? List.of() : List.copyOf(entries);
        this.players = players == null ? List.of() : List.copyOf(players);
    }

    public static PacketUniqueHistory fromServer(MinecraftServer server, ServerPlayer player, BingoGameData data) {
        TeamData teams = TeamData.get(server);
        UUID teamId = teams.getTeamForPlayer(EntityUtil.getUUID(player));
        if (teamId == null) {
            // A player with no team is assigned one before the history is read. If that still
            // gives no team, an empty packet is returned.
            teamId = teams.ensureAssigned(player);
        }
        if (teamId == null) {
            return new PacketUniqueHistory(List.of(), List.of());
        }
        // An effectively final copy is needed for use in the lambda below.
        UUID resolvedTeamId = teamId;

        List<HistoryEntry> history = new ArrayList<>();
        Map<UUID, String> knownNames = new LinkedHashMap<>();
        for (BingoGameData.UniqueClaimHistoryEntry entry : data.getUniqueClaimHistoryForTeam(resolvedTeamId)) {
            // Null entries and entries without a slot id are skipped, so every HistoryEntry has a
            // slot id.
            if (entry == null || entry.slotId() == null || entry.slotId().isBlank()) {
                continue;
            }
            String name = safePlayerName(entry.playerName(), entry.playerId());
            history.add(new HistoryEntry(
                    entry.slotId(),
                    entry.playerId(),
                    name,
                    entry.rarity(),
                    entry.points(),
                    entry.sequence()
            ));
            // Names are remembered by player id. A later entry for the same player replaces the
            // earlier name, so offline members can still be named in the roster.
            if (entry.playerId() != null && !EMPTY_UUID.equals(entry.playerId())) {
                knownNames.put(entry.playerId(), name);
            }
        }

        // The team's member list is found by matching its id against all teams. If no team
        // matches, the roster stays empty.
        TeamData.TeamInfo team = teams.getTeams().stream()
                .filter(candidate -> resolvedTeamId.equals(candidate.id))
                .findFirst()
                .orElse(null);
        List<PlayerEntry> roster = new ArrayList<>();
        if (team != null) {
            for (UUID memberId : team.members) {
                if (memberId == null) {
                    continue;
                }
                ServerPlayer online = ServerPlayerListUtil.getPlayer(server, memberId);
                // An online member's current profile name comes first, then the name from history.
                // If both are missing, safePlayerName makes a fallback.
                String name = online == null ? knownNames.get(memberId) : online.getGameProfile().name();
                roster.add(new PlayerEntry(memberId, safePlayerName(name, memberId)));
            }
        }
        // The roster is sorted by name, ignoring case.
        roster.sort(Comparator.comparing(PlayerEntry::playerName, String.CASE_INSENSITIVE_ORDER));
        return new PacketUniqueHistory(history, roster);
    }

    /**
     * The write order must match decode: entry count, then for each entry the slot, id, name,
     * rarity, points and sequence; after that the player count, then the id and name of each
     * player.
     */
    public static void encode(PacketUniqueHistory message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.entries.size());
        for (HistoryEntry entry : message.entries) {
            FriendlyByteBufUtil.writeString(buffer, entry.slotId());
            FriendlyByteBufUtil.writeUUID(buffer, entry.playerId() == null ? EMPTY_UUID : entry.playerId());
            FriendlyByteBufUtil.writeString(buffer, entry.playerName());
            FriendlyByteBufUtil.writeString(buffer, entry.rarity());
            // Points and sequence are written as at least 1, so 0 or a negative value goes out as
            // 1. decode applies the same floor again.
            buffer.writeInt(Math.max(1, entry.points()));
            buffer.writeInt(Math.max(1, entry.sequence()));
        }

        buffer.writeInt(message.players.size());
        for (PlayerEntry player : message.players) {
            FriendlyByteBufUtil.writeUUID(buffer, player.playerId() == null ? EMPTY_UUID : player.playerId());
            FriendlyByteBufUtil.writeString(buffer, player.playerName());
        }
    }

    public static PacketUniqueHistory decode(FriendlyByteBuf buffer) {
        // The entry count is clamped to 0..100,000 and the player count to 0..10,000, which limits
        // how many items decode tries to read.
        int entryCount = Math.max(0, Math.min(100_000, buffer.readInt()));
        List<HistoryEntry> entries = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            entries.add(new HistoryEntry(
                    FriendlyByteBufUtil.readString(buffer, Short.MAX_VALUE),
                    FriendlyByteBufUtil.readUUID(buffer),
                    FriendlyByteBufUtil.readString(buffer, Short.MAX_VALUE),
                    FriendlyByteBufUtil.readString(buffer, Short.MAX_VALUE),
                    Math.max(1, buffer.readInt()),
                    Math.max(1, buffer.readInt())
            ));
        }

        int playerCount = Math.max(0, Math.min(10_000, buffer.readInt()));
        List<PlayerEntry> players = new ArrayList<>(playerCount);
        for (int i = 0; i < playerCount; i++) {
            players.add(new PlayerEntry(
                    FriendlyByteBufUtil.readUUID(buffer),
                    FriendlyByteBufUtil.readString(buffer, Short.MAX_VALUE)
            ));
        }
        return new PacketUniqueHistory(entries, players);
    }

    public static void handle(PacketUniqueHistory message, CustomPayloadEvent.Context context) {
        // The opener is reached only through DistExecutor on the client side, so the server never
        // runs the client-screen code.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> UniqueHistoryOpener.open(message.entries, message.players)
        ));
        context.setPacketHandled(true);
    }

    /**
     * Returns the name if it is not blank. Otherwise it builds one from the first 8 characters of
     * the id, for example "Player 1a2b3c4d" for an id beginning "1a2b3c4d-". With no usable id it
     * returns plain "Player".
     */
    private static String safePlayerName(String name, UUID id) {
        if (name != null && !name.isBlank()) {
            return name;
        }
        if (id != null && !EMPTY_UUID.equals(id)) {
            String raw = id.toString();
            return "Player " + raw.substring(0, Math.min(8, raw.length()));
        }
        return "Player";
    }

    /**
     * One claim: the slot claimed, who claimed it, its rarity text, the points awarded and its
     * sequence number.
     */
    public record HistoryEntry(String slotId, UUID playerId, String playerName, String rarity, int points, int sequence) {}

    public record PlayerEntry(UUID playerId, String playerName) {}
}
