/*
 * Tells abandoned camp map variants apart by biome, using ids of the form base id, a slash and a
 * biome name. A stack's variant is read from its translatable item name, and decorate writes that
 * same name back. objectiveIds returns both the base id and the specific id, so one variant map
 * also satisfies a goal that accepts any camp map.
 */
package com.obrolio.jamiebingo.util;

import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

public final class CampMapVariants {
    private static final String BASE = "minecraft:abandoned_camp_map";
    private static final Set<String> BIOMES = Set.of(
            "bamboo", "cherry_grove", "birch_forest", "dappled_forest", "flower_forest",
            "pale_garden", "swamp", "windswept_forest"
    );

    private CampMapVariants() {}

    public static boolean isVariant(String id) {
        // Only the base id plus "/" plus a listed biome qualifies: the swamp variant does, while
        // the bare base id and unknown biomes do not.
        return id != null && id.startsWith(BASE + "/") && BIOMES.contains(id.substring(BASE.length() + 1));
    }

    public static String baseId(String id) {
        return isVariant(id) ? BASE : id;
    }

    public static String objectiveId(ItemStack stack) {
        String id = ItemLookupUtil.id(stack.getItem());
        // Items other than the camp map keep their own id.
        if (!BASE.equals(id)) return id;

        Component name = stack.get(DataComponents.ITEM_NAME);
        if (name != null && name.getContents() instanceof TranslatableContents text) {
            for (String biome : BIOMES) {
                // A name key of "filled_map.swamp_camp_map" yields the swamp variant id; unmatched
                // keys fall through to the base id.
                if (text.getKey().equals("filled_map." + biome + "_camp_map")) return BASE + "/" + biome;
            }
        }
        return id;
    }

    public static Set<String> objectiveIds(ItemStack stack) {
        String specific = objectiveId(stack);
        // A swamp map yields both the base and the swamp id; an unnamed camp map or any other item
        // yields just its own id.
        return isVariant(specific) ? Set.of(BASE, specific) : Set.of(specific);
    }

    public static List<String> labelLines(String variantId) {
        // The base id is labelled "Any"; ids that are not variants get no label lines.
        if (BASE.equals(variantId)) return List.of("Any");
        if (!isVariant(variantId)) return List.of();
        return switch (variantId.substring(BASE.length() + 1)) {
            // The bamboo variant is labelled as "Bamboo Jungle".
            case "bamboo" -> List.of("Bamboo", "Jungle");
            case "cherry_grove" -> List.of("Cherry", "Grove");
            case "birch_forest" -> List.of("Birch", "Forest");
            case "dappled_forest" -> List.of("Dappled", "Forest");
            case "flower_forest" -> List.of("Flower", "Forest");
            case "pale_garden" -> List.of("Pale", "Garden");
            case "swamp" -> List.of("Swamp");
            case "windswept_forest" -> List.of("Windswept", "Forest");
            default -> List.of();
        };
    }

    public static void decorate(ItemStack stack, String variantId) {
        if (!isVariant(variantId)) return;
        // Uses the same key pattern objectiveId matches, so a decorated stack reads back as this
        // variant.
        stack.set(DataComponents.ITEM_NAME, Component.translatable("filled_map." + variantId.substring(BASE.length() + 1) + "_camp_map"));
    }
}
