/*
 * Holds the rules and live state of a Drop Slots match: per-team boards of falling tiles, the drop
 * timer, ramping speed and rarity, and tile modifiers with their delayed chained removals.
 * Columns, queued entries and modifier rolls come from seed and an index, so every board sees the
 * same drop in the same place. reset clears the match and draws a new seed, start makes an empty
 * board per team, and tick advances time and falling tiles. Timed drops come through drop or
 * scheduledDrop, and extra drops through attackNext. Once enableSharedSequence has run, each board
 * reads from one shared dropQueue at its own nextIndex.
 */
package com.obrolio.jamiebingo.dropslots;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.LongFunction;

public final class DropSlotsState {
    /**
     * speedTenths is tiles per second times ten; clampSettings keeps every field within the slider
     * ranges.
     */
    public int width = 5, height = 8, intervalSeconds = 15, speedTenths = 10, rampMode = 0, rampStrengthPercent = 10;

    public boolean modifiersEnabled;
    public int modifierChancePercent = 20;

    public enum Modifier {
        NONE("None", ""),
        LOCKED("Locked", "Completing this locks the matching slot for all opponents."),
        PLUS_ONE("+1", "Immediately drops each opponent's next slot from the shared sequence."),
        MINUS_ONE("-1", "Removes a random team slot and triggers its unclaimed modifier.");

        public final String label;
        public final String description;

        Modifier(String label, String description) {
            this.label = label;
            this.description = description;
        }
    }

    public static final class Tile {
        public String id, name, category, rarity;

        public Modifier modifier = Modifier.NONE;
        public Modifier modifier() {
            return modifier == null ? Modifier.NONE : modifier;
        }
        public boolean locked, pendingChain;
        public int chainDepth;
        public Map<String, DropQuestProgress> questProgress = new LinkedHashMap<>();
        /**
         * token is the index of the drop this tile came from; copies of one drop on different
         * boards share it, which is how locks, claims and chains find them.
         */
        public long token;
        public int column;
        /**
         * y is a fractional row that grows downward; values below 0 lie above the visible board.
         */
        public double y;

        /**
         * questProgress is not carried over, so the copy starts with its own empty map; a null
         * modifier becomes NONE.
         */
        public Tile copy() {
            Tile t = new Tile();
            t.id = id;
            t.name = name;
            t.category = category;
            t.rarity = rarity;
            t.modifier = modifier();
            t.locked = locked;
            t.pendingChain = pendingChain;
            t.chainDepth = chainDepth;
            t.token = token;
            t.column = column;
            t.y = y;
            return t;
        }
    }

    public static final class Board {
        public List<Tile> tiles = new ArrayList<>();
        public boolean out;
        public int cleared;
        public long nextIndex;
    }

    public record PendingChain(String team, long token, int depth, long due) {}

    public record ChainStep(String team, Completion completion) {}

    public List<PendingChain> pendingChains = new ArrayList<>();
    public long attackSequence;
    public static final int CHAIN_STEP_TICKS = 20;
    public boolean sharedSequence;
    /**
     * Token of dropQueue element 0, so element i holds token queueBase + i.
     */
    public long queueBase;
    public List<Tile> dropQueue = new ArrayList<>();
    /**
     * Maps a token to the team that claimed its LOCKED modifier; copies of that drop dealt later
     * arrive locked for every other team.
     */
    public Map<Long, String> lockedByTeam = new HashMap<>();
    public double dropProgress;
    public long elapsed, nextDrop, sequence, seed;
    public boolean started, finished;
    public Map<String, Board> boards = new LinkedHashMap<>();
    public Set<String> used = new HashSet<>();
    public Set<Long> claimedModifiers = new HashSet<>();
    public String viewTeam = "";

    public void clampSettings() {
        width = Math.clamp(width, 2, 12);
        height = Math.clamp(height, 3, 16);
        intervalSeconds = Math.clamp(intervalSeconds, 1, 120);
        speedTenths = Math.clamp(speedTenths, 2, 100);
        rampMode = Math.clamp(rampMode, 0, 3);
        rampStrengthPercent = Math.clamp(rampStrengthPercent, 1, 100);
        modifierChancePercent = Math.clamp(modifierChancePercent, 1, 100);
    }

