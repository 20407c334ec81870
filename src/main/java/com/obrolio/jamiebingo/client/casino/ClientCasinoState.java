package com.obrolio.jamiebingo.client.casino;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's copy of the casino / split draft / split reroll phase. While it is active, the
 * casino Bingo screen owns the screen and the online queue, lobby and reveal screens hand over to
 * it. The online split draft and split reroll managers fill it from the match's published state.
 */
public final class ClientCasinoState {
    /** A card cell with its goal. */
    public record VisualSlotPlacement(int x, int y, String id, String name, String category, String rarity, boolean isQuest) {
    }

    /** A goal not yet placed (a draft choice). */
    public record VisualSlot(String id, String name, String category, String rarity, boolean isQuest) {
    }

    private enum Phase { NONE, DRAFT, REROLL }

    private static volatile boolean active;
    private static volatile Phase phase = Phase.NONE;
    private static volatile int size = 5;
    private static volatile List<VisualSlotPlacement> placements = List.of();
    private static volatile List<VisualSlot> choices = List.of();
    private static volatile String currentTurnPlayer = "";
    private static volatile boolean yourTurn;
    private static volatile int remainingRerolls;

    private ClientCasinoState() {}

    public static boolean isActive() {
        return active;
    }

    public static boolean isDraftPhase() {
        return active && phase == Phase.DRAFT;
    }

    public static boolean isRerollPhase() {
        return active && phase == Phase.REROLL;
    }

    /** The split draft as published: the card size, the placed goals, the choices and whose turn it is. */
    public static void syncOnlineDraftState(int cardSize, List<VisualSlotPlacement> placed, List<VisualSlot> draftChoices,
            String turnPlayer, boolean localTurn) {
        publish(Phase.DRAFT, cardSize, placed, draftChoices == null ? List.of() : List.copyOf(draftChoices), turnPlayer, localTurn, 0);
    }

    /** The split reroll as published: the card, whose turn it is and the local player's rerolls left. */
    public static void syncOnlineRerollState(int cardSize, List<VisualSlotPlacement> placed, String turnPlayer,
            boolean localTurn, int rerollsLeft) {
        publish(Phase.REROLL, cardSize, placed, List.of(), turnPlayer, localTurn, Math.max(0, rerollsLeft));
    }

    private static void publish(Phase next, int cardSize, List<VisualSlotPlacement> placed, List<VisualSlot> shownChoices,
            String turnPlayer, boolean localTurn, int rerollsLeft) {
        size = Math.max(1, cardSize);
        placements = placed == null ? List.of() : List.copyOf(placed);
        choices = shownChoices;
        currentTurnPlayer = turnPlayer == null ? "" : turnPlayer;
        yourTurn = localTurn;
        remainingRerolls = rerollsLeft;
        phase = next;
        active = true;
    }

    /** A reroll of the cell has begun; the board shows the cell once onFinalRolled gives its goal. */
    public static void onSlotStart(int x, int y) {
    }

    /** The reroll of the cell landed on this goal. */
    public static void onFinalRolled(int x, int y, String id, String name, String category, String rarity, boolean isQuest) {
        VisualSlotPlacement rolled = new VisualSlotPlacement(x, y, id, name, category, rarity, isQuest);
        List<VisualSlotPlacement> next = new ArrayList<>();
        for (VisualSlotPlacement placement : placements) {
            if (placement.x() != x || placement.y() != y) next.add(placement);
        }
        next.add(rolled);
        placements = List.copyOf(next);
    }

    /** The phase is over. */
    public static void end() {
        active = false;
        phase = Phase.NONE;
        placements = List.of();
        choices = List.of();
        currentTurnPlayer = "";
        yourTurn = false;
        remainingRerolls = 0;
    }

    public static int size() {
        return size;
    }

    /** The goal at the cell, or null. */
    public static VisualSlotPlacement placementAt(int x, int y) {
        for (VisualSlotPlacement placement : placements) {
            if (placement.x() == x && placement.y() == y) return placement;
        }
        return null;
    }

    public static List<VisualSlot> choices() {
        return choices;
    }

    public static String currentTurnPlayer() {
        return currentTurnPlayer;
    }

    public static boolean isYourTurn() {
        return yourTurn;
    }

    public static int remainingRerolls() {
        return remainingRerolls;
    }
}
