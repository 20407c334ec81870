package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.WinCondition;

/** The client's copy of the game settings and state the server syncs. */
public final class ClientGameState {
    private ClientGameState() {}

    // From PacketSyncCard.
    public static WinCondition winCondition;
    public static boolean gameActive;
    public static boolean teamChestEnabled;
    public static boolean spectator;
    public static boolean hideGoalDetails;
    public static boolean cardSwapPrepActive;
    public static boolean cardSwapRarityModeEnabled;
    public static boolean uniqueRarityIntegrationEnabled;
    public static boolean cardSwapQuestsEnabled;

    // From the skill tree state (PacketOpenSkillTree).
    public static boolean hostileMobsEnabled = true;

    // From PacketSyncGameTimer.
    public static boolean timerVisible;
    public static boolean timerCountdown;
    public static int timerSeconds;
    public static boolean timerRushEnabled;
    public static int timerRushSeconds;

    // From PacketSyncPreferredTeamColor; -1 = none.
    public static int preferredTeamColorId = -1;

    /** Forgets everything (leaving a world). */
    public static void reset() {
        winCondition = null;
        gameActive = false;
        teamChestEnabled = false;
        spectator = false;
        hideGoalDetails = false;
        cardSwapPrepActive = false;
        cardSwapRarityModeEnabled = false;
        uniqueRarityIntegrationEnabled = false;
        cardSwapQuestsEnabled = false;
        hostileMobsEnabled = true;
        timerVisible = false;
        timerCountdown = false;
        timerSeconds = 0;
        timerRushEnabled = false;
        timerRushSeconds = 0;
        preferredTeamColorId = -1;
    }
}
