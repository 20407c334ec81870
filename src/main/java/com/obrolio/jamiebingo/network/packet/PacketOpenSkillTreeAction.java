/*
 * Carries the list of targets a player can pick for a purchased skill-tree node. fromServer asks
 * BingoGameData to prepare the target choices for the player and node, and turns each ResolvedSlot
 * into a Choice record. The node id and choices are encoded as strings plus a quest flag, and on
 * the client handle passes them to ClientPacketHandlers.handleOpenSkillTreeAction.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.bingo.ResolvedSlot;
import com.obrolio.jamiebingo.client.ClientPacketHandlers;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.util.EntityUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class PacketOpenSkillTreeAction {
    private final String nodeId;
    private final List<Choice> choices;

    public PacketOpenSkillTreeAction(String nodeId, List<Choice> choices) {
        // A null node id becomes an empty string, so writeUtf in encode always gets a value.
        this.nodeId = nodeId == null ? "" : nodeId;
        // List.copyOf gives an unmodifiable copy and rejects null elements; both fromServer and
        // decode only add non-null Choice records.
        this.choices = choices == null ? List.of() : List.copyOf(choices);
    }

    public static PacketOpenSkillTreeAction fromServer(MinecraftServer server, ServerPlayer player, String nodeId) {
        BingoGameData data = BingoGameData.get(server);
        List<ResolvedSlot> resolved = data.prepareSkillTreeTargetChoices(server, EntityUtil.getUUID(player), nodeId);
        List<Choice> out = new ArrayList<>();
        for (ResolvedSlot slot : resolved) {
            // Null slots are skipped rather than sent as empty choices.
            if (slot == null) continue;
            out.add(new Choice(slot.id, slot.name, slot.category, slot.rarity, slot.isQuest));
        }
        return new PacketOpenSkillTreeAction(nodeId, out);
    }

    public static void encode(PacketOpenSkillTreeAction msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.nodeId);
        // Each choice is written as four strings followed by the quest boolean, with null strings
        // sent as empty strings.
        buf.writeInt(msg.choices.size());
        for (Choice choice : msg.choices) {
            buf.writeUtf(choice.id == null ? "" : choice.id);
            buf.writeUtf(choice.name == null ? "" : choice.name);
            buf.writeUtf(choice.category == null ? "" : choice.category);
            buf.writeUtf(choice.rarity == null ? "" : choice.rarity);
            buf.writeBoolean(choice.quest);
        }
    }

    public static PacketOpenSkillTreeAction decode(FriendlyByteBuf buf) {
        String nodeId = buf.readUtf();
        // A negative count is treated as zero, giving an empty choice list.
        int size = Math.max(0, buf.readInt());
        List<Choice> choices = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the four readUtf calls consume id, name,
            // category and rarity in the order encode wrote them.
            choices.add(new Choice(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readBoolean()));
        }
        return new PacketOpenSkillTreeAction(nodeId, choices);
    }

    public static void handle(PacketOpenSkillTreeAction msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleOpenSkillTreeAction(msg.nodeId, msg.choices)
        ));
        ctx.setPacketHandled(true);
    }

    public record Choice(String id, String name, String category, String rarity, boolean quest) {
    }
}
