/*
 * Holds the fixed catalogue of skill tree nodes, built once in a static block and kept in
 * declaration order. Each node carries display text, an item icon id, a cost, a canvas position
 * and parent ids. Parents are plain strings, so a node may name one declared further down. Lookups
 * return null for unknown, null or blank ids, and costOf turns that into 0.
 */
package com.obrolio.jamiebingo.skill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SkillTreeDefinitions {
    /**
     * LinkedHashMap keeps declaration order, which all() exposes. A repeated id would replace the
     * earlier node but keep its original slot.
     */
    private static final Map<String, SkillTreeNodeDef> NODES = new LinkedHashMap<>();

    static {
        // Arguments after the icon are cost, x, y, revealWhenAllParents, repeatable, maxPurchases and
        // then parent ids. Rows sit at y 0, 150, 300 and 450, and most columns step by 190 in x.
        add("minimal_starter_kit", "Minimal starter kit", "Gives your team the minimal starter kit permanently.", "minecraft:wooden_pickaxe", 1, 0f, 0f, false, false, 1);
        add("average_starter_kit", "Average starter kit", "Gives your team the average starter kit permanently.", "minecraft:iron_pickaxe", 2, 0f, 150f, false, false, 1, "minimal_starter_kit");
        add("op_starter_kit", "OP starter kit", "Gives your team the OP starter kit permanently.", "minecraft:diamond_pickaxe", 3, 0f, 300f, false, false, 1, "average_starter_kit");

        add("team_chest", "Team chest", "Enables the team chest for your team.", "minecraft:ender_chest", 3, 190f, 0f, false, false, 1);
        // random_item_generator has two children: the + upgrade beside it at x 340, and duplicator
        // below it at y 300.
        add("random_item_generator", "Random item generator", "Your team's team chest generates a random item every 40 seconds.", "minecraft:dropper", 4, 190f, 150f, false, false, 1, "team_chest");
        add("random_item_generator_plus", "Random item generator +", "Decreases the random item generation time by 10 seconds.", "minecraft:clock", 3, 340f, 150f, false, false, 1, "random_item_generator");
        add("duplicator", "Duplicator", "When purchased, everything currently in your team's chest is duplicated once if there is room.", "minecraft:smithing_table", 4, 190f, 300f, false, false, 1, "random_item_generator");

        add("team_chat", "Team chat", "Unlocks team chat for your team.", "minecraft:writable_book", 1, 380f, 0f, false, false, 1);
        // This lists rtp, which is declared on the next line. That works because parent ids are
        // only stored here, not resolved.
        add("team_to_me", "Team to me", "Teleports all of your teammates to your location. Can be purchased multiple times.", "minecraft:recovery_compass", 2, 470f, 150f, true, true, 0, "team_chat", "rtp");
        // Every repeatable node in this table passes maxPurchases 0, and every one-time node
        // passes 1.
        add("rtp", "RTP", "Randomly teleports you to a new location. Can be purchased multiple times.", "minecraft:ender_pearl", 1, 570f, 0f, false, true, 0);

        // These three world-state nodes are parentless roots, spaced 190 apart from x 760 to 1140.
        add("toggle_hostile_mobs", "Toggle hostile mobs", "Toggles hostile mobs on or off for the match. Can be purchased multiple times.", "minecraft:zombie_head", 2, 760f, 0f, false, true, 0);
        add("good_morning", "Good morning", "Sets the time to day. Can be purchased multiple times.", "minecraft:sunflower", 2, 950f, 0f, false, true, 0);
        add("good_night", "Good night", "Sets the time to night. Can be purchased multiple times.", "minecraft:clock", 2, 1140f, 0f, false, true, 0);

        add("disable_hunger", "Disable hunger", "Your team no longer lose hunger bars, but you can still eat for quests.", "minecraft:cooked_beef", 4, 1330f, 0f, false, false, 1);
        // hide_goals sits under disable_hunger at x 1330 but also lists keep_inventory, which is
        // declared below at x 1520.
        add("hide_goals", "Hide goals", "When your team completes a slot, it no longer broadcasts which slot you completed.", "minecraft:black_banner", 2, 1330f, 150f, true, false, 1, "disable_hunger", "keep_inventory");
        add("keep_inventory", "Keep inventory", "Enables keep inventory for your team.", "minecraft:totem_of_undying", 5, 1520f, 0f, false, false, 1);

        // The three lockout tiers share title, description, icon and cost 3, differing only in id,
        // row and parent. The full chain costs 9.
        add("lockout_1", "Lockout 1", "The next slot your teammates complete is locked from all opponents if they do not already own that slot position.", "minecraft:iron_bars", 3, 1710f, 0f, false, false, 1);
        add("lockout_2", "Lockout 2", "The next slot your teammates complete is locked from all opponents if they do not already own that slot position.", "minecraft:iron_bars", 3, 1710f, 150f, false, false, 1, "lockout_1");
        add("lockout_3", "Lockout 3", "The next slot your teammates complete is locked from all opponents if they do not already own that slot position.", "minecraft:iron_bars", 3, 1710f, 300f, false, false, 1, "lockout_2");

        add("reroll_1", "Reroll 1", "Choose a card slot or mine to reroll for your team.", "minecraft:slime_ball", 2, 2090f, 0f, false, false, 1);
        // draft_1 sits left of its parent reroll_1, at x 1900, while fake_reroll_1 sits right at
        // 2280, so parents need not be left of their children.
        add("draft_1", "Draft 1", "Choose a card slot to draft for your team.", "minecraft:cartography_table", 3, 1900f, 0f, false, false, 1, "reroll_1");
        add("fake_reroll_1", "Fake reroll 1", "Choose a card slot to fake reroll for your team. If opponents claim it while it is still fake, they get no points and the real slot reveals itself.", "minecraft:amethyst_shard", 3, 2280f, 0f, true, false, 1, "reroll_1", "shuffle_1");

        // reroll_2 chains from reroll_1, and draft_2 and fake_reroll_2 hang off reroll_2 rather
        // than off their row-one counterparts.
        add("reroll_2", "Reroll 2", "Choose a card slot or mine to reroll for your team.", "minecraft:slime_ball", 2, 2090f, 150f, false, false, 1, "reroll_1");
        add("draft_2", "Draft 2", "Choose a card slot to draft for your team.", "minecraft:cartography_table", 3, 1900f, 150f, false, false, 1, "reroll_2");
        add("fake_reroll_2", "Fake reroll 2", "Choose a card slot to fake reroll for your team. If opponents claim it while it is still fake, they get no points and the real slot reveals itself.", "minecraft:amethyst_shard", 3, 2280f, 150f, true, false, 1, "reroll_2", "shuffle_2");

        // revealWhenAllParents is true only on nodes that list two or more parents.
        add("increase_card_size", "Increase card size", "Increases the card size by 1 for all players.", "minecraft:item_frame", 15, 2090f, 300f, true, false, 1, "reroll_2", "draft_2");
        // At 25 this is the costliest node, and it has three parents. It sits on row y 450 below
        // the reroll columns.
        add("plus_one_card_round", "+1 card round", "After this card is completed, a new card is generated, increasing game length.", "minecraft:filled_map", 25, 2280f, 450f, true, false, 1, "reroll_2", "fake_reroll_2", "shuffle_2");
        add("shuffle_1", "Shuffle 1", "Shuffles or regenerates all unclaimed slots for your team only.", "minecraft:wind_charge", 6, 2470f, 0f, false, false, 1);
        add("shuffle_2", "Shuffle 2", "Shuffles or regenerates all unclaimed slots for your team only.", "minecraft:wind_charge", 6, 2470f, 150f, false, false, 1, "shuffle_1");

        add("rarity", "Rarity", "Your team now gains points based on slot rarity.", "minecraft:emerald", 10, 2660f, 0f, false, false, 1);
        // rarity and power_slot each head a two-node chain, leading to two_x_lines and
        // two_x_wheels.
        add("two_x_lines", "2x Lines", "New lines obtained by your team are now worth double points.", "minecraft:gold_nugget", 8, 2660f, 150f, false, false, 1, "rarity");

        add("power_slot", "Power slot", "Enables the power slot for your team.", "minecraft:lightning_rod", 6, 2850f, 0f, false, false, 1);
        add("two_x_wheels", "2x Wheels", "When your team completes a power slot, it spins two wheels instead of one.", "minecraft:magma_cream", 5, 2850f, 150f, false, false, 1, "power_slot");
        add("effects", "Effects", "Enables effects mode for all opponents.", "minecraft:potion", 5, 3040f, 0f, false, false, 1);
        add("negativity_1", "Negativity 1", "Opponents' effects have a 10% increased chance to be negative.", "minecraft:fermented_spider_eye", 3, 3040f, 150f, false, false, 1, "effects");
        // Reaching negativity_2 from effects costs 5 + 3 + 3 = 11.
        add("negativity_2", "Negativity 2", "Opponents' effects have a 10% increased chance to be negative.", "minecraft:fermented_spider_eye", 3, 3040f, 300f, false, false, 1, "negativity_1");

        // rush needs negativity_2 and mine_3, the latter declared below. Its prerequisite chains
        // cost 11 + 27 = 38 before its own 20.
        add("rush", "Rush", "Enables rush with a 250 second timer for all opponents.", "minecraft:rabbit_foot", 20, 3230f, 450f, true, false, 1, "negativity_2", "mine_3");
        add("mine_1", "Mine 1", "Gives a mine to all opponents with an initial defuse time of 120 seconds.", "minecraft:tnt", 8, 3230f, 0f, false, false, 1);
        add("less_defuse_time_1", "Less defuse time 1", "Decreases opponents' defuse time by 10 seconds.", "minecraft:shears", 3, 3420f, 0f, false, false, 1, "mine_1");

        // Mine costs rise 8, 9, 10, so mine_3 takes 27 in total along its chain.
        add("mine_2", "Mine 2", "Gives another mine to all opponents.", "minecraft:tnt", 9, 3230f, 150f, false, false, 1, "mine_1");
        add("less_defuse_time_2", "Less defuse time 2", "Decreases opponents' defuse time by 10 seconds.", "minecraft:shears", 3, 3420f, 150f, false, false, 1, "mine_2");
        // always_have, at x 3610 and y 300, joins the defuse and anti-shuffle columns.
        // anti_shuffle_2 is declared further down.
        add("always_have", "Always have", "All opponents must always have their card items to keep slots claimed. Dropping them unclaims the slot, without giving extra points or skill points.", "minecraft:chainmail_chestplate", 14, 3610f, 300f, true, false, 1, "less_defuse_time_2", "anti_shuffle_2");

        add("mine_3", "Mine 3", "Gives another mine to all opponents.", "minecraft:tnt", 10, 3230f, 300f, false, false, 1, "mine_2");
        add("less_defuse_time_3", "Less defuse time 3", "Decreases opponents' defuse time by 10 seconds.", "minecraft:shears", 3, 3480f, 300f, false, false, 1, "mine_3");
        // The auto defuse nodes stand at x 4180 with no parent link to the mine nodes.
        add("auto_defuse_1", "Auto defuse 1", "Automatically defuses your team's current or next mine once.", "minecraft:shield", 5, 4180f, 0f, false, false, 1);
        add("auto_defuse_2", "Auto defuse 2", "Automatically defuses your team's current or next mine once.", "minecraft:shield", 5, 4180f, 150f, false, false, 1, "auto_defuse_1");

        // hardcore shares row y 450 with rush and sits at x 3610 under always_have, both of which
        // it lists as parents.
        add("hardcore", "Hardcore", "Limits all opponents to one life. If they die, they are eliminated.", "minecraft:wither_skeleton_skull", 20, 3610f, 450f, true, false, 1, "rush", "always_have");
        add("anti_shuffle_1", "Anti shuffle 1", "Shuffles or regenerates all opponents' unclaimed slots.", "minecraft:echo_shard", 3, 3800f, 0f, false, false, 1);
        add("anti_shuffle_2", "Anti shuffle 2", "Shuffles or regenerates all opponents' unclaimed slots.", "minecraft:echo_shard", 4, 3800f, 150f, false, false, 1, "anti_shuffle_1");
        // hangman names blind_plus, declared two lines below, as its second parent.
        add("hangman", "Hangman", "Hides opponents' cards and forces them to play a hangman round before they can see them again.", "minecraft:name_tag", 9, 3990f, 300f, true, false, 1, "anti_shuffle_2", "blind_plus");
        add("blind", "Blind", "Hides all opponents' unclaimed card slots that are not adjacent or diagonal to a completed slot.", "minecraft:spyglass", 8, 3990f, 0f, false, false, 1);
        add("blind_plus", "Blind+", "Opponents' hidden card slots are now only revealed if adjacent slots have been completed, not diagonal.", "minecraft:ender_eye", 3, 3990f, 150f, false, false, 1, "blind");
    }

    private SkillTreeDefinitions() {}

    private static void add(
            String id,
            String title,
            String description,
            String icon,
            int cost,
            float x,
            float y,
            boolean revealWhenAllParents,
            boolean repeatable,
            int maxPurchases,
            String... parents
    ) {
        // Cost is clamped to at least 1, so a 0 or negative cost still yields a node costing 1.
        // List.of copies the varargs into an immutable list and throws on a null parent id.
        NODES.put(
                id,
                new SkillTreeNodeDef(
                        id,
                        title,
                        description,
                        icon,
                        Math.max(1, cost),
                        x,
                        y,
                        revealWhenAllParents,
                        repeatable,
                        maxPurchases,
                        List.of(parents)
                )
        );
    }

    public static List<SkillTreeNodeDef> all() {
        // Returns a new ArrayList on each call, so callers may edit or reorder it without touching
        // NODES. The node objects themselves are shared.
        return new ArrayList<>(NODES.values());
    }

    public static SkillTreeNodeDef get(String id) {
        // Null and blank ids short-circuit to null. Other ids must match exactly, including case.
        return id == null || id.isBlank() ? null : NODES.get(id);
    }

    public static int costOf(String id) {
        SkillTreeNodeDef node = get(id);
        // Unknown ids cost 0, which is below the minimum of 1 that every defined node has.
        return node == null ? 0 : node.cost();
    }
}
