// Stand-in for the host class net.minecraft.world.inventory.InventoryMenu, not the real one: the player's
// main inventory and hotbar as a menu (no armour or crafting slots).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        addStandardInventorySlots(inventory, 8, 84);
    }
}
