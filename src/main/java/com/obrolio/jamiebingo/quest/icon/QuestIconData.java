package com.obrolio.jamiebingo.quest.icon;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** What a quest's icon shows. Any of the stacks and lists may be null. */
public class QuestIconData {
    public final ItemStack mainIcon;
    public final ItemStack cornerIcon;
    public final List<ItemStack> rotatingIcons;
    public final List<ItemStack> rotatingCornerIcons;
    /** The icon belongs to a custom quest. */
    public final boolean custom;

    public QuestIconData(ItemStack mainIcon, ItemStack cornerIcon, List<ItemStack> rotatingIcons,
                         List<ItemStack> rotatingCornerIcons, boolean custom) {
        this.mainIcon = mainIcon;
        this.cornerIcon = cornerIcon;
        this.rotatingIcons = rotatingIcons;
        this.rotatingCornerIcons = rotatingCornerIcons;
        this.custom = custom;
    }
}
