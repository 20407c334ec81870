/*
 * Shows an online match's settings one line at a time, then launches the local match once the
 * reveal has finished and a ready state has been seen. Each tick polls for a fresh match snapshot
 * at most once a second. Each render reads the cached snapshot to latch the settings list, time
 * the reveal, play a sound for each newly shown line and lay the lines out in columns. After a
 * ready state and the full reveal plus a hold, the client either starts from seeds already
 * published, or, as the first listed player, generates seeds on the integrated server, publishes
 * them and then starts. Starting closes the screen and sends a start packet, while the startSent
 * and publishSent flags keep the start from being sent twice.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.bingo.OnlineMatchStartManager;
import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.OnlineMatchClient;
import com.obrolio.jamiebingo.client.SettingsLineRenderer;
import com.obrolio.jamiebingo.client.casino.ClientCasinoState;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketStartPublishedOnlineMatch;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.SoundManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * The screen does not pause the game, ignores close requests and swallows key code 41, so it stays
 * up until code here switches to another screen.
 */
public class OnlineMatchRevealScreen extends Screen {
    /**
     * Gap between one settings line appearing and the next; the first line shows at once.
     */
    private static final long REVEAL_STEP_MILLIS = 1400L;
    /**
     * Extra wait after the last line appears before the reveal counts as finished and a launch may
     * begin.
     */
    private static final long FINISH_HOLD_MILLIS = 1200L;

    private String statusText = "Preparing match reveal...";
    /**
     * Zero makes the first tick poll at once; after that, polls are at least one second apart.
     */
    private long nextPollMillis = 0L;
    /**
     * Set when a start or publish begins so render and poll don't start twice; reset when
     * publishing fails.
     */
    private boolean startSent = false;
    private boolean publishSent = false;
    /**
     * Zero means the reveal clock has not started; whichever of latchSettings or revealedCount
     * runs first sets it.
     */
    private long revealStartedMillis = 0L;
    /**
     * Holds a copy of the first non-empty settings list, so later snapshots cannot change what is
     * being revealed.
     */
    private List<String> latchedSettingsLines = List.of();
    /**
     * Sticky: once a ready or launching state is seen it stays true, even if later snapshots
     * report another state.
     */
    private boolean readyToStartSeen = false;
    /**
     * Highest reveal count a sound has played for, so each new line sounds at most once.
     */
    private int lastSoundedRevealCount = 0;

    public OnlineMatchRevealScreen() {
        super(ComponentUtil.literal("Match Reveal"));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the reveal.
        return false;
    }

