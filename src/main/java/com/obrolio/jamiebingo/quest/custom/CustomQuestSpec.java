/*
 * Defines a custom quest as an immutable record whose compact constructor normalises every field,
 * so later code can rely on non-null values, clamped amounts and an id under the "quest.custom."
 * prefix. Nested enums name the actions, target groups, icon types and positions, and the nested
 * records normalise their own fields in the same way. Quests given no code words take their amount
 * from a title such as "Kill 12 zombies". The shorter constructors and blank() all delegate to the
 * canonical constructor, so the same rules hold for every instance.
 */
package com.obrolio.jamiebingo.quest.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serialisable definition of a custom quest. */
public record CustomQuestSpec(
        String id,
        String title,
        String description,
        String rarity,
        String category,
        Action action,
        String target,
        int amount,
        TargetGroup targetGroup,
        boolean unique,
        Boolean enabled,
        List<CodeWord> codeWords,
        List<IconLayer> iconLayers,
        Boolean cycleTexture,
        List<List<IconLayer>> iconPages
) {
    /**
     * The registry's generated description shows each label, and legacy amount inference looks for
     * the label, lower-cased, as the title prefix.
     */
    public enum Action {
        OBTAIN("Obtain"), CRAFT("Craft"), SMELT("Smelt"), KILL("Kill"), BREED("Breed"), TAME("Tame"),
        TRADE_WITH("Trade With"), EAT("Eat"), BREAK("Break"), PLACE("Place"), GAIN_EFFECT("Gain Effect"),
        VISIT_BIOME("Visit Biome"), VISIT_DIMENSION("Visit Dimension"), DIE_TO("Die To"), JUMP("Jump"),
        CROUCH("Crouch"), SPRINT("Sprint"), SWIM("Swim"), WALK("Walk"), BOAT("Boat"), FLY("Fly"), CLIMB("Climb"),
        BUILTIN_TEMPLATE("Built-in Quest Snippet");
        public final String label;
        Action(String label) { this.label = label; }
    }

    public enum TargetGroup {
        SPECIFIC, ANYTHING, ITEMS, BLOCKS, FOODS, TOOLS, WEAPONS, ARMOUR, POTIONS, PROJECTILES, ORES,
        LOGS, LEAVES, SAPLINGS, FLOWERS, CROPS, MOBS, HOSTILE_MOBS, PASSIVE_MOBS, ANIMALS, AQUATIC_MOBS,
        BOSSES, PLAYERS, UNDEAD_MOBS, NETHER_MOBS, FLYING_MOBS, RAIDERS, VILLAGERS, TAMEABLE_MOBS,
        BIOMES, EFFECTS, DIMENSIONS
    }

    public enum IconType { ITEM, ENTITY, EFFECT, TEXTURE, TEXT, QUEST }

    /** Where a layer sits on one quest texture page. */
    public enum IconPosition { CENTRE, TOP_LEFT, TOP_RIGHT, TOP_RIGHT_EXTRA, BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT_EXTRA }

    public record IconLayer(IconType type, String value, IconPosition position) {
        public IconLayer {
            // A null type becomes ITEM, a null value becomes an empty string, and a null position
            // becomes CENTRE.
            type = type == null ? IconType.ITEM : type;
            value = value == null ? "" : value.trim();
            // TOP_LEFT_EXTRA is stored as TOP_RIGHT_EXTRA
            position = position == null ? IconPosition.CENTRE : (position == IconPosition.TOP_LEFT_EXTRA ? IconPosition.TOP_RIGHT_EXTRA : position);
        }
    }

    public record CodeWord(String kind, String value, String label) {
        public CodeWord {
            // The kind falls back to "TARGET" when blank and is upper-cased. The label falls back
            // to the value, which has already been changed from null to an empty string.
            kind = clean(kind, "TARGET").toUpperCase(Locale.ROOT);
            value = value == null ? "" : value;
            label = clean(label, value);
        }
    }

    public CustomQuestSpec {
        // Read from the raw argument, so a null list and an empty list both mark a quest that has
        // no code words.
        boolean legacyWithoutCodeWords = codeWords == null || codeWords.isEmpty();
        // Runs on the raw title, because normalizeId cleans the title itself.
        id = normalizeId(id, title);
        title = clean(title, "Untitled Quest");
        // Falls back to the already-cleaned title, so this must run after the title line above.
        description = clean(description, title);
        rarity = clean(rarity, "common").toLowerCase(Locale.ROOT);
        category = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        action = action == null ? Action.OBTAIN : action;
        target = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        // Amounts are clamped to 1 through 999999, so 0 becomes 1. For quests without code words,
        // a number in the title then overrides this, using the cleaned title and the already
        // defaulted action.
        amount = Math.max(1, Math.min(999_999, amount));
        if (legacyWithoutCodeWords) amount = inferLegacyAmount(title, action, amount);
        targetGroup = targetGroup == null ? TargetGroup.SPECIFIC : targetGroup;
        enabled = enabled == null ? Boolean.TRUE : enabled;
        codeWords = codeWords == null ? List.of() : List.copyOf(codeWords);
        iconLayers = iconLayers == null ? List.of() : List.copyOf(iconLayers);
        // A missing or empty page list becomes one page holding the icon layers. Otherwise each
        // page is copied, and a null page becomes empty.
        if (iconPages == null || iconPages.isEmpty()) {
            iconPages = List.of(iconLayers);
        } else {
            iconPages = iconPages.stream().map(page -> page == null ? List.<IconLayer>of() : List.copyOf(page)).toList();
        }
        // When unset, cycling defaults to true only if there are at least two pages.
        cycleTexture = cycleTexture == null ? iconPages.size() > 1 : cycleTexture;
    }


    /** Constructor without code words, using the icon layers as the only page. */
    public CustomQuestSpec(String id, String title, String description, String rarity, String category,
            Action action, String target, int amount, TargetGroup targetGroup, boolean unique,
            Boolean enabled, List<IconLayer> iconLayers) {
        // Because no code words are passed, title-based amount inference applies and cycling is
        // off.
        this(id, title, description, rarity, category, action, target, amount, targetGroup, unique,
                enabled, List.of(), iconLayers, false, List.of(iconLayers));
    }

    /** Constructor that leaves the quest enabled. */
    public CustomQuestSpec(String id, String title, String description, String rarity, String category,
            Action action, String target, int amount, TargetGroup targetGroup, boolean unique,
            List<IconLayer> iconLayers) {
        this(id, title, description, rarity, category, action, target, amount, targetGroup, unique,
                true, List.of(), iconLayers, false, List.of(iconLayers));
    }

    /** Constructor for an enabled, non-unique quest with a specific target. */
    public CustomQuestSpec(String id, String title, String description, String rarity, String category,
            Action action, String target, int amount, List<IconLayer> iconLayers) {
        this(id, title, description, rarity, category, action, target, amount,
                TargetGroup.SPECIFIC, false, true, List.of(), iconLayers, false, List.of(iconLayers));
    }

    /**
     * The empty id is derived from the title, giving "quest.custom.untitled_quest".
     */
    public static CustomQuestSpec blank() { return new CustomQuestSpec("", "Untitled Quest", "", "common", "custom", Action.OBTAIN, "minecraft:stone", 1, TargetGroup.SPECIFIC, false, new ArrayList<>()); }

    private static String clean(String value, String fallback) { return value == null || value.isBlank() ? fallback : value.trim(); }

    /**
     * Lower-cases the id, turns each run of disallowed characters into one underscore, collapses
     * repeated underscores and trims them from both ends, then forces the prefix. "Quest.Kill
     * Zombies!" becomes "quest.kill_zombies", loses "quest." and ends as
     * "quest.custom.kill_zombies", while an id already starting with "quest.custom." is kept as it
     * is.
     */
    private static String normalizeId(String id, String title) {
        String raw = id == null || id.isBlank() ? clean(title, "untitled_quest") : id;
        raw = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "_").replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        if (raw.startsWith("quest.custom.")) return raw;
        if (raw.startsWith("quest.")) raw = raw.substring("quest.".length());
        return "quest.custom." + (raw.isBlank() ? "untitled_quest" : raw);
    }


    /**
     * Matches only when the title starts with the action label, a space, and digits followed by
     * whitespace or the end. With KILL, "Kill 12 zombies" gives 12, while "Kill 12zombies" and a
     * number too big for an int both keep the fallback. A matched 0 is raised to 1.
     */
    private static int inferLegacyAmount(String title, Action action, int fallback) {
        if (title == null || action == null) return fallback;
        String lower = title.trim().toLowerCase(Locale.ROOT);
        String prefix = action.label.toLowerCase(Locale.ROOT) + " ";
        if (!lower.startsWith(prefix)) return fallback;
        Matcher matcher = Pattern.compile("^" + Pattern.quote(prefix) + "(\\d+)(?:\\s|$)").matcher(lower);
        if (!matcher.find()) return fallback;
        try { return Math.max(1, Math.min(999_999, Integer.parseInt(matcher.group(1)))); }
        catch (NumberFormatException ignored) { return fallback; }
    }

}
