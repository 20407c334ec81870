package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.WinCondition;

/** The client's copy of the game settings and state the server syncs. */
public final class ClientGameState {
    private ClientGameState() {}

    // From PacketSyncCard.
    public static WinCondition winCondition;
    public static boolean cardSwapRarityModeEnabled;
    public static boolean uniqueRarityIntegrationEnabled;
    public static boolean cardSwapQuestsEnabled;
    public static boolean cardSwapPrepActive;

    // From the skill tree state (PacketOpenSkillTree).
    public static boolean hostileMobsEnabled = true;

    // From PacketSyncGameTimer: the HUD timer and the seconds it shows.
    public static boolean timerVisible;
    public static int timerSeconds;

    // From PacketSyncPreferredTeamColor; -1 = none.
    public static int preferredTeamColorId = -1;
}