    @Override
    protected void init() {
        // With a client present, init swaps straight to the lobby screen; the branch below reads
        // the cached snapshot instead.
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(new OnlineMatchLobbyScreen());
        } else {
            OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
            latchSettings(activeMatch);
            this.statusText = buildStatus(activeMatch);
        }
    }

    @Override
    public void tick() {
        super.tick();
        long now = System.currentTimeMillis();
        // Polls run from tick, throttled by nextPollMillis, so a refresh goes out at most about
        // once per second.
        if (now >= this.nextPollMillis) {
            this.nextPollMillis = now + 1000L;
            refreshMatch();
        }
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key code 41 is consumed here and never reaches the default key handling.
        if (event.key() == 41) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // Only the current screen hands off to the casino screen, and it skips drawing for that
        // frame.
        if (this.minecraft != null
                && this.minecraft.gui.screen() == this
                && ClientCasinoState.isActive()) {
            this.minecraft.gui.setScreen(new CasinoBingoScreen());
            return;
        }
        graphics.fill(0, 0, this.width, this.height, 0xD0101420);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        graphics.text(this.font, "Online Match Reveal", 20, 16, 0xFFFFFFFF, true);
        graphics.text(this.font, this.statusText, 20, 34, 0xFFBFD1E7, false);

        OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
        if (activeMatch == null) {
            graphics.text(this.font, "Match no longer active.", 20, 56, 0xFFFF9999, false);
            return;
        }

        // Latching also runs here, so lines appear as soon as the cached snapshot has them rather
        // than at the next poll.
        latchSettings(activeMatch);
        if (isReadyToLaunchState(activeMatch.state())) {
            this.readyToStartSeen = true;
        }

        // Launch needs a seen ready state, a finished reveal, no earlier start and a non-blank
        // match definition.
        if (this.readyToStartSeen && revealFullyShown() && !this.startSent
                && activeMatch.definitionJson() != null && !activeMatch.definitionJson().isBlank()) {
            // Seeds already published by the host take priority, so every player starts from the
            // same values.
            if (activeMatch.startPayload() != null
                    && !activeMatch.startPayload().cardSeed().isBlank()
                    && !activeMatch.startPayload().worldSeed().isBlank()) {
                this.startSent = true;
                this.statusText = "Starting local match...";
                startFromPublishedPayload(activeMatch);
                return;
            }
            // With no published seeds, only the first listed player generates and publishes them.
            if (isHost(activeMatch)) {
                this.startSent = true;
                this.statusText = "Publishing match seeds...";
                publishAndStart(activeMatch);
                return;
            }
            // Other players keep waiting; a later poll or frame starts them once the payload
            // arrives.
            this.statusText = "Waiting for match seeds from host...";
        }

        List<String> revealLines = buildRevealLines(activeMatch);
        renderRevealColumns(graphics, revealLines);
    }

    private List<String> buildRevealLines(OnlineMatchClient.ActiveMatch activeMatch) {
        List<String> lines = new ArrayList<>();
        lines.add("Mode: " + activeMatch.queueMode().label());
        lines.add("");
        // The latched list is preferred; the snapshot's own list is used only until something has
        // been latched.
        List<String> settingsLines = this.latchedSettingsLines.isEmpty() ? activeMatch.settingsLines() : this.latchedSettingsLines;
        if (settingsLines == null || settingsLines.isEmpty()) {
            lines.add("Generating match settings...");
            return lines;
        }
        // The sound is played before the lines are added, so the newest line sounds in the same
        // frame it appears.
        int revealCount = revealedCount(settingsLines.size());
        playRevealSoundIfNeeded(revealCount, settingsLines);
        for (int i = 0; i < revealCount; i++) {
            lines.add(settingsLines.get(i));
        }
        if (revealCount < settingsLines.size()) {
            lines.add("");
            lines.add("Revealing settings...");
        } else {
            lines.add("");
            lines.add("All settings revealed.");
            lines.add(this.readyToStartSeen ? "Launching match..." : "Waiting for all players to reach start.");
        }
        return lines;
    }

    private int revealedCount(int totalSettings) {
        // An empty list reveals nothing and leaves the reveal clock unstarted.
        if (totalSettings <= 0) {
            return 0;
        }
        if (this.revealStartedMillis <= 0L) {
            this.revealStartedMillis = System.currentTimeMillis();
        }
        long elapsed = Math.max(0L, System.currentTimeMillis() - this.revealStartedMillis);
        // One line at once, then one more per step: 3000 ms elapsed gives 3000 / 1400 = 2, plus 1,
        // so 3 lines, capped at the list size.
        int count = (int) (elapsed / REVEAL_STEP_MILLIS) + 1;
        return Math.max(1, Math.min(totalSettings, count));
    }

    private String buildStatus(OnlineMatchClient.ActiveMatch activeMatch) {
        if (activeMatch == null) {
            return "Preparing match reveal...";
        }
        // Status order: no match, then no settings yet, then launching once ready and fully shown,
        // else still revealing.
        if (this.latchedSettingsLines.isEmpty()) {
            return "Generating match settings...";
        }
        if (this.readyToStartSeen && revealFullyShown()) {
            return "Reveal finished. Starting match...";
        }
        return "Revealing selected match settings...";
    }

    private void latchSettings(OnlineMatchClient.ActiveMatch activeMatch) {
        if (activeMatch == null) {
            return;
        }
        // Only the first non-empty list is taken; later calls leave the latched copy and the clock
        // unchanged.
        if ((this.latchedSettingsLines == null || this.latchedSettingsLines.isEmpty())
                && activeMatch.settingsLines() != null
                && !activeMatch.settingsLines().isEmpty()) {
            this.latchedSettingsLines = List.copyOf(activeMatch.settingsLines());
            if (this.revealStartedMillis <= 0L) {
                this.revealStartedMillis = System.currentTimeMillis();
            }
        }
    }

    private boolean revealFullyShown() {
        int total = this.latchedSettingsLines == null ? 0 : this.latchedSettingsLines.size();
        if (total <= 0 || this.revealStartedMillis <= 0L) {
            return false;
        }
        // The last line appears after (total - 1) steps, then the hold applies: 5 lines need 4 ×
        // 1400 + 1200 = 6800 ms.
        long required = Math.max(0L, Math.max(0, total - 1) * REVEAL_STEP_MILLIS) + FINISH_HOLD_MILLIS;
        return System.currentTimeMillis() - this.revealStartedMillis >= required;
    }

    private void renderRevealColumns(GuiGraphicsExtractor graphics, List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        int startX = 20;
        int startY = 64;
        int lineHeight = 14;
        int bottomPadding = 36;
        // Rows fill top to bottom, then wrap into new columns: height 240 leaves 140 px, so 10
        // rows; width 500 gives (460) / 3 = 153 px per column, so item 12 lands at column 1, row 1
        // (x 173, y 78).
        int availableHeight = Math.max(lineHeight, this.height - startY - bottomPadding);
        int rowsPerColumn = Math.max(1, availableHeight / lineHeight);
        int columnWidth = Math.max(150, Math.min(220, (this.width - 40) / 3));

        for (int i = 0; i < lines.size(); i++) {
            int column = i / rowsPerColumn;
            int row = i % rowsPerColumn;
            int x = startX + (column * columnWidth);
            int y = startY + (row * lineHeight);
            // Drawing stops once a column would start within 24 px of the right edge, so later
            // lines are dropped.
            if (x > this.width - 24) {
                break;
            }
            String line = trimToWidth(lines.get(i), columnWidth - 10);
            // Blank separator lines are not drawn but still take up a row.
            if (line.isBlank()) {
                continue;
            }
            SettingsLineRenderer.draw(graphics, this.font, x, y, line, false);
        }
    }

    private String trimToWidth(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        // Text that already fits is returned unchanged; otherwise characters are added until the
        // next one would pass the width left after the ellipsis.
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int widthLimit = Math.max(0, maxWidth - this.font.width(ellipsis));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Each candidate is measured with the next character included, so the kept prefix
            // never exceeds widthLimit.
            String next = out + String.valueOf(text.charAt(i));
            if (this.font.width(next) > widthLimit) {
                break;
            }
            out.append(text.charAt(i));
        }
        return out + ellipsis;
    }

    private void playRevealSoundIfNeeded(int revealCount, List<String> settingsLines) {
        // Plays only when the count grows; if several lines appear between frames, only the newest
        // one sounds.
        if (revealCount <= 0 || revealCount <= this.lastSoundedRevealCount) {
            return;
        }
        String line = settingsLines != null && revealCount - 1 < settingsLines.size()
                ? settingsLines.get(revealCount - 1)
                : "";
        SoundEvent sound = revealSoundForLine(line);
        float pitch = revealPitchForLine(line);
        Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
        Object soundManager = ClientMinecraftUtil.getSoundManager(minecraft);
        if (minecraft != null && soundManager != null && sound != null) {
            // The sound is a UI sound at volume 0.7 with a pitch chosen from the line's value.
            SoundManagerUtil.play(soundManager, SimpleSoundInstance.forUI(sound, 0.7F, pitch));
        }
        // The count is recorded even when no sound could be played, so a missing sound manager
        // never causes a replay.
        this.lastSoundedRevealCount = revealCount;
    }

    private SoundEvent revealSoundForLine(String line) {
        String value = settingValue(line);
        // For example, "PvP: On" yields "On", which counts as enabled, so the orb pickup sound
        // plays at pitch 1.1.
        if (isEnabledValue(value)) {
            return SoundEvents.EXPERIENCE_ORB_PICKUP;
        }
        if (isDisabledValue(value)) {
            return SoundEvents.VILLAGER_NO;
        }
        // Values that read as neither enabled nor disabled get the plain button click.
        return SoundEvents.UI_BUTTON_CLICK.value();
    }

    private float revealPitchForLine(String line) {
        String value = settingValue(line);
        if (isEnabledValue(value)) {
            return 1.1F;
        }
        if (isDisabledValue(value)) {
            return 0.85F;
        }
        return 1.0F;
    }

    private String settingValue(String line) {
        if (line == null) {
            return "";
        }
        int colon = line.indexOf(':');
        // The value is everything after the first colon, trimmed; a line without a colon is used
        // whole.
        return colon < 0 ? line.trim() : line.substring(colon + 1).trim();
    }

    private boolean isEnabledValue(String value) {
        // Matching is case-insensitive and ignores surrounding spaces, so " TRUE " counts as
        // enabled.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("on")
                || normalized.equals("enabled")
                || normalized.equals("true");
    }

    private boolean isDisabledValue(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("off")
                || normalized.equals("disabled")
                || normalized.equals("false");
    }

    private void refreshMatch() {
        // The snapshot arrives asynchronously, so the handling is moved back onto the client
        // thread before it touches the screen.
        OnlineMatchClient.refreshQueueSnapshot().thenAccept(snapshot -> {
            if (this.minecraft != null) {
                this.minecraft.execute(() -> {
                    // Late replies are dropped once another screen is showing or the casino has
                    // taken over.
                    if (this.minecraft.gui.screen() != this || ClientCasinoState.isActive()) {
                        return;
                    }
                    if (snapshot.activeMatch() == null) {
                        this.minecraft.gui.setScreen(new OnlinePlayScreen());
                        return;
                    }
                    // A match back in the pending_ready state returns to the lobby screen.
                    if ("pending_ready".equalsIgnoreCase(snapshot.activeMatch().state())) {
                        this.minecraft.gui.setScreen(new OnlineMatchLobbyScreen());
                        return;
                    }
                    latchSettings(snapshot.activeMatch());
                    this.statusText = buildStatus(snapshot.activeMatch());
                    // Unlike the render path, this start checks only that a payload exists, not
                    // the definition or whether the seeds are blank.
                    if (!this.startSent
                            && snapshot.activeMatch().startPayload() != null
                            && this.readyToStartSeen
                            && revealFullyShown()) {
                        this.startSent = true;
                        this.statusText = "Starting local match...";
                        startFromPublishedPayload(snapshot.activeMatch());
                    }
                });
            }
        });
    }

    private boolean isHost(OnlineMatchClient.ActiveMatch activeMatch) {
        String self = resolvePlayerName();
        // The host is the first name in playerNames, compared case-insensitively with the local
        // user name.
        return activeMatch != null
                && activeMatch.playerNames() != null
                && !activeMatch.playerNames().isEmpty()
                && self.equalsIgnoreCase(activeMatch.playerNames().get(0));
    }

    private String resolvePlayerName() {
        if (this.minecraft == null || this.minecraft.getUser() == null) {
            return "";
        }
        String name = this.minecraft.getUser().getName();
        return name == null ? "" : name;
    }

    private void publishAndStart(OnlineMatchClient.ActiveMatch activeMatch) {
        // publishSent keeps a second frame from generating and publishing while a first attempt is
        // still pending.
        if (this.minecraft == null || this.publishSent) {
            return;
        }
        this.publishSent = true;
        IntegratedServer integratedServer = this.minecraft.getSingleplayerServer();
        // Both flags are reset, so a later frame retries once the integrated server exists.
        if (integratedServer == null) {
            this.publishSent = false;
            this.startSent = false;
            this.statusText = "Waiting for local server...";
            return;
        }
        // Seeds are generated locally from the match definition before anything is published.
        OnlineMatchStartManager.GeneratedMatch generated =
                OnlineMatchStartManager.prepareResolvedMatch(integratedServer, activeMatch.definitionJson());
        if (generated == null) {
            this.publishSent = false;
            this.startSent = false;
            this.statusText = "Failed to prepare match seeds.";
            return;
        }
        OnlineMatchClient.publishMatchStart(
                activeMatch.matchId(),
                generated.settingsSeed(),
                generated.worldSeed(),
                generated.cardSeed()
        ).thenAccept(result -> {
            if (this.minecraft != null) {
                this.minecraft.execute(() -> {
                    // On failure, the flags are cleared so the render path can try again, and the
                    // result's message is shown until the next poll or frame replaces it.
                    if (!result.success()) {
                        this.publishSent = false;
                        this.startSent = false;
                        this.statusText = result.message();
                        return;
                    }
                    // On success, the host starts with the seeds it generated rather than waiting
                    // for them to come back in a snapshot.
                    startFromPayload(activeMatch.matchId(), generated.settingsSeed(), generated.worldSeed(), generated.cardSeed());
                });
            }
        });
    }

    private void startFromPublishedPayload(OnlineMatchClient.ActiveMatch activeMatch) {
        OnlineMatchClient.MatchStartPayload payload = activeMatch.startPayload();
        if (payload == null) {
            return;
        }
        startFromPayload(activeMatch.matchId(), payload.settingsSeed(), payload.worldSeed(), payload.cardSeed());
    }

    private void startFromPayload(String matchId, String settingsSeed, String worldSeed, String cardSeed) {
        if (this.minecraft == null) {
            return;
        }
        // Clearing the screen first also makes any later poll callbacks return early, since this
        // is no longer the current screen.
        this.minecraft.gui.setScreen(null);
        this.minecraft.execute(() -> NetworkHandler.sendToServer(
                new PacketStartPublishedOnlineMatch(matchId, settingsSeed, worldSeed, cardSeed)
        ));
    }

    private boolean isReadyToLaunchState(String state) {
        // Both ready_to_start and launching allow a launch, matched case-insensitively after
        // trimming.
        String normalized = state == null ? "" : state.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("ready_to_start") || normalized.equals("launching");
    }
}
