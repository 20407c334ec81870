/*
 * Carries a snapshot of ban manager state from the server to the client. The snapshot holds the
 * banned entries with their reasons, ids that were unbanned, ids players blacklisted, rarity
 * changes, a player count, a team count, a smallest-team count and an open-screen flag. The
 * constructor turns its inputs into immutable, non-null collections and non-negative counts.
 * encode writes the fields in a fixed order, and decode reads them back in exactly that order,
 * with caps on every count and string length. handle defers to the main thread and passes all
 * eight fields to ClientPacketHandlers.handleBanManagerState for Dist.CLIENT.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.ban.DefaultContentBanManager;
import com.obrolio.jamiebingo.client.ClientPacketHandlers;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketBanManagerState {

    private final boolean openScreen;
    private final List<DefaultContentBanManager.BanInfo> entries;
    private final Set<String> unbannedIds;
    private final Set<String> playerBlacklistedIds;
    private final List<DefaultContentBanManager.RarityChangeInfo> rarityChanges;
    /**
     * After construction these three counts are never negative, because the constructor clamps
     * each of them at zero.
     */
    private final int playerCount;
    private final int teamCount;
    private final int smallestTeam;

    public PacketBanManagerState(boolean openScreen,
                                 List<DefaultContentBanManager.BanInfo> entries,
                                 Set<String> unbannedIds,
                                 Set<String> playerBlacklistedIds,
                                 List<DefaultContentBanManager.RarityChangeInfo> rarityChanges,
                                 int playerCount,
                                 int teamCount,
                                 int smallestTeam) {
        this.openScreen = openScreen;
        // A null list or set becomes an empty immutable collection, and a non-null one is copied,
        // so later changes to the caller's collection cannot reach the packet. List.copyOf and
        // Set.copyOf throw NullPointerException on a null element.
        this.entries = entries == null ? List.of() : List.copyOf(entries);
        // Set.copyOf has no defined iteration order, so the insertion order that decode builds
        // with LinkedHashSet is not kept, and encode may write these ids in any order.
        this.unbannedIds = unbannedIds == null ? Set.of() : Set.copyOf(unbannedIds);
        this.playerBlacklistedIds = playerBlacklistedIds == null ? Set.of() : Set.copyOf(playerBlacklistedIds);
        this.rarityChanges = rarityChanges == null ? List.of() : List.copyOf(rarityChanges);
        // Negative counts are clamped to zero and other values pass through unchanged. For
        // example, a teamCount of -1 becomes 0 and 5 stays 5.
        this.playerCount = Math.max(0, playerCount);
        this.teamCount = Math.max(0, teamCount);
        this.smallestTeam = Math.max(0, smallestTeam);
    }

    /**
     * The layout is the open flag, then the entry count followed by each entry's id, name, quest
     * flag, category, rarity, reason count and reasons. The two id sets follow, each as a count
     * plus strings, then the rarity changes as a count plus six fields each, and finally the three
     * counts. decode reads positionally, so a new field must go at the same position in both
     * methods.
     */
    public static void encode(PacketBanManagerState msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.openScreen);
        buf.writeInt(msg.entries.size());
        for (DefaultContentBanManager.BanInfo entry : msg.entries) {
            FriendlyByteBufUtil.writeString(buf, entry.id());
            FriendlyByteBufUtil.writeString(buf, entry.name());
            buf.writeBoolean(entry.quest());
            FriendlyByteBufUtil.writeString(buf, entry.category());
            FriendlyByteBufUtil.writeString(buf, entry.rarity());
            // A per-entry reason count is written so decode knows how many reason strings belong
            // to this entry before the next entry starts.
            buf.writeInt(entry.reasons().size());
            for (String reason : entry.reasons()) {
                FriendlyByteBufUtil.writeString(buf, reason);
            }
        }
        buf.writeInt(msg.unbannedIds.size());
        for (String id : msg.unbannedIds) {
            FriendlyByteBufUtil.writeString(buf, id);
        }
        buf.writeInt(msg.playerBlacklistedIds.size());
        for (String id : msg.playerBlacklistedIds) {
            FriendlyByteBufUtil.writeString(buf, id);
        }
        buf.writeInt(msg.rarityChanges.size());
        for (DefaultContentBanManager.RarityChangeInfo change : msg.rarityChanges) {
            FriendlyByteBufUtil.writeString(buf, change.id());
            FriendlyByteBufUtil.writeString(buf, change.name());
            buf.writeBoolean(change.quest());
            FriendlyByteBufUtil.writeString(buf, change.category());
            FriendlyByteBufUtil.writeString(buf, change.defaultRarity());
            FriendlyByteBufUtil.writeString(buf, change.changedRarity());
        }
        buf.writeInt(msg.playerCount);
        buf.writeInt(msg.teamCount);
        buf.writeInt(msg.smallestTeam);
    }

    public static PacketBanManagerState decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        // Each top-level count from the wire is clamped into 0..4096, so -3 becomes 0 and 10000
        // becomes 4096, which bounds the preallocated list size. Every string is read with a
        // 32767-character limit.
        int count = Math.max(0, Math.min(4096, buf.readInt()));
        List<DefaultContentBanManager.BanInfo> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String id = FriendlyByteBufUtil.readString(buf, 32767);
            String name = FriendlyByteBufUtil.readString(buf, 32767);
            boolean quest = buf.readBoolean();
            String category = FriendlyByteBufUtil.readString(buf, 32767);
            String rarity = FriendlyByteBufUtil.readString(buf, 32767);
            // Reasons per entry use a tighter cap of 32, so a value of 40 becomes 32.
            int reasons = Math.max(0, Math.min(32, buf.readInt()));
            List<String> reasonList = new ArrayList<>(reasons);
            for (int r = 0; r < reasons; r++) {
                reasonList.add(FriendlyByteBufUtil.readString(buf, 32767));
            }
            entries.add(new DefaultContentBanManager.BanInfo(id, name, quest, category, rarity, reasonList));
        }
        int unbannedCount = Math.max(0, Math.min(4096, buf.readInt()));
        // Duplicate ids collapse in the set, so the set can end up smaller than the count that was
        // read.
        Set<String> unbanned = new LinkedHashSet<>();
        for (int i = 0; i < unbannedCount; i++) {
            unbanned.add(FriendlyByteBufUtil.readString(buf, 32767));
        }
        int playerBlacklistedCount = Math.max(0, Math.min(4096, buf.readInt()));
        Set<String> playerBlacklisted = new LinkedHashSet<>();
        for (int i = 0; i < playerBlacklistedCount; i++) {
            playerBlacklisted.add(FriendlyByteBufUtil.readString(buf, 32767));
        }
        int rarityChangeCount = Math.max(0, Math.min(4096, buf.readInt()));
        List<DefaultContentBanManager.RarityChangeInfo> rarityChanges = new ArrayList<>(rarityChangeCount);
        for (int i = 0; i < rarityChangeCount; i++) {
            // Java evaluates constructor arguments left to right, so the reads happen in encode's
            // write order: id, name, quest, category, default rarity, changed rarity.
            rarityChanges.add(new DefaultContentBanManager.RarityChangeInfo(
                    FriendlyByteBufUtil.readString(buf, 32767),
                    FriendlyByteBufUtil.readString(buf, 32767),
                    buf.readBoolean(),
                    FriendlyByteBufUtil.readString(buf, 32767),
                    FriendlyByteBufUtil.readString(buf, 32767),
                    FriendlyByteBufUtil.readString(buf, 32767)));
        }
        // The three readInt calls run left to right and yield playerCount, teamCount and
        // smallestTeam, the order encode wrote them. The constructor then clamps any negative
        // value to zero.
        return new PacketBanManagerState(open, entries, unbanned, playerBlacklisted, rarityChanges, buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void handle(PacketBanManagerState msg, CustomPayloadEvent.Context ctx) {
        // enqueueWork moves the call onto the main thread. The nested lambdas mean
        // ClientPacketHandlers is referenced only when the inner supplier is invoked for
        // Dist.CLIENT.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleBanManagerState(
                        msg.openScreen, msg.entries, msg.unbannedIds, msg.playerBlacklistedIds, msg.rarityChanges,
                        msg.playerCount, msg.teamCount, msg.smallestTeam)));
        // The packet is marked handled immediately, before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
