/*
 * Decides which bingo quests and items are banned by default for the current or previewed settings
 * and the online population, and records why. compute loads quests, measures the population and
 * folds the settings into a Settings record. It then runs every quest through collectQuestReasons
 * and adds starter-kit items, collecting reasons in MutableBan entries keyed by id. Finally it
 * freezes them into sorted, immutable BanInfo records. The other public helpers describe any id,
 * append a reason, list rarity overrides that differ from the default, and list starter kit items
 * using the same kit rules. Nothing is cached; each call recomputes from the game data.
 */
package com.obrolio.jamiebingo.ban;

import com.obrolio.jamiebingo.ItemDefinition;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.ItemDatabase;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.menu.ControllerSettingsSnapshot;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.quest.QuestRequirements;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DefaultContentBanManager {
    private DefaultContentBanManager() {
    }

    /**
     * The canonical constructor normalizes every instance. A null id becomes "", a blank name
     * falls back to the id, and a blank category or rarity becomes "unknown". Reasons are copied
     * into an immutable list.
     */
    public record BanInfo(String id, String name, boolean quest, String category, String rarity, List<String> reasons) {
        public BanInfo {
            id = id == null ? "" : id;
            name = name == null || name.isBlank() ? id : name;
            category = category == null || category.isBlank() ? "unknown" : category;
            rarity = rarity == null || rarity.isBlank() ? "unknown" : rarity;
            reasons = reasons == null ? List.of() : List.copyOf(reasons);
        }

        /**
         * Reasons joined with " | ", e.g. ["A", "B"] gives "A | B"; no reasons give "".
         */
        public String reasonText() {
            return String.join(" | ", reasons);
        }
    }

    /**
     * smallestTeam counts players on the smallest active team, with an unassigned player counting
     * as a team of one.
     */
    public record Population(int players, int teams, int smallestTeam) {
    }

    /**
     * A rarity override as clients see it, with both the database rarity and the overridden one,
     * normalized like BanInfo.
     */
    public record RarityChangeInfo(String id,
                                   String name,
                                   boolean quest,
                                   String category,
                                   String defaultRarity,
                                   String changedRarity) {
        public RarityChangeInfo {
            id = id == null ? "" : id;
            name = name == null || name.isBlank() ? id : name;
            category = category == null || category.isBlank() ? "unknown" : category;
            defaultRarity = defaultRarity == null || defaultRarity.isBlank() ? "unknown" : defaultRarity;
            changedRarity = changedRarity == null || changedRarity.isBlank() ? "unknown" : changedRarity;
        }
    }

    /**
     * Without a preview, the settings are read straight from the game data.
     */
    public static Map<String, BanInfo> compute(MinecraftServer server, BingoGameData data) {
        return compute(server, data, null);
    }

    public static Map<String, BanInfo> compute(MinecraftServer server, BingoGameData data, ControllerSettingsSnapshot preview) {
        if (data == null) return Map.of();
        // Loaded on every call before the quest list is read.
        QuestDatabase.load();
        Population population = population(server);
        Settings settings = Settings.of(data, preview);
        Map<String, MutableBan> bans = new LinkedHashMap<>();

        for (QuestDefinition quest : QuestDatabase.getQuests()) {
            // Quests without an id are skipped because the id keys the ban map.
            if (quest == null || quest.id == null || quest.id.isBlank()) continue;
            collectQuestReasons(quest, settings, population, bans);
        }

        // Starter kit items are added after all quests, keyed by item id, so they can never merge
        // with a quest entry.
        collectStarterKitBans(settings, bans);

        Map<String, BanInfo> result = new LinkedHashMap<>();
        bans.values().stream()
                .sorted((a, b) -> {
                    // Quests have !quest == false, which sorts before true, so all quests come
                    // first, then items, each group by name ignoring case. A quest named "Zeta"
                    // still precedes an item named "Apple".
                    int type = Boolean.compare(!a.quest, !b.quest);
                    if (type != 0) return type;
                    return a.name.compareToIgnoreCase(b.name);
                })
                .forEach(ban -> result.put(ban.id, ban.freeze()));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Uses the live settings (no preview) and then drops every id the players explicitly unbanned.
     */
    public static Set<String> effectiveDefaultBanIds(MinecraftServer server, BingoGameData data) {
        if (data == null) return Set.of();
        Set<String> ids = new LinkedHashSet<>(compute(server, data).keySet());
        ids.removeAll(data.getDefaultBanUnbannedSlotIds());
        return ids;
    }

    public static boolean isEffectivelyDefaultBanned(MinecraftServer server, BingoGameData data, String id) {
        if (data == null || id == null || id.isBlank()) return false;
        // The unban override is checked first, since compute rebuilds the whole ban map on each
        // call.
        if (data.isDefaultBanUnbanned(id)) return false;
        return compute(server, data).containsKey(id);
    }

    /**
     * Looks the trimmed id up in the quest database, then the raw item database. If both miss, it
     * builds a name from the id and marks it a quest when the id starts with "quest.".
     */
    public static BanInfo describe(String id, List<String> reasons) {
        String cleanId = id == null ? "" : id.trim();
        QuestDatabase.load();
        ItemDatabase.load();
        QuestDefinition quest = QuestDatabase.getQuestById(cleanId);
        if (quest != null) {
            return new BanInfo(cleanId, quest.name, true, quest.category, quest.rarity, reasons);
        }
        ItemDefinition item = ItemDatabase.getRawById(cleanId);
        if (item != null) {
            return new BanInfo(cleanId, item.name(), false, item.category(), item.rarity(), reasons);
        }
        // e.g. an unknown "quest.build_a_tower" gives name "Build A Tower", quest true, category
        // and rarity "unknown".
        return new BanInfo(cleanId, fallbackName(cleanId), cleanId.startsWith("quest."), "unknown", "unknown", reasons);
    }

    public static BanInfo withReason(BanInfo info, String reason) {
        if (info == null) return null;
        // A LinkedHashSet keeps the existing order and drops a duplicate reason, so repeating a
        // call adds nothing.
        LinkedHashSet<String> reasons = new LinkedHashSet<>(info.reasons());
        if (reason != null && !reason.isBlank()) reasons.add(reason);
        return new BanInfo(info.id(), info.name(), info.quest(), info.category(), info.rarity(), new ArrayList<>(reasons));
    }

    public static List<RarityChangeInfo> rarityChanges(BingoGameData data) {
        if (data == null) return List.of();
        List<RarityChangeInfo> result = new ArrayList<>();
        // Each override is compared lower-cased with the database rarity. An override "RARE" on an
        // entry whose default is "rare" is skipped, as is a blank override.
        for (Map.Entry<String, String> entry : data.getRarityOverrides().entrySet()) {
            BanInfo base = describe(entry.getKey(), List.of());
            String changed = lower(entry.getValue());
            if (changed.isBlank() || changed.equals(lower(base.rarity()))) continue;
            result.add(new RarityChangeInfo(base.id(), base.name(), base.quest(), base.category(), base.rarity(), changed));
        }
        // Same ordering as compute: quests before items, then by name ignoring case.
        result.sort((a, b) -> {
            int type = Boolean.compare(!a.quest(), !b.quest());
            return type != 0 ? type : a.name().compareToIgnoreCase(b.name());
        });
        return List.copyOf(result);
    }

    /**
     * Counts non-spectator online players and groups them by team; with no server everything is
     * zero.
     */
    public static Population population(MinecraftServer server) {
        if (server == null) return new Population(0, 0, 0);
        Collection<ServerPlayer> online = ServerPlayerListUtil.getPlayers(server);
        TeamData teams = TeamData.get(server);
        Map<UUID, Integer> sizes = new LinkedHashMap<>();
        int unassigned = 0;

        for (ServerPlayer player : online) {
            // Spectators and null entries count neither as players nor as teams.
            if (player == null || player.isSpectator()) continue;
            UUID teamId = teams.getTeamForPlayer(EntityUtil.getUUID(player));
            if (teamId == null) {
                unassigned++;
            } else {
                sizes.merge(teamId, 1, Integer::sum);
            }
        }

        // Players without a team each count as their own single-member team.
        int players = sizes.values().stream().mapToInt(Integer::intValue).sum() + unassigned;
        int teamCount = sizes.size() + unassigned;
        // Zero players give 0; otherwise it is the smallest team size. Example: teams of 3 and 2
        // plus one unassigned player give players 6, teams 3, smallest 1, because any unassigned
        // player forces 1 below.
        int smallest = players == 0 ? 0 : (sizes.isEmpty() ? 1 : sizes.values().stream().mapToInt(Integer::intValue).min().orElse(1));
        if (unassigned > 0) smallest = 1;
        return new Population(players, teamCount, smallest);
    }

    private static void collectQuestReasons(QuestDefinition q, Settings s, Population pop, Map<String, MutableBan> bans) {
        // Id and category are lower-cased for exact matches, and text joins id, name, description,
        // extra and category so that keyword tests search all of them at once.
        String id = lower(q.id);
        String category = lower(q.category);
        String text = lower(q.id + " " + q.name + " " + q.description + " " + q.extra + " " + q.category);

        // Unassigned players count as teams, so two teamless players are enough; one player alone,
        // or everyone on one team, bans the quest.
        if ("compete".equals(category) && (pop.players < 2 || pop.teams < 2)) {
            add(bans, q, "Competitive quests need at least two online players on different teams.");
        }

        // One unassigned player makes smallestTeam 1, which bans every team quest.
        if (("team".equals(category) || "teams".equals(category)) && pop.smallestTeam < 2) {
            add(bans, q, "Team quests need at least two online players on every active team.");
        }

        // Reasons accumulate rather than replace, so a compete quest in Card Swap can carry a
        // population reason and this mode reason together.
        if ((s.win == WinCondition.CARD_SWAP || s.win == WinCondition.UNIQUE) && "compete".equals(category)) {
            add(bans, q, s.win == WinCondition.CARD_SWAP
                    ? "Compete-category quests are excluded from Card Swap."
                    : "Compete-category quests are excluded from Unique mode.");
        }

        if (s.win == WinCondition.BLIND && "compete".equals(category)) {
            add(bans, q, "Compete-category quests are incompatible with Blind mode.");
        }

        // Any occurrence of "opponent" in the joined text counts, whether it comes from the id,
        // name, description, extra or category.
        boolean opponent = text.contains("opponent");
        if (opponent && s.win != WinCondition.LOCKOUT && s.win != WinCondition.RARITY) {
            add(bans, q, "Opponent-tracking quests require Lockout or Rarity mode.");
        }

        if (opponent && s.rtp) {
            add(bans, q, "Opponent-tracking quests are disabled while RTP is enabled.");
        }

        if (!s.hunger && isHungerQuest(q, id, category, text)) {
            add(bans, q, "This quest needs hunger to be enabled.");
        }

        if (!s.pvp && isPvpQuest(text)) {
            add(bans, q, "This quest needs PvP to be enabled.");
        }

        if (!s.hostileMobs && isHostileMobQuest(id, text)) {
            add(bans, q, "This quest needs hostile mobs to be enabled.");
        }

        if (s.hardcore && isDeathQuest(q, id, category, text)) {
            add(bans, q, "Death quests are excluded in Hardcore because death eliminates the player.");
        }

        // Settings.of leaves this 0 unless the data uses separate dimensions. Mode 2 also bans the
        // listed team quests on top of the opponent quests.
        if (s.separateDimensionsMode != 0) {
            if (id.equals("quest.hit_an_opponent_with_a_snowball") || id.equals("quest.kill_an_opponent")
                    || id.equals("quest.opponent_is_hit_by_a_windcharge")) {
                add(bans, q, "This quest requires opponents to share the same physical world.");
            }
            if (s.separateDimensionsMode == 2 && (
                    id.equals("quest.whole_team_stands_on_the_same_happy_ghast")
                            || id.equals("quest.have_a_tamed_wolf_kill_another_players_tamed_wolf")
                            || id.equals("quest.each_team_member_looks_at_a_different_member_of_their_team")
                            || id.equals("quest.give_a_red_tulip_to_a_teamate"))) {
                add(bans, q, "This quest requires team members to share the same physical world.");
            }
        }

        // A quest's explicit requirements are checked on top of the keyword rules. A zero min or
        // max means no limit, so only positive bounds are tested.
        QuestRequirements req = q.requirements;
        if (req != null) {
            if (req.requireHostileMobs && !s.hostileMobs) add(bans, q, "Its quest requirement needs hostile mobs enabled.");
            if (req.requireHunger && !s.hunger) add(bans, q, "Its quest requirement needs hunger enabled.");
            if (req.requireEffectsDisabled && s.effectsInterval > 0) add(bans, q, "Its quest requirement needs random effects disabled.");
            if (req.requireRtpDisabled && s.rtp) add(bans, q, "Its quest requirement needs RTP disabled.");
            if (req.requirePvpEnabled && !s.pvp) add(bans, q, "Its quest requirement needs PvP enabled.");
            if (req.requireDaylightNotDayOnly && s.daylightMode == 1) add(bans, q, "Its quest requirement needs a time setting other than permanent day.");
            // e.g. minTeams 2 with only one active team adds "It needs at least 2 active teams."
            if (req.minTeams > 0 && pop.teams < req.minTeams) add(bans, q, "It needs at least " + req.minTeams + " active teams.");
            if (req.maxTeams > 0 && pop.teams > req.maxTeams) add(bans, q, "It supports at most " + req.maxTeams + " active teams.");
            if (req.minPlayers > 0 && pop.players < req.minPlayers) add(bans, q, "It needs at least " + req.minPlayers + " online players.");
            if (req.maxPlayers > 0 && pop.players > req.maxPlayers) add(bans, q, "It supports at most " + req.maxPlayers + " online players.");
        }
    }

    /** The item ids of the starter kit of the mode (0..3): those its bans name, which the kit supplies. */
    public static List<String> starterKitItemIds(int mode, boolean hunger) {
        // A throwaway map: only the keys are kept, in the kit's insertion order.
        Map<String, MutableBan> bans = new LinkedHashMap<>();
        // collectStarterKitBans reads only starterKitMode and hunger, so the other fields are
        // filler and win may be null.
        collectStarterKitBans(new Settings(null, true, hunger, false, true, false, 0, 0, mode, 0), bans);
        return new ArrayList<>(bans.keySet());
    }

    private static void collectStarterKitBans(Settings settings, Map<String, MutableBan> bans) {
        // The mode is clamped to 0..3: 5 acts as 3, and 0 or below returns without adding
        // anything.
        int mode = Math.max(0, Math.min(3, settings.starterKitMode));
        if (mode <= 0) return;
        addItem(bans, "minecraft:stone_axe", "Stone Axe", "tool", "common", "Already supplied by the selected starter kit.");
        addItem(bans, "minecraft:stone_pickaxe", "Stone Pickaxe", "tool", "common", "Already supplied by the selected starter kit.");
        // Tiers are cumulative. Mode 1 gives 2 items; mode 2 adds shovel and boots, plus bread
        // only with hunger on; mode 3 adds 3 iron tools, so mode 3 with hunger gives 8.
        if (mode >= 2) {
            addItem(bans, "minecraft:stone_shovel", "Stone Shovel", "tool", "common", "Already supplied by the selected starter kit.");
            addItem(bans, "minecraft:leather_boots", "Leather Boots", "leather", "common", "Already supplied by the selected starter kit.");
            if (settings.hunger) addItem(bans, "minecraft:bread", "Bread", "food", "common", "Already supplied by the selected starter kit.");
        }
        if (mode >= 3) {
            addItem(bans, "minecraft:iron_pickaxe", "Iron Pickaxe", "tool", "uncommon", "Already supplied by the selected starter kit.");
            addItem(bans, "minecraft:iron_axe", "Iron Axe", "tool", "uncommon", "Already supplied by the selected starter kit.");
            addItem(bans, "minecraft:iron_shovel", "Iron Shovel", "tool", "uncommon", "Already supplied by the selected starter kit.");
        }
    }

    private static boolean isHungerQuest(QuestDefinition q, String id, String category, String text) {
        // Runs of non-alphanumeric characters become single spaces and the result is space-padded,
        // so " eat " matches whole words only. "quest.eat_cake" becomes " quest eat cake " and
        // matches, while "great" does not.
        String categoryWords = " " + category.replaceAll("[^a-z0-9]+", " ").trim() + " ";
        String questWords = " " + text.replaceAll("[^a-z0-9]+", " ").trim() + " ";
        return id.startsWith("quest.eat_")
                || id.contains("hunger")
                || categoryWords.contains(" hunger ")
                || categoryWords.contains(" eat ")
                || categoryWords.contains(" food ")
                || questWords.contains(" hunger ")
                || questWords.contains(" eat ")
                || questWords.contains(" eating ");
    }

    /**
     * Plain substring tests on the lower-cased joined text.
     */
    private static boolean isPvpQuest(String text) {
        return text.contains("kill another player")
                || text.contains("kill a player")
                || text.contains("player kill")
                || text.contains("an opponent dies");
    }

    /**
     * Exact ids, then substring tests on the joined text. A substring also matches inside longer
     * words that contain it.
     */
    private static boolean isHostileMobQuest(String id, String text) {
        return id.equals("quest.kill_a_pillager_with_a_crossbow")
                || id.equals("quest.breed_hoglin")
                || id.equals("quest.kill_all_raid_mobs")
                || id.equals("quest.die_to_warden")
                || id.equals("quest.start_a_raid")
                || id.equals("quest.open_ominous_vault")
                || id.equals("quest.open_trial_vault")
                || text.contains("hostile mobs are enabled")
                || text.contains("pillager")
                || text.contains("raid")
                || text.contains("warden")
                || text.contains("hoglin")
                || text.contains("vault")
                || text.contains("ominous");
    }

    /**
     * The text tests need the surrounding spaces inside the raw joined text, so a word directly
     * next to punctuation or at either end of the text is not matched by the space-bounded
     * phrases.
     */
    private static boolean isDeathQuest(QuestDefinition q, String id, String category, String text) {
        return "death".equals(category)
                || "die".equals(category)
                || id.startsWith("quest.die_")
                || text.contains(" death ")
                || text.contains(" die ")
                || text.contains(" die by")
                || text.contains(" died ")
                || text.contains("killed by")
                || text.contains("get killed")
                || text.contains("be killed")
                || text.contains("slain by");
    }

    /**
     * The first reason creates the entry from the quest's own fields; later reasons are appended,
     * and the set drops repeats.
     */
    private static void add(Map<String, MutableBan> bans, QuestDefinition q, String reason) {
        MutableBan ban = bans.computeIfAbsent(q.id, ignored -> new MutableBan(q.id, q.name, true, q.category, q.rarity));
        ban.reasons.add(reason);
    }

    /**
     * Items are keyed by their namespaced id, so a kit item added twice keeps one entry.
     */
    private static void addItem(Map<String, MutableBan> bans, String id, String name, String category, String rarity, String reason) {
        MutableBan ban = bans.computeIfAbsent(id, ignored -> new MutableBan(id, name, false, category, rarity));
        ban.reasons.add(reason);
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Strips any namespace before a colon and a "quest." prefix, then splits on underscores and
     * dots and capitalizes each word. For example "minecraft:stone_axe" gives "Stone Axe". If no
     * word is left, the id itself is returned.
     */
    private static String fallbackName(String id) {
        if (id == null || id.isBlank()) return "Unknown";
        String path = id;
        int colon = path.indexOf(':');
        if (colon >= 0 && colon + 1 < path.length()) path = path.substring(colon + 1);
        if (path.startsWith("quest.")) path = path.substring("quest.".length());
        StringBuilder out = new StringBuilder();
        for (String word : path.replace('_', ' ').replace('.', ' ').trim().split("\\s+")) {
            if (word.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.length() == 0 ? id : out.toString();
    }

    /**
     * Collects reasons for one id while compute runs; freeze turns it into an immutable BanInfo in
     * insertion order.
     */
    private static final class MutableBan {
        private final String id;
        private final String name;
        private final boolean quest;
        private final String category;
        private final String rarity;
        private final Set<String> reasons = new LinkedHashSet<>();

        private MutableBan(String id, String name, boolean quest, String category, String rarity) {
            this.id = id;
            // Named as BanInfo names it, so the sort reads the name that clients are sent.
            this.name = name == null || name.isBlank() ? id : name;
            this.quest = quest;
            this.category = category;
            this.rarity = rarity;
        }

        private BanInfo freeze() {
            return new BanInfo(id, name, quest, category, rarity, new ArrayList<>(reasons));
        }
    }

    /**
     * Only the settings the ban rules read, taken either from the live game data or from a pregame
     * preview.
     */
    private record Settings(WinCondition win,
                            boolean hostileMobs,
                            boolean hunger,
                            boolean rtp,
                            boolean pvp,
                            boolean hardcore,
                            int daylightMode,
                            int effectsInterval,
                            int starterKitMode,
                            int separateDimensionsMode) {
        private static Settings of(BingoGameData d, ControllerSettingsSnapshot preview) {
            // Live data: separate dimensions count only while the data says they are in use.
            if (preview == null) {
                return new Settings(
                        d.winCondition,
                        d.hostileMobsEnabled,
                        d.hungerEnabled,
                        d.rtpEnabled,
                        d.pvpEnabled,
                        d.hardcoreEnabled,
                        d.daylightMode,
                        d.randomEffectsIntervalSeconds,
                        d.starterKitMode,
                        d.usesSeparateDimensions() ? d.worldSeparateDimensionsMode : 0
                );
            }

            // A randomized setting never causes a ban. Hostile mobs, hunger and PvP count as on
            // when random, so quests needing them stay allowed. RTP and hardcore count as off when
            // random, so quests they would block also stay allowed.
            boolean hostile = preview.randomHostileMobs() || preview.hostileMobsEnabled();
            boolean hunger = preview.randomHunger() || preview.hungerEnabled();
            boolean rtp = !preview.randomRtp() && preview.rtpEnabled();
            boolean pvp = preview.randomPvp() || preview.pvpEnabled();
            boolean hardcore = !preview.randomHardcore() && preview.hardcoreEnabled();
            return new Settings(
                    preview.win(),
                    hostile,
                    hunger,
                    rtp,
                    pvp,
                    hardcore,
                    preview.daylightMode(),
                    preview.effectsInterval(),
                    preview.starterKitMode(),
                    d.usesSeparateDimensions() ? d.worldSeparateDimensionsMode : 0
            );
        }
    }
}
