/*
 * Keeps one 100-slot item container per team UUID as world saved data on the overworld, so
 * contents survive restarts. Containers are created on demand by getChest, and any change to a
 * container marks the whole data dirty so the game re-saves it. Saving writes each team's
 * non-empty slots with their index, and loading rebuilds containers from that list. The get method
 * resolves the shared instance and falls back to an in-memory one per server when overworld
 * storage cannot supply it.
 */
package com.obrolio.jamiebingo.cardswap;

import com.obrolio.jamiebingo.util.ItemStackUtil;
import com.obrolio.jamiebingo.util.LevelDataStorageUtil;
import com.obrolio.jamiebingo.util.NbtOpsUtil;
import com.obrolio.jamiebingo.util.NbtUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.util.ServerLevelUtil;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public class CardSwapData extends SavedData {

	private static final String DATA_NAME = "jamiebingo_card_swap";
	public static final int MAX_BUILDER_SLOTS = 100;
	/**
	 * Bridges the saved-data system's codec API to the NBT save and load methods below by
	 * converting between the caller's ops and NBT.
	 */
	private static final Codec<CardSwapData> CODEC = Codec.of(new Encoder<CardSwapData>() {
		@Override
		public <T> DataResult<T> encode(CardSwapData data, DynamicOps<T> ops, T prefix) {
			CompoundTag tag = new CompoundTag();
			data.save(tag);
			return DataResult.success(NbtOpsUtil.instance().convertTo(ops, tag));
		}
	}, new Decoder<CardSwapData>() {
		@Override
		public <T> DataResult<Pair<CardSwapData, T>> decode(DynamicOps<T> ops, T input) {
			// Assumes the stored input converts to a compound tag; the input is returned unchanged
			// as the remainder.
			CompoundTag tag = (CompoundTag) ops.convertTo(NbtOpsUtil.instance(), input);
			return DataResult.success(Pair.of(load(tag), input));
		}
	});
	private static final SavedDataType<CardSwapData> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("jamiebingo", DATA_NAME), CardSwapData::new, CODEC, DataFixTypes.LEVEL);
	/**
	 * Weak keys let a stopped server's fallback data be dropped once nothing else references that
	 * server.
	 */
	private static final Map<MinecraftServer, CardSwapData> FALLBACK_BY_SERVER = new WeakHashMap<>();

	private final Map<UUID, SimpleContainer> chests = new HashMap<>();

	/**
	 * Each new container overrides setChanged so later item edits also mark this data dirty, not
	 * just the container itself.
	 */
	public SimpleContainer getChest(UUID teamId) {
		return chests.computeIfAbsent(teamId, id -> {
			SimpleContainer c = new SimpleContainer(MAX_BUILDER_SLOTS) {
				@Override
				public void setChanged() {
					super.setChanged();
					SavedDataUtil.markDirty(CardSwapData.this);
				}
			};
			SavedDataUtil.markDirty(this);
			return c;
		});
	}

	/**
	 * Returns the live map, so callers' changes affect saved state but do not mark it dirty by
	 * themselves.
	 */
	public Map<UUID, SimpleContainer> getChests() {
		return chests;
	}

	public void clearAll() {
		chests.clear();
		SavedDataUtil.markDirty(this);
	}

	/**
	 * Empty slots are skipped; for example, a single stack in slot 7 is saved as one item compound
	 * carrying Slot 7.
	 */
	public CompoundTag save(CompoundTag tag) {
		ListTag list = new ListTag();
		for (var e : chests.entrySet()) {
			CompoundTag t = new CompoundTag();
			t.putIntArray("Team", UUIDUtil.uuidToIntArray(e.getKey()));
			ListTag items = new ListTag();
			SimpleContainer c = e.getValue();
			for (int i = 0; i < c.getContainerSize(); i++) {
				ItemStack stack = c.getItem(i);
				if (!stack.isEmpty()) {
					CompoundTag item = saveItemStack(stack);
					NbtUtil.putInt(item, "Slot", i);
					items.add(item);
				}
			}
			NbtUtil.putTag(t, "Items", items);
			list.add(t);
		}
		NbtUtil.putTag(tag, "Chests", list);
		return tag;
	}

	/**
	 * Entries whose Team array is missing or not exactly four ints are skipped, so that team gets
	 * a fresh empty chest on its next access.
	 */
	public static CardSwapData load(CompoundTag tag) {
		CardSwapData data = new CardSwapData();
		ListTag list = tag.getListOrEmpty("Chests");
		for (int i = 0; i < list.size(); i++) {
			CompoundTag t = list.getCompoundOrEmpty(i);
			int[] uuid = NbtUtil.getIntArray(t, "Team");
			if (uuid == null || uuid.length != 4) continue;
			UUID teamId = UUIDUtil.uuidFromIntArray(uuid);
			SimpleContainer c = new SimpleContainer(MAX_BUILDER_SLOTS) {
				@Override
				public void setChanged() {
					super.setChanged();
					SavedDataUtil.markDirty(data);
				}
			};
			ListTag items = t.getListOrEmpty("Items");
			for (int j = 0; j < items.size(); j++) {
				CompoundTag item = items.getCompoundOrEmpty(j);
				// A missing Slot reads as 0, and Slot is removed before parsing so the item codec
				// sees only stack data; slots outside 0 to 99 are dropped.
				int slot = NbtUtil.getInt(item, "Slot", 0);
				CompoundTag copy = item.copy();
				copy.remove("Slot");
				if (slot >= 0 && slot < c.getContainerSize()) {
					c.setItem(slot, loadItemStack(copy));
				}
			}
			data.chests.put(teamId, c);
		}
		return data;
	}

	/**
	 * Returns the same instance on repeated calls where possible; when the overworld or its
	 * storage is missing, the data lives only in memory and is not written to disk.
	 */
	public static CardSwapData get(MinecraftServer server) {
		ServerLevel overworld = ServerLevelUtil.getOverworld(server);
		if (overworld == null) {
			return FALLBACK_BY_SERVER.computeIfAbsent(server, s -> new CardSwapData());
		}
		SavedDataStorage storage = LevelDataStorageUtil.getDataStorage(overworld);
		if (storage == null) {
			return FALLBACK_BY_SERVER.computeIfAbsent(server, s -> new CardSwapData());
		}
		CardSwapData data = SavedDataUtil.computeIfAbsent(storage, TYPE);
		if (data == null) {
			CardSwapData fallback = FALLBACK_BY_SERVER.computeIfAbsent(server, s -> new CardSwapData());
			// Storing the fallback makes later lookups through storage return this same object.
			SavedDataUtil.set(storage, TYPE, fallback);
			return fallback;
		}
		return data;
	}

	/**
	 * If encoding fails or yields a non-compound, an empty compound is written in place of the
	 * stack.
	 */
	private static CompoundTag saveItemStack(ItemStack stack) {
		return ItemStack.CODEC.encodeStart(NbtOpsUtil.instance(), stack)
				.result()
				.filter(t -> t instanceof CompoundTag)
				.map(t -> (CompoundTag)t)
				.orElseGet(CompoundTag::new);
	}

	/**
	 * A stack that fails to parse becomes empty, so that slot loads as empty.
	 */
	private static ItemStack loadItemStack(CompoundTag tag) {
		return ItemStack.CODEC.parse(NbtOpsUtil.instance(), tag).result().orElse(ItemStackUtil.empty());
	}
}
