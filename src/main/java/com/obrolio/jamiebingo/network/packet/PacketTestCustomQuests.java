/*
 * Lets the host or an operator try out custom quests by sending quest packs as JSON plus a list of
 * quest ids. The server loads the packs into the registry and keeps only the ids that resolve. It
 * then builds a square card from those ids and starts a classic full-card game with them. decode
 * limits how much it reads. handle refuses while a game or world regeneration is running, then
 * overwrites the saved game settings before calling startGame.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.bingo.BingoMode;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.casino.CasinoModeManager;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPack;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPackStore;
import com.obrolio.jamiebingo.quest.custom.CustomQuestRegistry;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record PacketTestCustomQuests(String packsJson, List<String> questIds) {
    /**
     * A null packs string becomes an empty JSON array. The id list is replaced by an immutable
     * copy, so List.copyOf rejects null elements in it.
     */
    public PacketTestCustomQuests {
        packsJson = packsJson == null ? "[]" : packsJson;
        questIds = questIds == null ? List.of() : List.copyOf(questIds);
    }

    public static void encode(PacketTestCustomQuests msg, FriendlyByteBuf buf) {
        FriendlyByteBufUtil.writeString(buf, msg.packsJson);
        // The id count is written as an int in front of the ids so that decode knows how many
        // strings to read.
        buf.writeInt(msg.questIds.size());
        for (String id : msg.questIds) {
            FriendlyByteBufUtil.writeString(buf, id);
        }
    }

    public static PacketTestCustomQuests decode(FriendlyByteBuf buf) {
        String json = FriendlyByteBufUtil.readString(buf, 1024 * 1024);
        // The count is clamped to 0..100. A negative count reads no ids, and a count above 100
        // reads only the first 100 strings.
        int count = Math.max(0, Math.min(100, buf.readInt()));
        List<String> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(FriendlyByteBufUtil.readString(buf, Short.MAX_VALUE));
        }
        return new PacketTestCustomQuests(json, ids);
    }

    public static void handle(PacketTestCustomQuests msg, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // With no sender there is no server, so the early return also covers a missing sender.
            MinecraftServer server = sender == null ? null : EntityServerUtil.getServer(sender);
            if (server == null) return;
            if (!EntityServerUtil.isOwnerOrOperator(sender)) {
                sender.sendSystemMessage(ComponentUtil.literal("Only the host or an operator can test custom quests."));
                return;
            }

            BingoGameData data = BingoGameData.get(server);
            // Tests may not start while a game, a start countdown or a world regeneration is
            // active or queued.
            if (data.active || data.startCountdownActive || data.worldRegenInProgress || data.worldRegenQueued) {
                sender.sendSystemMessage(ComponentUtil.literal("Finish the current game/world generation before starting a quest test."));
                return;
            }

            List<CustomQuestPack> packs = CustomQuestPackStore.fromJson(msg.packsJson);
            // The packs are applied before the ids are checked, so the ids are looked up against
            // the packs that were just sent.
            CustomQuestRegistry.applyPacks(packs);
            // The insertion-ordered set drops duplicate ids and keeps each id where it first
            // appeared.
            LinkedHashSet<String> valid = new LinkedHashSet<>();
            for (String id : msg.questIds()) {
                if (id != null && id.startsWith("quest.custom.") && CustomQuestRegistry.get(id) != null) {
                    valid.add(id);
                }
            }
            if (valid.isEmpty()) {
                sender.sendSystemMessage(ComponentUtil.literal("Save at least one custom quest before testing."));
                return;
            }

            List<String> ids = new ArrayList<>(valid);
            // The side is the ceiling of the square root of the id count, clamped to 1..10. For
            // example, 5 ids give sqrt 2.24, so size 3 and 9 slots.
            int size = Math.max(1, Math.min(10, (int) Math.ceil(Math.sqrt(ids.size()))));
            List<String> slots = new ArrayList<>(size * size);
            // Slots cycle through the ids. With 5 ids, slots 0-4 take ids 0-4 and slots 5-8 take
            // ids 0-3 again. With at most 100 ids, as decode allows, every id fills at least one
            // slot.
            for (int i = 0; i < size * size; i++) {
                slots.add(ids.get(i % ids.size()));
            }

            // These settings are forced so the test is a classic full-card game built only from
            // the custom slots, with mines, card swap and the custom pool turned off.
            data.mode = BingoMode.CLASSIC;
            data.winCondition = WinCondition.FULL;
            data.randomWinConditionIntent = false;
            data.composition = CardComposition.HYBRID_CATEGORY;
            data.size = size;
            data.randomSizeIntent = false;
            data.customCardEnabled = true;
            data.customPoolEnabled = false;
            data.customCardSlots.clear();
            data.customCardSlots.addAll(slots);
            data.customPoolIds.clear();
            data.minesEnabled = false;
            data.cardSwapPrepActive = false;
            data.cardSwapPlayStarted = false;
            data.casinoMode = 0;
            // Casino mode is switched off both in the saved data and in the manager.
            CasinoModeManager.setCasinoEnabled(false);
            // Pregame phases start only if startGame reports success.
            if (data.startGame(server)) {
                CasinoModeManager.startPregamePhasesOrFinalize(server, data);
            }
            // The data is marked dirty even when the start fails, because the settings above were
            // already changed.
            SavedDataUtil.markDirty(data);
        });

        context.setPacketHandled(true);
    }
}
