// Stand-in for the host class net.minecraft.world.inventory.CartographyTableMenu, not the real one: a filled
// map and paper (extend) or an empty map (copy) give the map back in the result slot; taking it uses up one
// of each input. Map contents are not simulated. The result slot is the fifth anonymous class ($5), as the
// host's is.
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class CartographyTableMenu extends AbstractContainerMenu {
    public final Container container = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    private final Container resultContainer = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };

    public CartographyTableMenu(int containerId, Inventory inventory) {
        super(containerId);
        addSlot(new Slot(container, 0, 15, 15) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("filled_map")));
            }
        });
        addSlot(new Slot(container, 1, 15, 52) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.PAPER) || stack.is(Items.MAP);
            }
        });
        addSlot(new Slot(resultContainer, 2, 145, 39) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                container.removeItem(0, 1);
                container.removeItem(1, 1);
                super.onTake(player, stack);
            }
        });
    }

    @Override
    public void slotsChanged(Container changed) {
        if (changed != container) return;
        ItemStack map = container.getItem(0);
        ItemStack extra = container.getItem(1);
        boolean fits = getSlot(0).mayPlace(map) && getSlot(1).mayPlace(extra);
        ItemStack result = fits ? map.copyWithCount(extra.is(Items.MAP) ? 2 : 1) : ItemStack.EMPTY;
        if (!ItemStack.isSameItemSameComponents(result, resultContainer.getItem(0)) || result.getCount() != resultContainer.getItem(0).getCount()) {
            resultContainer.setItem(0, result);
        }
    }
}
