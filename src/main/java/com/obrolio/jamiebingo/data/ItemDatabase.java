package com.obrolio.jamiebingo.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrolio.jamiebingo.ItemDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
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
        try (InputStream in = ItemDatabase.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IllegalStateException("Missing item list " + RESOURCE);
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                List<ItemDefinition> items = new Gson().fromJson(reader, new TypeToken<List<ItemDefinition>>() {}.getType());
                return items == null ? List.of() : items;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read item list " + RESOURCE, e);
        }
    }
}
