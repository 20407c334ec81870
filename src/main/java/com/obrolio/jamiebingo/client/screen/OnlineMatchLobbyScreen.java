/*
 * Shows the player's current online match and carries it from matchmaking to a local game start.
 * tick polls OnlineMatchClient about once a second; each async reply is handed back to the client
 * thread, updates statusText and rebuilds the buttons through init. On every frame the render
 * method passes the match to maybeLaunchMatch. Once the match reaches a launch state, it either
 * starts from seeds already published or, on the host, generates seeds on the integrated server,
 * publishes them and then starts. The launchInFlight flag stops repeated launches across frames,
 * and because Escape and onClose do nothing the player leaves through Leave Match or the automatic
 * screen switches.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.bingo.OnlineMatchStartManager;
import com.obrolio.jamiebingo.client.OnlineMatchClient;
import com.obrolio.jamiebingo.client.casino.ClientCasinoState;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketStartPublishedOnlineMatch;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.server.IntegratedServer;

public class OnlineMatchLobbyScreen extends Screen {
    /**
     * Drawn under the title each frame; async callbacks overwrite it with server messages.
     */
    private String statusText = "Loading match...";
    /**
     * Starting at zero makes the first tick poll at once.
     */
    private long nextPollMillis = 0L;
    /**
     * Set when a launch begins and cleared on each failure path, so the check that runs every
     * frame cannot start the same match twice.
     */
    private boolean launchInFlight = false;

    public OnlineMatchLobbyScreen() {
        super(ComponentUtil.literal("Online Match"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        this.clearWidgets();
        // Reads the cached snapshot so init makes no network call; the polls from tick keep that
        // cache current.
        OnlineMatchClient.ActiveMatch match = OnlineMatchClient.cachedSnapshot().activeMatch();
        this.statusText = match == null ? "Loading match..." : buildStatus(match);

        this.addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Refresh"), b -> refreshMatch())
                .pos(this.width - 108, 38)
                .size(96, 20)
                .build());

        if (match != null) {
            // The ready button exists only during the ready-check state.
            if ("pending_ready".equalsIgnoreCase(match.state())) {
                Button readyButton = this.addRenderableWidget(ButtonUtil.builder(
                                ComponentUtil.literal(match.isReady(resolvePlayerName()) ? "Ready" : "Press Ready"),
                                b -> readyUp()
                        )
                        .pos(this.width - 180, this.height - 56)
                        .size(150, 20)
                        .build());
                // Disabled once this player's name is in the ready list, when the label also
                // changes to "Ready".
                readyButton.active = !match.isReady(resolvePlayerName());
            }
            this.addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Leave Match"), b -> leaveMatch())
                    .pos(this.width - 180, this.height - 32)
                    .size(150, 20)
                    .build());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // When the casino becomes active, this screen hands over to CasinoBingoScreen and skips
        // drawing for this frame.
        if (this.minecraft != null && this.minecraft.gui.screen() == this && ClientCasinoState.isActive()) {
            this.minecraft.gui.setScreen(new CasinoBingoScreen());
            return;
        }
        graphics.fill(0, 0, this.width, this.height, 0xC0101420);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        graphics.text(this.font, "Online Match Lobby", 20, 16, 0xFFFFFFFF, true);
        graphics.text(this.font, this.statusText, 20, 34, 0xFFBFD1E7, false);

        OnlineMatchClient.ActiveMatch match = OnlineMatchClient.cachedSnapshot().activeMatch();
        if (match == null) {
            graphics.text(this.font, "No active match.", 20, 58, 0xFFFF9999, false);
            return;
        }
        // Runs on every frame, so it relies on launchInFlight to act only once.
        maybeLaunchMatch(match);

        int y = 58;
        for (String line : buildLines(match)) {
            graphics.text(this.font, line, 20, y, 0xFFE6E6E6, false);
            y += 12;
        }
    }

    @Override
    public void tick() {
        super.tick();
        long now = System.currentTimeMillis();
        if (now >= this.nextPollMillis) {
            // Setting the next poll time before the request spaces requests one second apart
            // whether or not the previous reply has arrived.
            this.nextPollMillis = now + 1000L;
            this.refreshMatch();
        }
    }

    /**
     * Left empty so the lobby does not close itself; leaving goes through leaveMatch.
     */
    @Override
    public void onClose() {
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape is swallowed so the lobby cannot be closed
        if (event.key() == 41) {
            return true;
        }
        return super.keyPressed(event);
    }

    private List<String> buildLines(OnlineMatchClient.ActiveMatch match) {
        List<String> lines = new ArrayList<>();
        lines.add("Mode: " + match.queueMode().label());
        lines.add("State: " + match.state());
        if ("pending_ready".equalsIgnoreCase(match.state())) {
            lines.add("Auto-start in: " + formatReadyCountdown(match));
        }
        lines.add("Players:");
        // A player counts as ready when their name appears in readyPlayerNames.
        for (String player : match.playerNames()) {
            boolean ready = match.readyPlayerNames().contains(player);
            lines.add((ready ? "[Ready] " : "[Wait] ") + player);
        }
        lines.add("");
        lines.add("Waiting for all players to ready, or the 5 minute auto-start.");
        return lines;
    }

    private String buildStatus(OnlineMatchClient.ActiveMatch match) {
        if (match == null) {
            return "Loading match...";
        }
        return switch (match.state().toLowerCase()) {
            case "pending_ready" -> "Match found. Waiting for ready checks. Auto-start in " + formatReadyCountdown(match) + ".";
            case "revealing", "ready_to_start", "launching" -> "Preparing online match...";
            default -> "Connected to active match.";
        };
    }

    /**
     * Counts down five minutes from the match's creation time, floored at zero: a match created
     * 100 seconds ago has 200 left and shows "3:20", and a 5-second remainder is padded to "0:05".
     */
    private String formatReadyCountdown(OnlineMatchClient.ActiveMatch match) {
        long createdAt = Math.max(0L, match.createdAtEpochSeconds());
        // A missing or non-positive creation time shows the full "5:00".
        if (createdAt <= 0L) {
            return "5:00";
        }
        long now = Instant.now().getEpochSecond();
        long remaining = Math.max(0L, createdAt + 300L - now);
        long minutes = remaining / 60L;
        long seconds = remaining % 60L;
        return minutes + ":" + (seconds < 10L ? "0" : "") + seconds;
    }

    private void refreshMatch() {
        // Replies arrive off the client thread, so the work is moved onto it with execute, and the
        // screen and casino checks drop replies that come after this screen has been replaced.
        OnlineMatchClient.refreshQueueSnapshot().thenAccept(snapshot -> {
            if (this.minecraft == null) {
                return;
            }
            this.minecraft.execute(() -> {
                if (this.minecraft.gui.screen() != this || ClientCasinoState.isActive()) {
                    return;
                }
                // With no active match the lobby has nothing to show, so it returns to
                // OnlinePlayScreen.
                if (snapshot.activeMatch() == null) {
                    this.minecraft.gui.setScreen(new OnlinePlayScreen());
                    return;
                }
                maybeLaunchMatch(snapshot.activeMatch());
                this.statusText = buildStatus(snapshot.activeMatch());
                this.init();
            });
        });
    }

    private void readyUp() {
        this.statusText = "Setting ready...";
        OnlineMatchClient.readyMatch().thenAccept(result -> {
            if (this.minecraft == null) {
                return;
            }
            this.minecraft.execute(() -> {
                // The message is stored even if the screen has changed, but init runs only while
                // this screen is still shown.
                this.statusText = result.message();
                if (this.minecraft.gui.screen() != this || ClientCasinoState.isActive()) {
                    return;
                }
                this.init();
            });
        });
    }

    private void leaveMatch() {
        this.statusText = "Leaving match...";
        OnlineMatchClient.leaveMatch().thenAccept(result -> {
            if (this.minecraft == null) {
                return;
            }
            this.minecraft.execute(() -> {
                this.statusText = result.message();
                this.minecraft.gui.setScreen(new OnlinePlayScreen());
            });
        });
    }

    /**
     * Returns "" when no user or name is available, so the name comparisons in init and isHost
     * never see null.
     */
    private String resolvePlayerName() {
        if (this.minecraft == null || this.minecraft.getUser() == null) {
            return "";
        }
        String name = this.minecraft.getUser().getName();
        return name == null ? "" : name;
    }

    /**
     * Trims and lower-cases the state, so a null or differently cased state is handled; only the
     * three launch states return true.
     */
    private boolean shouldOpenReveal(OnlineMatchClient.ActiveMatch match) {
        if (match == null) {
            return false;
        }
        String state = match.state() == null ? "" : match.state().trim().toLowerCase();
        return state.equals("revealing")
                || state.equals("ready_to_start")
                || state.equals("launching");
    }

    private void maybeLaunchMatch(OnlineMatchClient.ActiveMatch match) {
        if (this.minecraft == null || ClientCasinoState.isActive() || this.launchInFlight) {
            return;
        }
        if (!shouldOpenReveal(match)) {
            return;
        }
        // Both seeds being non-blank means the match has already been published, so any player,
        // host or not, starts from the payload.
        if (match.startPayload() != null
                && !match.startPayload().cardSeed().isBlank()
                && !match.startPayload().worldSeed().isBlank()) {
            this.launchInFlight = true;
            this.statusText = "Starting local match...";
            startFromPayload(
                    match.matchId(),
                    match.startPayload().settingsSeed(),
                    match.startPayload().worldSeed(),
                    match.startPayload().cardSeed()
            );
            return;
        }
        // Only the host generates seeds; other players keep polling until the payload appears.
        if (!isHost(match)) {
            this.statusText = "Waiting for host to publish match seeds...";
            return;
        }
        this.launchInFlight = true;
        this.statusText = "Publishing match seeds...";
        publishAndStart(match);
    }

    private void publishAndStart(OnlineMatchClient.ActiveMatch match) {
        if (this.minecraft == null) {
            return;
        }
        IntegratedServer server = this.minecraft.getSingleplayerServer();
        // Clearing launchInFlight lets a later frame retry once the integrated server exists.
        if (server == null) {
            this.launchInFlight = false;
            this.statusText = "Waiting for local server...";
            return;
        }

        OnlineMatchStartManager.GeneratedMatch generated = OnlineMatchStartManager.prepareResolvedMatch(server, match.definitionJson());
        // A null result from prepareResolvedMatch ends this attempt and clears the flag so it can
        // be retried.
        if (generated == null) {
            this.launchInFlight = false;
            this.statusText = "Failed to prepare match seeds.";
            return;
        }

        OnlineMatchClient.publishMatchStart(
                match.matchId(),
                generated.settingsSeed(),
                generated.worldSeed(),
                generated.cardSeed()
        ).thenAccept(result -> {
            if (this.minecraft == null) {
                return;
            }
            this.minecraft.execute(() -> {
                // A failed publish clears the flag and shows the server's message, so the host can
                // try again on a later frame.
                if (!result.success()) {
                    this.launchInFlight = false;
                    this.statusText = result.message();
                    return;
                }
                // The host starts with its own generated seeds instead of waiting for the next
                // poll to return them.
                startFromPayload(
                        match.matchId(),
                        generated.settingsSeed(),
                        generated.worldSeed(),
                        generated.cardSeed()
                );
            });
        });
    }

    private void startFromPayload(String matchId, String settingsSeed, String worldSeed, String cardSeed) {
        if (this.minecraft == null) {
            return;
        }
        // The screen is cleared first, then the start packet is queued on the client executor, so
        // the request is sent with no screen open.
        this.minecraft.gui.setScreen(null);
        this.minecraft.execute(() -> NetworkHandler.sendToServer(new PacketStartPublishedOnlineMatch(
                matchId,
                settingsSeed,
                worldSeed,
                cardSeed
        )));
    }

    /**
     * The host is the first name in the player list, compared case-insensitively with the local
     * user's name.
     */
    private boolean isHost(OnlineMatchClient.ActiveMatch match) {
        String self = resolvePlayerName();
        return match != null
                && match.playerNames() != null
                && !match.playerNames().isEmpty()
                && self.equalsIgnoreCase(match.playerNames().get(0));
    }
}
