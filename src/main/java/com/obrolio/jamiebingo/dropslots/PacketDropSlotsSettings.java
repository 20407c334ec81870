/*
 * Carries Drop Slots settings between client and server. sendCurrent packs the client's
 * ClientDropSlots.state into this record and sends it to the server. There, handle runs on the
 * server thread and does nothing unless the game is in the pregame box phase. It then either
 * answers a request by syncing the sender, or stores the values in the shared BingoGameData,
 * clamps them, marks the data for saving and broadcasts the result to all players.
 */
package com.obrolio.jamiebingo.dropslots;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record PacketDropSlotsSettings(
        int width,
        int height,
        int interval,
        int speed,
        int rampMode,
        int rampStrength,
        boolean modifiersEnabled,
        int modifierChance
) {

    /**
     * Fields are sent in record order, mapping intervalSeconds, speedTenths and the percent fields
     * onto the shorter record names.
     */
    public static void sendCurrent() {
        DropSlotsState s = ClientDropSlots.state;

        NetworkHandler.sendToServer(
                new PacketDropSlotsSettings(
                        s.width,
                        s.height,
                        s.intervalSeconds,
                        s.speedTenths,
                        s.rampMode,
                        s.rampStrengthPercent,
                        s.modifiersEnabled,
                        s.modifierChancePercent
                )
        );
    }

    /**
     * The write order must match decode exactly, because the buffer carries no field tags.
     */
    public static void encode(PacketDropSlotsSettings msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.width);
        buf.writeInt(msg.height);
        buf.writeInt(msg.interval);
        buf.writeInt(msg.speed);
        buf.writeInt(msg.rampMode);
        buf.writeInt(msg.rampStrength);
        buf.writeBoolean(msg.modifiersEnabled);
        buf.writeInt(msg.modifierChance);
    }

    /**
     * Arguments are read in the order encode wrote them: six ints, the boolean, then the last int.
     */
    public static PacketDropSlotsSettings decode(FriendlyByteBuf buf) {
        return new PacketDropSlotsSettings(
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readBoolean(),
                buf.readInt()
        );
    }

    public static void handle(
            PacketDropSlotsSettings msg,
            CustomPayloadEvent.Context ctx
    ) {
        // The sender lookup and all changes to game data run in the queued task rather than on the
        // network thread.
        ctx.enqueueWork(() -> {

            ServerPlayer player = ctx.getSender();
            // A packet with no sending player has nowhere to sync to, so it is ignored.
            if (player == null) return;

            MinecraftServer server =
                    EntityServerUtil.getServer(player);

            BingoGameData data = BingoGameData.get(server);

            /* Enforce pregame */
            if (data.active
                    || data.startCountdownActive
                    || !data.pregameBoxActive) return;

            /* REQUEST SETTINGS */
            if (msg.width <= 0) {
                // A width of zero or less marks a request, not a save, so the sender only gets the
                // current settings back and nothing is changed.
                DropSlotsManager.sync(player, data);
                return;
            }

            /* SAVE SETTINGS */
            DropSlotsState s = data.dropSlots;

            s.width = msg.width;
            s.height = msg.height;
            s.intervalSeconds = msg.interval;
            s.speedTenths = msg.speed;
            s.rampMode = msg.rampMode;
            s.rampStrengthPercent = msg.rampStrength;
            s.modifiersEnabled = msg.modifiersEnabled;
            s.modifierChancePercent = msg.modifierChance;

            // Values were copied from the packet unchecked, so clamping must happen here, before
            // the state is saved and broadcast.
            s.clampSettings();

            // Without marking the data dirty, the new settings would not be written out with the
            // saved data.
            SavedDataUtil.markDirty(data);

            /* Broadcast to all players */
            DropSlotsManager.syncAll(server, data);
        });

        // The packet is marked handled at once, while the queued work runs later.
        ctx.setPacketHandled(true);
    }
}
