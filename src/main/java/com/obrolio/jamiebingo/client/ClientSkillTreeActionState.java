/*
 * Tracks which skill-tree node action the client has open, with an empty id meaning none. The id's
 * prefix picks the kind: "draft_" marks a draft, while "reroll_" or "fake_reroll_" mark a reroll,
 * and only the latter a fake reroll.
 */
package com.obrolio.jamiebingo.client;

public final class ClientSkillTreeActionState {
    private static String nodeId = "";

    private ClientSkillTreeActionState() {
    }

    public static void open(String id) {
        nodeId = id == null ? "" : id;
    }

    public static void clear() {
        nodeId = "";
    }

    /**
     * A whitespace-only id also counts as inactive.
     */
    public static boolean isActive() {
        return !nodeId.isBlank();
    }

    public static String nodeId() {
        return nodeId;
    }

    public static boolean isDraftAction() {
        return nodeId.startsWith("draft_");
    }

    public static boolean isRerollAction() {
        return nodeId.startsWith("reroll_") || nodeId.startsWith("fake_reroll_");
    }

    public static boolean isFakeRerollAction() {
        return nodeId.startsWith("fake_reroll_");
    }
}
