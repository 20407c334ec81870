/*
 * Holds the highlighted slot ids as an immutable set that each set call replaces whole.
 */
package com.obrolio.jamiebingo.client;

import java.util.Collection;
import java.util.Set;

/** The slots the last card sync marked as highlighted. */
public final class ClientHighlightedSlots {
    private static Set<String> highlighted = Set.of();

    private ClientHighlightedSlots() {}

    public static void set(Collection<String> slotIds) {
        // A null collection clears the highlights, and duplicate ids collapse into one.
        highlighted = slotIds == null ? Set.of() : Set.copyOf(slotIds);
    }

    public static boolean isHighlighted(String slotId) {
        return slotId != null && highlighted.contains(slotId);
    }
}
