/*
 * Imports a saved world as the template for a bingo game and then queues regeneration of the
 * playable worlds, at the request of the host or an operator. handle checks the sender, permission
 * and an idle lobby on the server thread. A blank path reuses the template already imported, and
 * any other path is imported on a background thread. activateAndRegenerate activates the template,
 * applies the packet's settings and stages owner dimensions in the background. finishActivation
 * then runs on the server thread, refreshes clients and queues regeneration. Each step after
 * background work re-reads BingoGameData and re-checks state, because it may have changed
 * meanwhile.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.ban.BanManagerNetworking;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.item.WorldSettingsItem;
import com.obrolio.jamiebingo.menu.PlayerControllerSettingsStore;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.world.CustomWorldTemplateManager;
import com.obrolio.jamiebingo.world.PregameSettingsWallManager;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketImportCustomWorld {
    private final String path;
    private final int separateDimensionsMode;
    private final boolean separateDimensionsSameSeed;
    private final boolean rngEnabled;
    private final boolean adventureMode;
    private final int prelitPortalsMode;

    /**
     * Both mode values go through BingoGameData's clamp helpers, so out-of-range numbers are
     * adjusted before handle sees them. A null path becomes empty, which handle treats as a
     * request to reuse the existing template.
     */
    public PacketImportCustomWorld(String path, int separateDimensionsMode, boolean separateDimensionsSameSeed, boolean rngEnabled, boolean adventureMode, int prelitPortalsMode) {
        this.path = path == null ? "" : path;
        this.separateDimensionsMode = BingoGameData.clampSeparateDimensionsMode(separateDimensionsMode);
        this.separateDimensionsSameSeed = separateDimensionsSameSeed;
        this.rngEnabled = rngEnabled;
        this.adventureMode = adventureMode;
        this.prelitPortalsMode = BingoGameData.clampPrelitPortalsMode(prelitPortalsMode);
    }

    public static void encode(PacketImportCustomWorld message, FriendlyByteBuf buffer) {
        // The path is capped at Short.MAX_VALUE (32767) characters on both sides, and the field
        // order here must match decode.
        buffer.writeUtf(message.path, Short.MAX_VALUE);
        buffer.writeInt(message.separateDimensionsMode);
        buffer.writeBoolean(message.separateDimensionsSameSeed);
        buffer.writeBoolean(message.rngEnabled);
        buffer.writeBoolean(message.adventureMode);
        buffer.writeInt(message.prelitPortalsMode);
    }

    public static PacketImportCustomWorld decode(FriendlyByteBuf buffer) {
        return new PacketImportCustomWorld(
                buffer.readUtf(Short.MAX_VALUE),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readInt());
    }

    public static void handle(PacketImportCustomWorld message, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) return;
            MinecraftServer server = EntityServerUtil.getServer(sender);
            if (server == null) return;
            if (!EntityServerUtil.isOwnerOrOperator(sender)) {
                sender.sendSystemMessage(ComponentUtil.literal("[Bingo] Only the host or an operator can import a custom world."));
                return;
            }
            BingoGameData initial = BingoGameData.get(server);
            // Import is allowed only with game data present, no game running, the pregame box
            // active, and no world regeneration running or queued.
            if (initial == null || initial.isActive() || !initial.pregameBoxActive
                    || initial.worldRegenInProgress || initial.worldRegenQueued) {
                sender.sendSystemMessage(ComponentUtil.literal("[Bingo] A custom world can only be imported while the lobby is idle."));
                return;
            }
            if (message.path.isBlank()) {
                // A blank path needs an existing template that the game data already marks as in
                // use. The ImportResult is then rebuilt from the stored name and spawn fields and
                // passed with newlyImported false.
                if (!CustomWorldTemplateManager.templateExists(server) || !initial.worldUseImportedTemplate) {
                    sender.sendSystemMessage(ComponentUtil.literal("[Bingo] Select a world save before generating."));
                    return;
                }
                activateAndRegenerate(server, sender, message, new CustomWorldTemplateManager.ImportResult(
                        initial.worldImportedTemplateName, initial.worldImportedSpawnSet,
                        initial.worldImportedSpawnX, initial.worldImportedSpawnY, initial.worldImportedSpawnZ,
                        initial.worldImportedSpawnYaw, initial.worldImportedSpawnPitch), false);
                return;
            }
            sender.sendSystemMessage(ComponentUtil.literal("[Bingo] Importing custom world in the background..."));
            // supplyAsync without an executor runs importWorld in the common ForkJoinPool, off the
            // server thread. The queued task returns at once and the result arrives through
            // whenComplete.
            CompletableFuture.supplyAsync(() -> {
                try {
                    // The save must lie in the folder that holds this world's save (the saves folder); a plain name is looked up there.
                    Path saves = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getParent();
                    // normalize() removes ".." segments before the prefix check, and
                    // Path.startsWith compares whole name elements. With a world at
                    // /srv/saves/world, saves is /srv/saves: "MyWorld" resolves to
                    // /srv/saves/MyWorld and passes, while "../other" becomes /srv/other and is
                    // rejected. An absolute input replaces saves in resolve and must still lie
                    // under it.
                    Path selected = saves.resolve(message.path).normalize();
                    if (!selected.startsWith(saves)) throw new IllegalArgumentException("choose a world save from the saves folder");
                    return CustomWorldTemplateManager.importWorld(server, selected);
                } catch (Throwable error) {
                    // Wrapping the error in CompletionException gives the completion handler a
                    // wrapper whose getCause is the original error, which is unwrapped below.
                    throw new CompletionException(error);
                }
            }).whenComplete((result, error) -> server.execute(() -> {
                if (error != null) {
                    // The message shown is the cause's own message, or its simple class name when
                    // that message is null.
                    Throwable cause = error.getCause() == null ? error : error.getCause();
                    sender.sendSystemMessage(ComponentUtil.literal("[Bingo] Custom world import failed: "
                            + (cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage())));
                    return;
                }
                // Passing true selects the "Imported" wording in finishActivation's final message.
                activateAndRegenerate(server, sender, message, result, true);
            }));
        });
        context.setPacketHandled(true);
    }

    private static void activateAndRegenerate(MinecraftServer server, ServerPlayer sender,
            PacketImportCustomWorld message, CustomWorldTemplateManager.ImportResult result,
            boolean newlyImported) {
        // Game data is fetched again because the import may finish well after handle's checks. At
        // this point only a running game blocks activation.
        BingoGameData data = BingoGameData.get(server);
        if (data == null || data.isActive()) {
            sender.sendSystemMessage(ComponentUtil.literal("[Bingo] The import finished, but it was not activated because a game started."));
            return;
        }
        // activate runs first, then the packet's five settings overwrite the matching fields, and
        // markDirty is called once after all of them.
        CustomWorldTemplateManager.activate(server, data, result);
        data.worldSeparateDimensionsMode = message.separateDimensionsMode;
        data.worldSeparateDimensionsSameSeed = message.separateDimensionsSameSeed;
        data.worldRngEnabled = message.rngEnabled;
        data.adventureMode = message.adventureMode;
        data.prelitPortalsMode = message.prelitPortalsMode;
        SavedDataUtil.markDirty(data);

        // The owners are copied into a new set on the server thread before the background task
        // starts, so staging works from a fixed snapshot. With separate dimensions off, the set is
        // empty.
        Set<UUID> owners = SeparateDimensionManager.enabled(data)
                ? new LinkedHashSet<>(SeparateDimensionManager.activeOwners(server, data))
                : Set.of();
        sender.sendSystemMessage(ComponentUtil.literal("[Bingo] Preparing imported dimensions while players remain in the lobby..."));
        // Staging also runs in the common pool, and any failure is wrapped so that
        // finishActivation receives it as stagingError on the server thread.
        CompletableFuture.runAsync(() -> {
            try {
                CustomWorldTemplateManager.prepareOwnerRestoreStaging(server, data, owners);
            } catch (Throwable error) {
                throw new CompletionException(error);
            }
        }).whenComplete((unused, error) -> server.execute(() ->
                finishActivation(server, sender, result, newlyImported, error)));
    }

    private static void finishActivation(MinecraftServer server, ServerPlayer sender,
            CustomWorldTemplateManager.ImportResult result, boolean newlyImported, Throwable stagingError) {
        BingoGameData data = BingoGameData.get(server);
        // The lobby re-check comes before the staging error check, so a changed lobby is reported
        // even when staging also failed.
        if (data == null || data.isActive() || data.worldRegenInProgress || data.worldRegenQueued) {
            sender.sendSystemMessage(ComponentUtil.literal("[Bingo] The imported world was prepared, but regeneration could not start because the lobby state changed."));
            return;
        }
        if (stagingError != null) {
            Throwable cause = stagingError.getCause() == null ? stagingError : stagingError.getCause();
            sender.sendSystemMessage(ComponentUtil.literal("[Bingo] Could not prepare imported dimensions: "
                    + (cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage())));
            return;
        }
        // This point is reached only when the lobby is unchanged and staging succeeded. The
        // sender's controller settings are cleared and clients are refreshed before regeneration
        // is queued with the reason "import_custom_world".
        PlayerControllerSettingsStore.clear(sender);
        PregameSettingsWallManager.refreshFromData(server);
        BanManagerNetworking.broadcastState(server);
        WorldSettingsItem.syncToAll(server);
        sender.sendSystemMessage(ComponentUtil.literal("[Bingo] "
                + (newlyImported ? "Imported '" : "Using imported world '") + result.name()
                + "'. Regenerating playable worlds from the template..."));
        WorldRegenerationManager.queueRegeneration(server, "import_custom_world");
    }
}
