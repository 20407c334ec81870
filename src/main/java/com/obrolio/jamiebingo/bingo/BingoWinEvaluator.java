package com.obrolio.jamiebingo.bingo;

import com.obrolio.jamiebingo.data.BingoGameData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Ends a game with a winner that the card itself did not decide. */
public final class BingoWinEvaluator {
    private BingoWinEvaluator() {}

    /** The team is the last one standing: it wins, and the game stops. */
    public static void forceEliminationWin(MinecraftServer server, UUID winningTeam) {
        if (server == null || winningTeam == null) return;
        BingoGameData data = BingoGameData.get(server);
        if (data.active) data.endWithWinner(winningTeam);
    }
}
