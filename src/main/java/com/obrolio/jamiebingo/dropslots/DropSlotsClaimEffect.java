/*
 * Holds one claim effect: a seed, team, label and color, plus the claims made and tiles removed.
 */
package com.obrolio.jamiebingo.dropslots;

import java.util.List;

public record DropSlotsClaimEffect(
        long seed,
        String team,
        String label,
        int color,
        List<DropSlotsState.Claim> claims,
        List<DropSlotsState.Tile> removals
) {
}
