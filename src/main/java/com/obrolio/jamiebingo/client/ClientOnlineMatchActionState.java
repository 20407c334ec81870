/*
 * Holds the latest online-match vote, forfeit and result values pushed to the client, which other
 * code reads through static getters. update replaces every field at once. reset calls update with
 * zero, false and empty values. The winner list is stored as an unmodifiable copy, so later
 * changes to the caller's list don't show here.
 */
package com.obrolio.jamiebingo.client;

import java.util.List;

public final class ClientOnlineMatchActionState {
    private static int drawVotes = 0;
    private static int delaySkipVotes = 0;
    private static int activePlayers = 0;
    private static boolean localDrawVoted = false;
    private static boolean localDelaySkipVoted = false;
    private static boolean localForfeited = false;
    private static String resultState = "";
    private static String resultMessage = "";
    /**
     * Starts empty rather than null, so readers never need a null check.
     */
    private static List<String> winnerPlayerNames = List.of();

    private ClientOnlineMatchActionState() {
    }

    public static void update(
            int nextDrawVotes,
            int nextDelaySkipVotes,
            int nextActivePlayers,
            boolean nextLocalDrawVoted,
            boolean nextLocalDelaySkipVoted,
            boolean nextLocalForfeited,
            String nextResultState,
            String nextResultMessage,
            List<String> nextWinnerPlayerNames) {
        // Negative counts become 0, so a vote display never shows less than zero.
        drawVotes = Math.max(0, nextDrawVotes);
        delaySkipVotes = Math.max(0, nextDelaySkipVotes);
        activePlayers = Math.max(0, nextActivePlayers);
        localDrawVoted = nextLocalDrawVoted;
        localDelaySkipVoted = nextLocalDelaySkipVoted;
        localForfeited = nextLocalForfeited;
        // Null strings become empty, so callers can test isEmpty without a null check.
        resultState = nextResultState == null ? "" : nextResultState;
        resultMessage = nextResultMessage == null ? "" : nextResultMessage;
        // List.copyOf throws NullPointerException if the incoming list holds a null name.
        winnerPlayerNames = nextWinnerPlayerNames == null ? List.of() : List.copyOf(nextWinnerPlayerNames);
    }

    public static int drawVotes() {
        return drawVotes;
    }

    public static int activePlayers() {
        return activePlayers;
    }

    public static int delaySkipVotes() {
        return delaySkipVotes;
    }

    public static boolean localDrawVoted() {
        return localDrawVoted;
    }

    public static boolean localDelaySkipVoted() {
        return localDelaySkipVoted;
    }

    public static boolean localForfeited() {
        return localForfeited;
    }

    public static String resultState() {
        return resultState;
    }

    public static String resultMessage() {
        return resultMessage;
    }

    public static List<String> winnerPlayerNames() {
        return winnerPlayerNames;
    }

    /**
     * Goes through update so the cleared values follow the same rules as pushed ones.
     */
    public static void reset() {
        update(0, 0, 0, false, false, false, "", "", List.of());
    }
}
