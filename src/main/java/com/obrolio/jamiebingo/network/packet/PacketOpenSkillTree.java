/*
 * Carries a snapshot of one team's skill-tree state from server to client. fromServer reads the
 * player's team from TeamData, then pulls available, own and opponent points, the hostile-mobs
 * flag and per-node purchase counts from BingoGameData. encode and decode move these fields in a
 * fixed order, and handle passes them to ClientPacketHandlers.handleOpenSkillTree on the client's
 * main thread. The openScreen flag travels with the data so the same packet can either open the
 * screen or only update its state.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.client.ClientPacketHandlers;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.util.EntityUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

/*
 * SERVER -> CLIENT
 */
public class PacketOpenSkillTree {

    private final int availablePoints;
    private final int earnedOwnPoints;
    private final int earnedOpponentPoints;
    private final boolean hostileMobsEnabled;
    private final Map<String, Integer> purchasedNodeCounts;
    private final boolean openScreen;

    public PacketOpenSkillTree(
            int availablePoints,
            int earnedOwnPoints,
            int earnedOpponentPoints,
            boolean hostileMobsEnabled,
            Map<String, Integer> purchasedNodeCounts,
            boolean openScreen
    ) {
        // Negative point values are clamped to zero, so -3 becomes 0; decode relies on this
        // because it passes raw ints straight into this constructor.
        this.availablePoints = Math.max(0, availablePoints);
        this.earnedOwnPoints = Math.max(0, earnedOwnPoints);
        this.earnedOpponentPoints = Math.max(0, earnedOpponentPoints);
        this.hostileMobsEnabled = hostileMobsEnabled;
        // A null map becomes an empty immutable map; otherwise the entries are copied into a
        // LinkedHashMap, so later changes to the caller's map do not reach the packet, and
        // iteration order is kept for encoding.
        this.purchasedNodeCounts = purchasedNodeCounts == null
                ? Map.of()
                : new LinkedHashMap<>(purchasedNodeCounts);
        this.openScreen = openScreen;
    }

    /* ---------- helper to build packet from server ---------- */

    public static PacketOpenSkillTree fromServer(
            MinecraftServer server,
            ServerPlayer player
    ) {

        // Delegates with openScreen false, so the client receives the data without being asked to
        // open the screen.
        return fromServer(server, player, false);
    }

    public static PacketOpenSkillTree fromServer(MinecraftServer server,
                                                 ServerPlayer player,
                                                 boolean openScreen) {

        BingoGameData data = BingoGameData.get(server);
        TeamData teamData = TeamData.get(server);

        // All data getters below take this team id, so every value sent is the team's, not the
        // individual player's.
        UUID teamId =
                teamData.getTeamForPlayer(EntityUtil.getUUID(player));

        return new PacketOpenSkillTree(
                data.getSkillTreeAvailablePoints(server, teamId),
                data.getSkillTreeOwnPoints(teamId),
                data.getSkillTreeOpponentPoints(teamId),
                data.hostileMobsEnabled,
                data.getSkillTreePurchaseCounts(teamId),
                openScreen
        );
    }

    /* ---------- encode/decode ---------- */

    public static void encode(PacketOpenSkillTree msg, FriendlyByteBuf buf) {
        // The write order must match decode exactly: three ints, two booleans, then the map size
        // followed by id/count pairs.
        buf.writeInt(msg.availablePoints);
        buf.writeInt(msg.earnedOwnPoints);
        buf.writeInt(msg.earnedOpponentPoints);
        buf.writeBoolean(msg.hostileMobsEnabled);
        buf.writeBoolean(msg.openScreen);
        buf.writeInt(msg.purchasedNodeCounts.size());
        for (Map.Entry<String, Integer> entry : msg.purchasedNodeCounts.entrySet()) {
            String id = entry.getKey();
            // A null node id is written as an empty string, which decode then drops as blank.
            buf.writeUtf(id == null ? "" : id);
            // Negative counts go out as 0, and decode discards zero counts.
            buf.writeInt(Math.max(0, entry.getValue()));
        }
    }

    public static PacketOpenSkillTree decode(FriendlyByteBuf buf) {
        int available = buf.readInt();
        int own = buf.readInt();
        int opponent = buf.readInt();
        boolean hostileMobsEnabled = buf.readBoolean();
        boolean openScreen = buf.readBoolean();
        // A negative size is treated as zero, so the loop does not run.
        int size = Math.max(0, buf.readInt());
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            String id = buf.readUtf();
            // Every pair is read even if it is dropped, which keeps the buffer aligned; for
            // example ("", 2) and ("x", 0) are both read and both skipped.
            int count = Math.max(0, buf.readInt());
            if (id != null && !id.isBlank() && count > 0) {
                counts.put(id, count);
            }
        }
        return new PacketOpenSkillTree(available, own, opponent, hostileMobsEnabled, counts, openScreen);
    }

    /* ---------- handle (client side) ---------- */

    public static void handle(
            PacketOpenSkillTree msg,
            CustomPayloadEvent.Context ctx
    ) {
        // The handler is only invoked when running on the client dist, through the project's
        // DistExecutor wrapper.
        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () ->
                    ClientPacketHandlers.handleOpenSkillTree(
                            msg.availablePoints,
                            msg.earnedOwnPoints,
                            msg.earnedOpponentPoints,
                            msg.hostileMobsEnabled,
                            msg.purchasedNodeCounts,
                            msg.openScreen
                    )
            )
        );
        // The packet is marked handled at once, before the queued work runs.
        ctx.setPacketHandled(true);
    }
}