    public boolean rarityRampEnabled() { return rampMode == 1 || rampMode == 3; }

    public boolean speedRampEnabled() { return rampMode == 2 || rampMode == 3; }

    /**
     * Grows linearly by one step per 1200 elapsed ticks, scaled by strength, so elapsed 2400 at 10
     * percent gives 0.2.
     */
    public double intensity() { return Math.max(0, elapsed) / 1200.0 * rampStrengthPercent / 100.0; }

    public double speedMultiplier() { return speedRampEnabled() ? 1.0 + intensity() : 1.0; }

    public double fallSpeed() { return Math.min(40.0, speedTenths / 10.0 * speedMultiplier()); }

    /**
     * Capped at intervalSeconds * 4, so one interval of intervalSeconds * 20 ticks never passes in
     * fewer than five ticks.
     */
    public double dropRateMultiplier() { return Math.min(intervalSeconds * 4.0, speedMultiplier()); }

    public double rarityShift() { return rarityRampEnabled() ? Math.min(5.0, intensity()) : 0.0; }

    /**
     * Moves rarity weight up by the shift and splits the fractional part between two tiers, with
     * index 5 absorbing overflow so the total weight is kept. With shift 1.25, base[0] gives 0.75
     * of itself to tier 1 and 0.25 to tier 2. base needs at least six entries.
     */
    public double[] rarityWeights(double[] base) {
        double shift = rarityShift();
        int whole = (int)shift;
        double fraction = shift - whole;
        double[] result = new double[6];
        for (int i = 0; i < 6; i++) {
            result[Math.min(5, i + whole)] += base[i] * (1.0 - fraction);
            result[Math.min(5, i + whole + 1)] += base[i] * fraction;
        }
        return result;
    }

    public String rampLabel() {
        return switch (rampMode) {
            case 1 -> "Rarity";
            case 2 -> "Speed";
            case 3 -> "Both";
            default -> "None";
        };
    }

    public void reset() {
        boards.clear();
        pendingChains.clear();
        used.clear();
        claimedModifiers.clear();
        dropQueue.clear();
        lockedByTeam.clear();
        sharedSequence = false;
        queueBase = 0;
        elapsed = 0;
        dropProgress = 0;
        nextDrop = 0;
        sequence = 0;
        attackSequence = 0;
        started = false;
        finished = false;
        // Settings survive a reset, but the new seed changes every column, modifier and objective
        // seed that follows.
        seed = new Random().nextLong();
    }

    public void start(Collection<String> teams) {
        clampSettings();
        boards.clear();
        for (var t : teams) boards.put(t, new Board());
        started = true;
        nextDrop = elapsed + 20;
    }

    public long objectiveSeed(boolean attack) {
        // Attack drops use negative indices, -1 for the first, so they never reuse the seed of a
        // regular index, which starts at 0 and only grows.
        return objectiveSeedFor(attack ? -(attackSequence + 1) : sequence);
    }

