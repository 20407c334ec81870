// Stand-in for the host class net.minecraft.world.item.ItemStack, not the real one: an item, a count and
// its data components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * Writes a stack as {id, count, components} (the components kept are custom data and the
     * custom name, as text with its formatting names); reading an unknown item id fails.
     */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = com.mojang.serialization.Codec.of(
            new com.mojang.serialization.Encoder<ItemStack>() {
                @Override
                public <T> com.mojang.serialization.DataResult<T> encode(ItemStack stack, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                    net.minecraft.resources.Identifier id = stack.isEmpty() ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
                    if (id == null) return com.mojang.serialization.DataResult.error("Empty or unregistered stack");
                    net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                    tag.putString("id", id.toString());
                    tag.putInt("count", stack.getCount());
                    net.minecraft.nbt.CompoundTag components = new net.minecraft.nbt.CompoundTag();
                    net.minecraft.world.item.component.CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
                    if (custom != null) components.put(DataComponents.CUSTOM_DATA.toString(), custom.copyTag());
                    Component name = stack.get(DataComponents.CUSTOM_NAME);
                    if (name != null) {
                        net.minecraft.nbt.CompoundTag text = new net.minecraft.nbt.CompoundTag();
                        text.putString("text", name.getString());
                        net.minecraft.nbt.ListTag formatting = new net.minecraft.nbt.ListTag();
                        for (net.minecraft.ChatFormatting f : name.getFormatting()) formatting.add(net.minecraft.nbt.StringTag.valueOf(f.name()));
                        text.put("formatting", formatting);
                        components.put(DataComponents.CUSTOM_NAME.toString(), text);
                    }
                    if (!components.isEmpty()) tag.put("components", components);
                    return com.mojang.serialization.DataResult.success(net.minecraft.nbt.NbtOps.INSTANCE.convertTo(ops, tag));
                }
            },
            new com.mojang.serialization.Decoder<ItemStack>() {
                @Override
                public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemStack, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    if (!(ops.convertTo(net.minecraft.nbt.NbtOps.INSTANCE, input) instanceof net.minecraft.nbt.CompoundTag tag)) {
                        return com.mojang.serialization.DataResult.error("Not a compound");
                    }
                    net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(tag.getStringOr("id", ""));
                    Item item = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(id);
                    if (item == null || item == Items.AIR) return com.mojang.serialization.DataResult.error("Unknown item " + id);
                    // Any count is taken as read, or 1 when it is missing, while the host codec
                    // accepts only 1 to 99; a count of 0 or less reads here as an empty stack.
                    ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
                    net.minecraft.nbt.CompoundTag components = tag.getCompoundOrEmpty("components");
                    components.getCompound(DataComponents.CUSTOM_DATA.toString())
                            .ifPresent(custom -> stack.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(custom)));
                    components.getCompound(DataComponents.CUSTOM_NAME.toString()).ifPresent(text -> {
                        net.minecraft.network.chat.MutableComponent name = Component.literal(text.getStringOr("text", ""));
                        net.minecraft.nbt.ListTag formatting = text.getListOrEmpty("formatting");
                        for (int i = 0; i < formatting.size(); i++) {
                            try {
                                name.withStyle(net.minecraft.ChatFormatting.valueOf(formatting.getStringOr(i, "")));
                            } catch (IllegalArgumentException ignored) {
                                // An unknown formatting name is left out.
                            }
                        }
                        stack.set(DataComponents.CUSTOM_NAME, name);
                    });
                    return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(stack, input));
                }
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    /**
     * This reads the item's value rather than a max stack size component as the host does, so a
     * component set on the stack does not change it.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int newCount) {
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    /**
     * Only components set on this stack are seen; unlike the host, the item's default components
     * are never filled in, so this gives null for them.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    /**
     * This is true only for components set on this stack, not for the item's defaults, which the
     * host also counts.
     */
    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked") T old = (T) components.remove(type);
        return old;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        // With no item defaults, the item name component is found only when it is set on the
        // stack, so most stacks fall back to the translatable id.
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : Component.translatable(getItem().getDescriptionId());
    }

    /**
     * Unlike the host, which takes any two empty stacks as equal, this still compares component
     * maps, so a zero-count stack that kept its components differs from EMPTY.
     */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
