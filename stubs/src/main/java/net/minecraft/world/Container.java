// Stand-in for the host interface net.minecraft.world.Container, not the real one.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int count);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    void clearContent();

    /** A player opened a menu on this container. */
    default void startOpen(net.minecraft.world.entity.player.Player player) {
    }

    /** A player closed a menu on this container. */
    default void stopOpen(net.minecraft.world.entity.player.Player player) {
    }
}