    public long objectiveSeedFor(long index) {
        long value = seed + index * -7046029254386353131L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    public int columnLoad(Board board, int column) {
        return board == null ? 0 : (int)board.tiles.stream().filter(t -> t.column == column).count();
    }

    public boolean lethalNextDrop(Board board) {
        // True when the column picked for this board's next drop is already full, the case in
        // which append would mark the board out.
        return started && !finished && board != null && !board.out
                && columnLoad(board, columnForNextDrop(board)) >= height;
    }

    /**
     * Each tile covers column to column+1 and y to y+1, so the point (2.5, 3.2) hits a tile in
     * column 2 whose y lies in (2.2, 3.2].
     */
    public Tile tileAt(Board board, double column, double row) {
        if (board == null || column < 0 || column >= width || row < 0 || row >= height) return null;
        for (var tile : board.tiles) {
            if (column >= tile.column && column < tile.column + 1
                    && row >= tile.y && row < tile.y + 1) return tile;
        }
        return null;
    }

    public int columnForNextDrop() { return columnFor(sequence); }
    /**
     * In shared mode each board uses its own nextIndex, because attacks can move boards to
     * different points of the sequence.
     */
    public int columnForNextDrop(Board board) { return columnFor(sharedSequence && board != null ? board.nextIndex : sequence); }
    private int columnFor(long index) {
        return new Random(seed + index * -7046029254386353131L).nextInt(width);
    }

    public void enableSharedSequence() {
        if (sharedSequence) return;
        sharedSequence = true;
        // Runs only once; every board continues from the current sequence value, which becomes the
        // first queued token.
        queueBase = sequence;
        for (Board board : boards.values()) board.nextIndex = sequence;
    }

    public boolean advanceShared(String team, LongFunction<Tile> generator) {
        enableSharedSequence();
        Board board = boards.get(team);
        // A missing or out board counts as success; false means only that the generator returned
        // no tile.
        if (board == null || board.out) return true;
        long index = board.nextIndex;
        if (!ensureShared(index, generator)) return false;
        // Works on a copy so that boards reaching this index later still get the queued entry
        // unchanged.
        Tile entry = dropQueue.get(Math.toIntExact(index - queueBase)).copy();
        if (claimedModifiers.contains(entry.token)) entry.modifier = Modifier.NONE;
        String owner = lockedByTeam.get(entry.token);
        entry.locked = owner != null && !owner.equals(team);
        append(board, entry, entry.column, entry.token);
        board.nextIndex++;
        return true;
    }

    /**
     * Builds entries in order up to index and tags each with its absolute token and the column and
     * modifier derived from it. On a null tile it returns false and keeps the entries already
     * built.
     */
    private boolean ensureShared(long index, LongFunction<Tile> generator) {
        while (index >= queueBase + dropQueue.size()) {
            long token = queueBase + dropQueue.size();
            Tile entry = generator.apply(token);
            if (entry == null) return false;
            entry = entry.copy();
            entry.token = token;
            entry.column = columnFor(token);
            entry.modifier = rollModifier(token);
            dropQueue.add(entry);
            used.add(entry.id);
        }
        return true;
    }

    public boolean scheduledDrop(LongFunction<Tile> generator) {
        enableSharedSequence();
        // Boards can run ahead after attacks, so the queue is first filled to the furthest active
        // board; boards at 7 and 9 get entries 7 to 9 before any is dealt. With no active board,
        // queueBase - 1 asks for nothing.
        long last = boards.values().stream().filter(board -> !board.out)
                .mapToLong(board -> board.nextIndex).max().orElse(queueBase - 1);
        if (!ensureShared(last, generator)) return false;
        for (String team : boards.keySet()) if (!advanceShared(team, generator)) return false;
        sequence++;
        // Uses up one interval of progress and schedules the rest: interval 15, progress 305 and
        // rate 1.2 leave 5, so the next drop is ceil(295/1.2) = 246 ticks away, and never less
        // than 1.
        dropProgress = Math.max(0, dropProgress - intervalSeconds * 20.0);
        nextDrop = elapsed + Math.max(1, (long)Math.ceil((intervalSeconds * 20.0 - dropProgress) / dropRateMultiplier()));
        return true;
    }

    public void attackNext(String sourceTeam, LongFunction<Tile> generator) {
        enableSharedSequence();
        // Uses the same queue fill as scheduledDrop but leaves out the attacking team, whose board
        // does not move; attackSequence grows only after the fill succeeds.
        long last = boards.entrySet().stream().filter(entry -> !entry.getKey().equals(sourceTeam) && !entry.getValue().out)
                .mapToLong(entry -> entry.getValue().nextIndex).max().orElse(queueBase - 1);
        if (!ensureShared(last, generator)) return;
        attackSequence++;
        for (String team : boards.keySet()) {
            if (!team.equals(sourceTeam)) advanceShared(team, generator);
        }
    }

    public Modifier rollModifier(long token) {
        if (!modifiersEnabled) return Modifier.NONE;
        // Seeded by token, so every board's copy of a drop rolls the same modifier.
        Random random = new Random(seed ^ (token * -3372029247567499371L) ^ 0x627AD4B3);
        // Skips enum index 0, so a roll can only give LOCKED, PLUS_ONE or MINUS_ONE, and the enum
        // order matters.
        return random.nextInt(100) < modifierChancePercent ? Modifier.values()[1 + random.nextInt(3)] : Modifier.NONE;
    }

    private void append(Board b, Tile source, int c, long token) {
        if (b.out) return;
        // A column that already holds height tiles takes no more, so the board is out and the tile
        // is discarded.
        if (b.tiles.stream().filter(t -> t.column == c).count() >= height) {
            b.out = true;
            return;
        }
        Tile t = source.copy();
        t.column = c;
        t.token = token;
        // Spawns above the board and above any tile still waiting there: with tiles at 6 and 7 the
        // minimum is 5, so y is -1, and a tile at -1 would put it at -2.
        t.y = Math.min(-1, b.tiles.stream().filter(x -> x.column == c)
                .mapToDouble(x -> x.y - 1).min().orElse(-1));
        b.tiles.add(t);
    }

    public void drop(Tile tile, int c) {
        tile = tile.copy();
        tile.modifier = rollModifier(sequence);
        for (var b : boards.values()) append(b, tile, c, sequence);
        used.add(tile.id);
        sequence++;
        dropProgress = Math.max(0, dropProgress - intervalSeconds * 20.0);
        nextDrop = elapsed + Math.max(1, (long)Math.ceil((intervalSeconds * 20.0 - dropProgress) / dropRateMultiplier()));
    }

    public void tick() {
        if (finished) return;
        elapsed++;
        if (sequence > 0) {
            // Progress only accrues after the first drop; the epsilon keeps rounding error from
            // adding an extra tick.
            dropProgress += dropRateMultiplier();
            nextDrop = elapsed + Math.max(0, (long)Math.ceil(
                    (intervalSeconds * 20.0 - dropProgress - 1e-9) / dropRateMultiplier()));
        }
        for (var b : boards.values()) if (!b.out) advance(b, width, height, fallSpeed() / 20.0);
    }

    /**
     * Columns settle from the bottom up: the lowest tile falls by distance but not past the last
     * row, and each tile above stops one row over the one below. With 8 rows, tiles at 6.9 and 5.8
     * moving 0.5 end at 7 and 6.
     */
    public static void advance(Board b, int cols, int rows, double distance) {
        for (int c = 0; c < cols; c++) {
            int col = c;
            double support = rows - 1;
            for (var t : b.tiles.stream().filter(t -> t.column == col)
                    .sorted(Comparator.comparingDouble((Tile t) -> t.y).reversed()).toList()) {
                t.y = Math.min(support, t.y + distance);
                support = t.y - 1;
            }
        }
    }

    public void attackDrop(String sourceTeam, Tile source) {
        // The generator ignores its token, so every entry this call adds to the queue is a copy of
        // source.
        attackNext(sourceTeam, ignored -> source);
    }

    public record Claim(Tile tile, int depth) {}

    public record Completion(Tile tile, int lockedOpponents, Tile removedBonus,
                             List<Claim> claims, List<Tile> removals) {}

    public Completion completeWithEffects(String team, String id) {
        Board board = boards.get(team);
        if (board == null || board.out || finished) return null;
        // Only a visible tile (y at least 0) that is not locked and not waiting on a chain can be
        // completed; the first one with the id wins.
        Tile tile = board.tiles.stream()
                .filter(candidate -> candidate.id.equals(id) && candidate.y >= 0
                        && !candidate.locked && !candidate.pendingChain)
                .findFirst().orElse(null);
        if (tile == null) return null;
        board.cleared++;
        return resolveTile(team, tile, 0);
    }

    private Completion resolveTile(String team, Tile tile, int depth) {
                Board board = boards.get(team);
                board.tiles.remove(tile);
                tile.pendingChain = false;
                List<Claim> claims = new ArrayList<>();
                int lockedCount = 0;

                // add fails for a token already claimed, so each drop's modifier fires once per
                // match, and the other boards' copies then lose it. The resolved tile was removed
                // first, so it keeps its own modifier for the checks below.
                if (tile.modifier() != Modifier.NONE && claimedModifiers.add(tile.token)) {
                    claims.add(new Claim(tile.copy(), depth));
                    for (Board b : boards.values()) {
                        for (Tile t : b.tiles) {
                            if (t.token == tile.token && t.id.equals(tile.id)) {
                                t.modifier = Modifier.NONE;
                            }
                        }
                    }

                    if (tile.modifier() == Modifier.LOCKED) {
                        lockedByTeam.put(tile.token, team);
                        for (var entry : boards.entrySet()) {
                            if (entry.getKey().equals(team) || entry.getValue().out) continue;
                            for (Tile t : entry.getValue().tiles) {
                                if (t.token == tile.token && t.id.equals(tile.id) && !t.locked) { t.locked = true; lockedCount++; }
                            }
                        }
                    }

                    if (tile.modifier() == Modifier.MINUS_ONE) {
                        // Prefers visible tiles and falls back to any tile that is not already
                        // chained; the pick is seeded by seed, token and team.
                        List<Tile> candidates = board.tiles.stream().filter(t -> !t.pendingChain && t.y >= 0).toList();
                        if (candidates.isEmpty()) candidates = board.tiles.stream().filter(t -> !t.pendingChain).toList();
                        if (!candidates.isEmpty()) {
                            int index = new Random(seed ^ tile.token * 7146057691288625177L ^ team.hashCode())
                                    .nextInt(candidates.size());
                            Tile target = candidates.get(index);
                            target.pendingChain = true;
                            target.chainDepth = depth + 1;
                            // A team's chains are spaced at least CHAIN_STEP_TICKS apart, plus the
                            // time the target needs to fall to row 0: elapsed 100, no earlier
                            // chain, target y -1.5 and fall speed 1.0 give 120 + 30 = 150.
                            long due = Math.max(elapsed, pendingChains.stream().filter(c -> c.team().equals(team))
                                    .mapToLong(PendingChain::due).max().orElse(elapsed)) + CHAIN_STEP_TICKS;
                            due += (long) Math.ceil(Math.max(0, -target.y) / Math.max(0.1, fallSpeed()) * 20.0);
                            pendingChains.add(new PendingChain(team, target.token, depth + 1, due));
                        }
                    }
                }

                return new Completion(tile, lockedCount, depth > 0 ? tile : null,
                        List.copyOf(claims), List.of(tile.copy()));
            }

    public List<ChainStep> advanceChains() {
                if (finished) { cancelChains(); return List.of(); }
                List<ChainStep> result = new ArrayList<>();
                // A chain also counts as due when its board is missing or out, so that it gets
                // discarded.
                List<PendingChain> due = pendingChains.stream()
                        .filter(c -> c.due() <= elapsed || boards.get(c.team()) == null || boards.get(c.team()).out).toList();
                // Iterates a snapshot, so chains that resolveTile adds now wait for a later call.
                for (PendingChain link : due) {
                    pendingChains.remove(link);
                    Board board = boards.get(link.team());
                    if (board == null) continue;
                    Tile tile = board.tiles.stream().filter(t -> t.token == link.token()).findFirst().orElse(null);
                    if (tile == null) continue;
                    // An out board gets no effects; its tile only loses the pending flag.
                    if (board.out) { tile.pendingChain = false; continue; }
                    result.add(new ChainStep(link.team(), resolveTile(link.team(), tile, link.depth())));
                }
                return result;
            }

    public boolean complete(String team, String id) {
        return completeWithEffects(team, id) != null;
    }

    private void cancelChains() {
                for (Board board : boards.values()) for (Tile tile : board.tiles) tile.pendingChain = false;
                pendingChains.clear();
            }
}
