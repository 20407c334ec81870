/*
 * Describes one skill-tree node with its layout position and purchase limits, and decides
 * visibility and purchasability from which parent ids appear in the caller's purchased set or
 * purchase-count map.
 */
package com.obrolio.jamiebingo.skill;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public record SkillTreeNodeDef(
        String id,
        String title,
        String description,
        String iconItemId,
        int cost,
        float x,
        float y,
        boolean revealWhenAllParents,
        boolean repeatable,
        int maxPurchases,
        List<String> parentIds
) {

    public boolean isVisible(Set<String> purchased) {
        // A root node with no parents is always shown, even when nothing is purchased.
        if (parentIds == null || parentIds.isEmpty()) return true;
        if (purchased == null || purchased.isEmpty()) return false;

        // With revealWhenAllParents every parent must be bought to reveal the node; otherwise any
        // single bought parent reveals it.
        if (revealWhenAllParents) {
            return purchased.containsAll(parentIds);
        }

        for (String p : parentIds) {
            if (purchased.contains(p)) return true;
        }
        return false;
    }

    public boolean canPurchase(Set<String> purchased) {
        // Each purchased id becomes a count of 1, so from this overload a bought repeatable node
        // always looks bought once.
        Map<String, Integer> counts = purchased == null
                ? Map.of()
                : purchased.stream().collect(Collectors.toMap(s -> s, s -> 1, Integer::max));
        return canPurchase(counts);
    }

    public boolean canPurchase(Map<String, Integer> purchasedCounts) {
        int currentCount = purchasedCounts == null ? 0 : Math.max(0, purchasedCounts.getOrDefault(id, 0));
        if (!repeatable && currentCount > 0) return false;
        // A maxPurchases of zero or less means no cap; with a cap of 3, a count of 3 is rejected.
        if (repeatable && maxPurchases > 0 && currentCount >= maxPurchases) return false;
        if (parentIds == null || parentIds.isEmpty()) return true;
        if (purchasedCounts == null || purchasedCounts.isEmpty()) return false;
        // Buying requires every parent to have a count of at least 1, whatever
        // revealWhenAllParents says.
        for (String p : parentIds) {
            if (purchasedCounts.getOrDefault(p, 0) <= 0) return false;
        }
        return true;
    }

    public int purchaseCount(Map<String, Integer> purchasedCounts) {
        return purchasedCounts == null ? 0 : Math.max(0, purchasedCounts.getOrDefault(id, 0));
    }
}
