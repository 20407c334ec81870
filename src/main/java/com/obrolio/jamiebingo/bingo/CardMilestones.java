/*
 * Derives bingo card progress from a grid of item ids indexed [y][x] and a set of completed ids.
 * lines lists each row, column and diagonal by inclusive endpoints, required walks one line to
 * collect its non-blank ids, and the other methods build on both. The grid is treated as square,
 * since grid.length sizes both axes.
 */
package com.obrolio.jamiebingo.bingo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Pure local card state helpers. */
public final class CardMilestones {
    private CardMilestones() {}

    public record Line(int x1, int y1, int x2, int y2) {}

    /**
     * For size 3 this gives 3 rows, 3 columns and 2 diagonals; size 1 skips diagonals.
     */
    public static List<Line> lines(int size) {
        List<Line> lines = new ArrayList<>();
        for (int i=0;i<size;i++) {
            lines.add(new Line(0,i,size-1,i));
            lines.add(new Line(i,0,i,size-1));
        }
        if (size>1) {
            lines.add(new Line(0,0,size-1,size-1));
            lines.add(new Line(size-1,0,0,size-1));
        }
        return lines;
    }

    public static Set<String> required(String[][] grid, Line line) {
        Set<String> required = new LinkedHashSet<>();
        // signum steps each axis by -1, 0 or 1, so the anti-diagonal of size 3 visits (2,0),
        // (1,1), (0,2).
        int count = Math.max(Math.abs(line.x2-line.x1), Math.abs(line.y2-line.y1));
        for (int i=0;i<=count;i++) {
            String id = grid[line.y1 + i*Integer.signum(line.y2-line.y1)][line.x1 + i*Integer.signum(line.x2-line.x1)];
            if (id != null && !id.isBlank()) required.add(id);
        }
        return required;
    }

    public static List<Line> completedLines(String[][] grid, Set<String> completed) {
        return lines(grid.length).stream().filter(line -> {
            Set<String> ids = required(grid,line);
            // A line of only blank cells never counts as complete.
            return !ids.isEmpty() && completed.containsAll(ids);
        }).toList();
    }

    /** Ids whose completion would finish a line (line mode) or the whole card (otherwise). */
    public static Set<String> oneAway(String[][] grid, Set<String> completed, boolean lineMode) {
        Set<String> result = new LinkedHashSet<>();
        if (lineMode) {
            // Once any line is complete, nothing is reported.
            if (!completedLines(grid,completed).isEmpty()) return Set.of();
            for (Line line:lines(grid.length)) {
                Set<String> missing = required(grid,line);
                missing.removeAll(completed);
                if (missing.size()==1) result.addAll(missing);
            }
        } else {
            for (String[] row:grid) for (String id:row) if (id!=null&&!id.isBlank()&&!completed.contains(id)) result.add(id);
            // An id is kept only when it is the single one left.
            if (result.size()!=1) result.clear();
        }
        return Set.copyOf(result);
    }
}
