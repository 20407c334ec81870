/*
 * Keeps one 27-slot container per team id in a map. The map is written to NBT and rebuilt from it
 * through the codec held in TYPE. Every container comes from newChest, whose setChanged override
 * marks this data dirty, so edits made inside a container are saved without the caller marking
 * anything. get resolves the instance through SavedDataUtil.getOrFallback with a per-server
 * fallback map. Only item id, count and slot are written, so a reloaded stack is rebuilt from
 * those three values alone.
 */
package com.obrolio.jamiebingo.data;

import com.obrolio.jamiebingo.util.ItemStackUtil;
import com.obrolio.jamiebingo.util.NbtUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * One shared chest (a 27-slot container) per team. Stored with the overworld; each stack is saved
 * as its item id and count.
 */
public class TeamChestData extends SavedData {

    /**
     * Also the path of the identifier in TYPE, under the jamiebingo namespace.
     */
    private static final String DATA_NAME = "jamiebingo_team_chests";
    public static final int CHEST_SIZE = 27;
    /**
     * Wraps the save/load pair as a Codec; each encode writes into a fresh CompoundTag rather than
     * an existing one.
     */
    private static final Codec<TeamChestData> CODEC = NbtSavedDataCodec.of(data -> data.save(new CompoundTag()), TeamChestData::load);
    /**
     * TeamChestData::new supplies the empty instance used when nothing is stored yet; the codec
     * reads an existing one.
     */
    private static final SavedDataType<TeamChestData> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("jamiebingo", DATA_NAME), TeamChestData::new, CODEC, DataFixTypes.LEVEL);
    /**
     * Weak keys let an entry go once its server is no longer referenced; the map is handed to
     * getOrFallback along with TYPE.
     */
    private static final Map<MinecraftServer, TeamChestData> FALLBACK_BY_SERVER = new WeakHashMap<>();

    /**
     * Team id to container; every value is built by newChest, both here and in load, so every
     * stored chest reports its changes.
     */
    private final Map<UUID, SimpleContainer> chests = new HashMap<>();

    public TeamChestData() {
    }

    public static TeamChestData get(MinecraftServer server) {
        return SavedDataUtil.getOrFallback(server, TYPE, FALLBACK_BY_SERVER);
    }

    /** The team's live chest, created empty on first use; null for a null team. */
    public SimpleContainer getChest(UUID teamId) {
        if (teamId == null) return null;
        SimpleContainer chest = chests.get(teamId);
        // The first access for a team stores an empty chest and marks dirty, so even an untouched
        // chest is saved, as an entry with an empty Items list.
        if (chest == null) {
            chest = newChest();
            chests.put(teamId, chest);
            SavedDataUtil.markDirty(this);
        }
        return chest;
    }

    /**
     * A container still held elsewhere keeps its items after this but is no longer in the map, so
     * it is not saved.
     */
    public void clearAll() {
        chests.clear();
        SavedDataUtil.markDirty(this);
    }

    /** Any change to a chest marks the data dirty so that it is saved. */
    private SimpleContainer newChest() {
        return new SimpleContainer(CHEST_SIZE) {
            @Override
            public void setChanged() {
                super.setChanged();
                // TeamChestData.this is the data that created the chest, so a chest made in load
                // marks the loaded instance.
                SavedDataUtil.markDirty(TeamChestData.this);
            }
        };
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, SimpleContainer> entry : chests.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putIntArray("Team", UUIDUtil.uuidToIntArray(entry.getKey()));
            ListTag items = new ListTag();
            SimpleContainer chest = entry.getValue();
            // Every slot is visited, but only non-empty stacks with a registry key are written,
            // each tagged with its Slot so gaps survive; for example 16 of an item in slot 5
            // becomes its id, count 16 and Slot 5.
            for (int i = 0; i < chest.getContainerSize(); i++) {
                ItemStack stack = chest.getItem(i);
                if (ItemStackUtil.isEmpty(stack)) continue;
                Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (itemId == null) continue;
                CompoundTag item = new CompoundTag();
                NbtUtil.putString(item, "id", itemId.toString());
                NbtUtil.putInt(item, "count", stack.getCount());
                NbtUtil.putInt(item, "Slot", i);
                items.add(item);
            }
            NbtUtil.putTag(t, "Items", items);
            list.add(t);
        }
        NbtUtil.putTag(tag, "Chests", list);
        return tag;
    }

    public static TeamChestData load(CompoundTag tag) {
        TeamChestData data = new TeamChestData();
        ListTag list = tag.getListOrEmpty("Chests");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            UUID id = NbtUtil.getUuid(t, "Team");
            // An entry without a readable Team id is skipped together with all its items.
            if (id == null) continue;
            SimpleContainer chest = data.newChest();
            ListTag items = t.getListOrEmpty("Items");
            for (int j = 0; j < items.size(); j++) {
                CompoundTag item = items.getCompoundOrEmpty(j);
                int slot = NbtUtil.getInt(item, "Slot", -1);
                // Slots outside 0..26 are dropped, including the -1 default that a missing Slot
                // reads as.
                if (slot < 0 || slot >= chest.getContainerSize()) continue;
                Identifier itemId = Identifier.tryParse(NbtUtil.getString(item, "id", ""));
                Item type = itemId == null ? null : BuiltInRegistries.ITEM.getValue(itemId);
                // A missing count reads as 1; an unparsable id, a null registry result or a count
                // of 0 or below skips that stack.
                int count = NbtUtil.getInt(item, "count", 1);
                if (type == null || count <= 0) continue;
                chest.setItem(slot, new ItemStack(type, count));
            }
            // A Team id that appears twice keeps the chest read last.
            data.chests.put(id, chest);
        }
        return data;
    }
}
