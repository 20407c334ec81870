package com.obrolio.jamiebingo.bingo;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;

import net.minecraft.server.MinecraftServer;

/** HANGMAN mode: the current goal is hidden until it is revealed. */
public final class HangmanTicker {
    private HangmanTicker() {}

    /**
     * A creative tester's first click on a hidden slot reveals the current goal instead of
     * completing it. Returns true when the click was used for the reveal.
     */
    public static boolean revealSlotForCreativeTesting(MinecraftServer server, BingoGameData data, String slotId) {
        if (server == null || data == null || data.winCondition != WinCondition.HANGMAN || data.hangmanSlotRevealed) {
            return false;
        }
        data.hangmanSlotRevealed = true;
        SavedDataUtil.markDirty(data);
        BingoSlot slot = SlotResolver.resolveSlot(slotId);
        String name = slot == null || slot.getName() == null || slot.getName().isBlank() ? slotId : slot.getName();
        BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] Hangman goal revealed: " + name));
        return true;
    }
}
