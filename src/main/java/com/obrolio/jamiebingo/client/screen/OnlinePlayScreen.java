/*
 * Shows the online split-world queue: a status line, the locally saved bingo and world presets,
 * and buttons to join or leave the queue, resume a match, or move to the preference pages. The
 * queue, Resume and Leave buttons read OnlineMatchClient's cached snapshot, so each finished
 * refresh, join or leave re-runs init on the client thread to rebuild them. The first init starts
 * abandoning any old pre-start match and refreshes only once that finishes. Later inits refresh
 * unless one is already marked pending, and tick forces a refresh every two seconds. Opening the
 * lobby is gated by hasReadyMatchToOpen, and when casino mode is active the callbacks stand down
 * and drawing switches to the casino screen.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.client.OnlineControllerSettingsStore;
import com.obrolio.jamiebingo.client.OnlineMatchClient;
import com.obrolio.jamiebingo.client.OnlineQueueMode;
import com.obrolio.jamiebingo.client.OnlineWorldSettingsStore;
import com.obrolio.jamiebingo.client.casino.ClientCasinoState;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public class OnlinePlayScreen extends Screen {
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Text drawn under the title; async callbacks overwrite it with server messages, and init
     * resets it from the cached snapshot's message when that is non-blank.
     */
    private String queueStatus = "Refreshing queue...";
    /**
     * While set, init does not start its own refresh; it is cleared when a refresh response
     * arrives and before a join or leave rebuild.
     */
    private boolean refreshQueued = false;
    /**
     * Wall-clock time of the next forced poll; starting at 0 makes the first tick poll at once.
     */
    private long nextPollMillis = 0L;
    /**
     * Set by joining and cleared by leaving; while set, a refresh that finds a ready pre-start
     * match opens the lobby instead of updating this screen.
     */
    private boolean autoOpenMatchWhenFound = false;
    /**
     * Limits the cache clear and the old-match abandon to the first init of this instance.
     */
    private boolean cleanupStarted = false;

    public OnlinePlayScreen() {
        super(ComponentUtil.literal("Online Split-World Queue"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // init runs again after every refresh, join and leave, so the old buttons go first.
        clearWidgets();
        // The first init clears the cached active match, which the old-match check below may
        // abandon, before the buttons below read the cached snapshot; a later init keeps a match
        // found since, for Resume.
        if (!cleanupStarted) OnlineMatchClient.clearCachedActiveMatch();
        // A blank cached message falls back to the default text; otherwise the last server message
        // survives the rebuild.
        queueStatus = OnlineMatchClient.cachedSnapshot().message().isBlank()
                ? "Refreshing queue..."
                : OnlineMatchClient.cachedSnapshot().message();

        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("<< World"), b -> OnlinePreferencesNavigator.openWorldPage())
                .pos(12, 12).size(104, 20).build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Bingo >>"), b -> OnlinePreferencesNavigator.openGamePage())
                .pos(width - 220, 12).size(104, 20).build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Close"), b -> onClose())
                .pos(width - 108, 12).size(96, 20).build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Refresh"), b -> refreshQueues())
                .pos(width - 108, 38).size(96, 20).build());

        // Resume is offered only for a pre-start match that hasReadyMatchToOpen accepts, using
        // the snapshot cached when init runs.
        if (hasReadyMatchToOpen(OnlineMatchClient.cachedSnapshot().activeMatch())) {
            addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Resume Match"), b -> openActiveMatch())
                    .pos(width - 220, 38).size(104, 20).build());
        }

        // Queue buttons share a column 176 pixels from the right edge; only the casual 1v1 queue
        // is offered, and it is always enabled.
        int buttonX = width - 176;
        addQueueButton(buttonX, 84, OnlineQueueMode.CASUAL_1V1, false);

        // Leave Queue appears only while the cached snapshot shows this client in a queue.
        if (OnlineMatchClient.cachedSnapshot().activeQueue() != null) {
            addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Leave Queue"), b -> leaveQueue())
                    .pos(buttonX, 232).size(150, 20).build());
        }

        if (!cleanupStarted) {
            cleanupStarted = true;
            queueStatus = "Checking for old online match...";
            // The refresh waits for the abandon so the snapshot it fetches no longer holds the old
            // match; the abandon's message replaces the status only when it failed.
            OnlineMatchClient.abandonPreStartMatchIfPresent().thenAccept(result -> {
                if (minecraft == null) {
                    return;
                }
                // The callback may complete off the client thread, so screen work is posted to it
                // and dropped if this screen is no longer shown or casino mode took over.
                minecraft.execute(() -> {
                    if (minecraft.gui.screen() != this || ClientCasinoState.isActive()) {
                        return;
                    }
                    queueStatus = result.success() ? "Refreshing queue..." : result.message();
                    refreshQueued = true;
                    refreshQueues();
                });
            });
            // Returning here leaves the first refresh to the abandon callback rather than racing
            // it.
            return;
        }

        if (!refreshQueued) {
            refreshQueued = true;
            refreshQueues();
        }
    }

    private void addQueueButton(int x, int y, OnlineQueueMode mode, boolean disabled) {
        Button button = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(buttonLabelFor(mode)), b -> joinQueue(mode))
                .pos(x, y).size(150, 20).build());
        // An inactive button is greyed out and ignores clicks.
        button.active = !disabled;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // Drawing doubles as the hook that hands over to the casino screen whenever casino mode
        // becomes active while this screen is open.
        if (minecraft != null && minecraft.gui.screen() == this && ClientCasinoState.isActive()) {
            minecraft.gui.setScreen(new CasinoBingoScreen());
            return;
        }
        // Translucent backdrop drawn before the widgets so the buttons sit on top of it.
        graphics.fill(0, 0, width, height, 0xB0101420);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        graphics.text(font, "Online Split-World Queue", 20, 46, 0xFFFFFFFF, true);
        graphics.text(font, queueStatus, 20, 62, 0xFFBFD1E7, false);

        int y = 90;
        for (String line : buildLines()) {
            graphics.text(font, line, 20, y, 0xFFE6E6E6, false);
            y += 12;
        }
    }

    @Override
    public void tick() {
        super.tick();
        long now = System.currentTimeMillis();
        // Polls every 2000 ms whether or not a refresh is pending; a tick at 1000 polls and sets
        // the next poll to 3000, so ticks before then do nothing.
        if (now >= nextPollMillis) {
            nextPollMillis = now + 2_000L;
            refreshQueued = true;
            refreshQueues();
        }
    }

    /**
     * Reloads both settings stores on every frame, so edits made on the preference pages show here
     * without reopening.
     */
    private List<String> buildLines() {
        List<String> lines = new ArrayList<>();
        OnlineControllerSettingsStore.PreferenceSnapshot controller = OnlineControllerSettingsStore.load();
        OnlineWorldSettingsStore.WorldPreferenceSnapshot world = OnlineWorldSettingsStore.load();
        lines.add("Online Bingo Preset");
        lines.add("Each setting flips 50/50 between both players' choices.");
        lines.add("If the chosen side picked Rand, that setting randomizes.");
        lines.add("Mode: " + controller.win());
        lines.add("Card Size: " + (controller.randomCardSize() ? "Rand" : String.valueOf(controller.cardSize())));
        lines.add("Card Difficulty: " + controller.cardDifficulty());
        lines.add("Draft: " + controller.draft());
        lines.add("Rerolls: " + controller.rerolls());
        lines.add("");
        lines.add("Online World Preset");
        lines.add("New Seed Each Game: forced on for online split-world");
        lines.add("World Type: " + worldTypeLabel(world.worldTypeMode()));
        lines.add("Surface Cave Biomes: " + world.surfaceCaveBiomes());
        lines.add("Prelit Portals: " + prelitLabel(world.prelitPortalsMode()));
        lines.add("");
        lines.add("Choose a queue on the right.");
        return lines;
    }

    /**
     * Builds "<label> (<count>)" from the cached per-queue count, adding " [Queued]" when this is
     * the queue the client is in, e.g. a count of 3 gives "<label> (3) [Queued]".
     */
    private String buttonLabelFor(OnlineQueueMode mode) {
        OnlineMatchClient.QueueSnapshot snapshot = OnlineMatchClient.cachedSnapshot();
        String active = snapshot.activeQueue() == mode ? " [Queued]" : "";
        return mode.label() + " (" + snapshot.countFor(mode) + ")" + active;
    }

    private void refreshQueues() {
        // The placeholder is shown only when the client is in neither a match nor a queue, so a
        // waiting player keeps the last message while polling.
        if (OnlineMatchClient.cachedSnapshot().activeMatch() == null && OnlineMatchClient.cachedSnapshot().activeQueue() == null) {
            queueStatus = "Refreshing queue...";
        }
        OnlineMatchClient.refreshQueueSnapshot().thenAccept(snapshot -> {
            refreshQueued = false;
            // After a join, a ready pre-start match skips the status update and rebuild and goes
            // straight to the lobby.
            if (autoOpenMatchWhenFound && hasReadyMatchToOpen(snapshot.activeMatch())) {
                if (minecraft != null) {
                    minecraft.execute(() -> {
                        if (minecraft.gui.screen() == this && !ClientCasinoState.isActive()) {
                            openActiveMatch();
                        }
                    });
                }
                return;
            }
            // A blank server message is replaced by the active queue's label, or "none".
            queueStatus = snapshot.message().isBlank()
                    ? "Active queue: " + (snapshot.activeQueue() == null ? "none" : snapshot.activeQueue().label())
                    : snapshot.message();
            if (minecraft != null) {
                minecraft.execute(() -> {
                    if (minecraft.gui.screen() == this && !ClientCasinoState.isActive()) {
                        // Rebuilding picks up the new counts, the Queued marker and the Resume and
                        // Leave buttons.
                        init();
                    }
                });
            }
        });
    }

    private void joinQueue(OnlineQueueMode mode) {
        // Arms auto-open so a later poll that finds the match opens the lobby.
        autoOpenMatchWhenFound = true;
        queueStatus = "Joining " + mode.label() + "...";
        OnlineMatchClient.joinQueue(mode).thenAccept(result -> {
            queueStatus = result.message();
            if (minecraft != null) {
                minecraft.execute(() -> {
                    if (minecraft.gui.screen() == this && !ClientCasinoState.isActive()) {
                        // The cache is checked once the join completes; a ready pre-start match
                        // opens the lobby at once, otherwise the screen is rebuilt.
                        if (hasReadyMatchToOpen(OnlineMatchClient.cachedSnapshot().activeMatch())) {
                            openActiveMatch();
                        } else {
                            // Cleared so the rebuild starts a fresh refresh rather than waiting
                            // for the next tick poll.
                            refreshQueued = false;
                            init();
                        }
                    }
                });
            }
        });
    }

    private void leaveQueue() {
        // Disarms auto-open so a match found later does not pull the player into the lobby.
        autoOpenMatchWhenFound = false;
        queueStatus = "Leaving queue...";
        OnlineMatchClient.leaveQueue().thenAccept(result -> {
            queueStatus = result.message();
            if (minecraft != null) {
                minecraft.execute(() -> {
                    if (minecraft.gui.screen() == this && !ClientCasinoState.isActive()) {
                        refreshQueued = false;
                        init();
                    }
                });
            }
        });
    }

    /**
     * Maps the stored world-type code to a label; any code not listed, such as 0, reads as Normal.
     */
    private String worldTypeLabel(int worldTypeMode) {
        return switch (worldTypeMode) {
            case -1 -> "Rand";
            case 1 -> "Amplified";
            case 3 -> "Custom Biome Size";
            case 4 -> "Single Biome";
            default -> "Normal";
        };
    }

    /**
     * Code -1 means random; unlisted codes, such as 0, read as Off.
     */
    private String prelitLabel(int mode) {
        return switch (mode) {
            case -1 -> "Rand";
            case 1 -> "Nether";
            case 2 -> "End";
            case 3 -> "Both";
            default -> "Off";
        };
    }

    /**
     * Shows the message in the overlay above the hotbar; does nothing without a client or a local
     * player.
     */
    private void notifyAction(String message) {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        minecraft.player.sendOverlayMessage(ComponentUtil.literal(message));
    }

    /**
     * Re-checks casino mode and readiness against the current cache, since callers may run some
     * time after they decided to open.
     */
    private void openActiveMatch() {
        if (minecraft == null || ClientCasinoState.isActive()) {
            return;
        }
        OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
        if (!hasReadyMatchToOpen(activeMatch)) {
            return;
        }
        String state = activeMatch.state() == null ? "" : activeMatch.state().trim().toLowerCase();
        if ("pending_ready".equals(state)) {
            minecraft.gui.setScreen(new OnlineMatchLobbyScreen());
            return;
        }
        minecraft.gui.setScreen(new OnlineMatchLobbyScreen());
    }

    /**
     * True only for a pre-start match whose player list has reached the target; a target of zero
     * or less means no requirement. Target 2 with one name gives false and with two gives true,
     * while target 0 gives true even with no names.
     */
    private boolean hasReadyMatchToOpen(OnlineMatchClient.ActiveMatch activeMatch) {
        if (!OnlineMatchClient.isPreStartMatch(activeMatch)) {
            return false;
        }
        int targetPlayers = activeMatch == null ? 0 : Math.max(0, activeMatch.targetPlayerCount());
        int currentPlayers = activeMatch == null || activeMatch.playerNames() == null ? 0 : activeMatch.playerNames().size();
        return targetPlayers <= 0 || currentPlayers >= targetPlayers;
    }
}
