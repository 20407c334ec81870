/*
 * Holds the skill-tree point totals and per-node purchase counts last pushed to the client. update
 * replaces every value, clamping the totals to zero or more and copying the map, so later changes
 * to the caller's map have no effect here. Getters hand out read-only results.
 */
package com.obrolio.jamiebingo.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ClientSkillTreeState {
    private static int availablePoints;
    private static int earnedOwnPoints;
    private static int earnedOpponentPoints;
    private static Map<String, Integer> purchasedNodeCounts = new LinkedHashMap<>();

    private ClientSkillTreeState() {
    }

    public static void update(int available, int own, int opponent, Map<String, Integer> purchasedCounts) {
        availablePoints = Math.max(0, available);
        earnedOwnPoints = Math.max(0, own);
        earnedOpponentPoints = Math.max(0, opponent);
        // A null map becomes empty; the LinkedHashMap copy keeps the caller's key order.
        purchasedNodeCounts = purchasedCounts == null ? new LinkedHashMap<>() : new LinkedHashMap<>(purchasedCounts);
    }

    public static int availablePoints() {
        return availablePoints;
    }

    public static int earnedOwnPoints() {
        return earnedOwnPoints;
    }

    public static int earnedOpponentPoints() {
        return earnedOpponentPoints;
    }

    public static Set<String> purchasedNodeIds() {
        // Returns a snapshot copy of the keys, so it doesn't change after a later update.
        return Collections.unmodifiableSet(new LinkedHashSet<>(purchasedNodeCounts.keySet()));
    }

    public static Map<String, Integer> purchasedNodeCounts() {
        // The view wraps the current map object; update swaps in a new map, so a view taken
        // earlier keeps showing the old counts.
        return Collections.unmodifiableMap(purchasedNodeCounts);
    }

    public static int purchaseCount(String nodeId) {
        // A null or blank id, or an unknown one, gives 0, and a negative stored count reads as 0.
        return nodeId == null || nodeId.isBlank() ? 0 : Math.max(0, purchasedNodeCounts.getOrDefault(nodeId, 0));
    }
}
