package com.obrolio.jamiebingo.data;

import com.google.gson.reflect.TypeToken;
import com.obrolio.jamiebingo.ItemDefinition;
import com.obrolio.jamiebingo.util.JsonResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The item goals, read once from the mod's classpath (client and server alike). */
public final class ItemDatabase {
    public static final String RESOURCE = "/assets/jamiebingo/bingo/items.json";

    private static Map<String, ItemDefinition> byId;
    private static List<ItemDefinition> allowed;

    private ItemDatabase() {}

    /** Reads the shipped list the first time; later calls do nothing. */
    public static synchronized void load() {
        if (byId != null) return;
        Map<String, ItemDefinition> map = new LinkedHashMap<>();
        List<ItemDefinition> open = new ArrayList<>();
        for (ItemDefinition item : readItems()) {
            if (item == null || item.id() == null || item.id().isBlank()) continue;
            map.put(item.id(), item);
        }
        for (ItemDefinition item : map.values()) {
            if (!"impossible".equalsIgnoreCase(item.rarity() == null ? "" : item.rarity().trim())) open.add(item);
        }
        byId = Collections.unmodifiableMap(map);
        allowed = List.copyOf(open);
    }

    /** The item as shipped, whatever its rarity; null when unknown. */
    public static ItemDefinition getRawById(String id) {
        if (id == null) return null;
        load();
        return byId.get(id);
    }

    /** Every item that can be a goal (all but the "impossible" ones), in list order. */
    public static List<ItemDefinition> getAllowedItems() {
        load();
        return allowed;
    }

    private static List<ItemDefinition> readItems() {
        return JsonResourceUtil.readList(RESOURCE, new TypeToken<List<ItemDefinition>>() {}, "item list");
    }
}
