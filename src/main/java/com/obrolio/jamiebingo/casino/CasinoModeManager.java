package com.obrolio.jamiebingo.casino;

import com.obrolio.jamiebingo.data.BingoGameData;

import net.minecraft.server.MinecraftServer;

/**
 * The pregame phases (casino, split draft, reroll) between building the card and play. This form
 * holds only the switch and the hand-over to play; the phases themselves come with casino mode.
 */
public final class CasinoModeManager {
    private CasinoModeManager() {}

    /** The casino switch; no code reads it in this form, so nothing is kept. */
    public static void setCasinoEnabled(boolean enabled) {
    }

    /**
     * Runs the pregame phases that are enabled; with none, play begins (start countdown or
     * straight away). Does nothing without a prepared game.
     */
    public static void startPregamePhasesOrFinalize(MinecraftServer server, BingoGameData data) {
        if (server == null || data == null || !data.isActive()) return;
        data.startCountdownOrFinalize(server);
    }
}
