/*
 * Container menu for building a Card Swap card as a square grid of slots above the player
 * inventory. The layout comes from a card size clamped to 1..10. On the server, every slot change
 * and broadcast copies the grid into CardSwapManager's live snapshot for the team and refreshes
 * the team's preview card. The client copy has no team and no player, so it skips both.
 */
package com.obrolio.jamiebingo.menu;

import com.obrolio.jamiebingo.cardswap.CardSwapManager;
import com.obrolio.jamiebingo.item.PlayerTrackerHandler;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.ItemStackUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CardSwapBuilderMenu extends AbstractContainerMenu {

    /**
     * Pixel step between slot positions, used for both the grid and the size of the screen.
     */
    private static final int SLOT_SPACING = 18;
    private static final int GRID_TOP = 18;

    private final ServerPlayer serverPlayer;
    private final UUID teamId;
    private final int cardSize;
    private final int builderSlotCount;
    private final int imageWidth;
    private final int gridLeft;
    private final int inventoryLeft;
    private final int inventoryTop;
    private final Container builderContainer;

    private CardSwapBuilderMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int requestedCardSize, ServerPlayer serverPlayer, UUID teamId) {
        super(type, containerId);
        // Clamping again here protects direct calls. For example, 12 becomes 10, giving 100
        // builder slots.
        this.cardSize = Math.max(1, Math.min(10, requestedCardSize));
        this.builderSlotCount = this.cardSize * this.cardSize;
        // Slots are indexed from 0 to builderSlotCount-1, so a smaller container would fail when
        // these slots are added.
        if (container == null || container.getContainerSize() < this.builderSlotCount) {
            throw new IllegalArgumentException("Card Swap builder needs at least " + this.builderSlotCount + " slots");
        }
        this.serverPlayer = serverPlayer;
        this.teamId = teamId;
        this.builderContainer = container;
        // The width is at least the standard 176. For size 5: max(176, 16+90) = 176. For size 10:
        // max(176, 196) = 196.
        this.imageWidth = Math.max(176, 16 + this.cardSize * SLOT_SPACING);
        // Centers the grid. Size 5 gives (176-90)/2 = 43, and size 10 gives (196-180)/2 = 8.
        this.gridLeft = (this.imageWidth - this.cardSize * SLOT_SPACING) / 2;
        // Centers the 176-wide inventory block, then adds 8. Size 5 gives 8, and size 10 gives
        // 10+8 = 18.
        this.inventoryLeft = (this.imageWidth - 176) / 2 + 8;
        // The inventory starts 13 pixels below the grid. For size 5: 18+90+13 = 121.
        this.inventoryTop = GRID_TOP + this.cardSize * SLOT_SPACING + 13;
        container.startOpen(inventory.player);
        for (int row = 0; row < this.cardSize; ++row) {
            for (int col = 0; col < this.cardSize; ++col) {
                int slotIndex = row * this.cardSize + col;
                // Grid slots fill row by row, so container index row*cardSize+col matches the menu
                // slot index. Builder slots therefore come before the inventory slots.
                this.addSlot(new Slot(container, slotIndex, this.gridLeft + col * SLOT_SPACING, GRID_TOP + row * SLOT_SPACING){

                    // Player trackers may never be placed into the builder grid.
                    public boolean mayPlace(ItemStack stack) {
                        return !PlayerTrackerHandler.isPlayerTracker(stack);
                    }
                });
            }
        }
        this.addStandardInventorySlots(inventory, this.inventoryLeft, this.inventoryTop);
        // The snapshot is taken once at open so the team sees the chest contents before any
        // change.
        this.updateSnapshotOnly();
    }

    /**
     * The client side uses an empty local container of the right size. Its contents come from
     * server sync.
     */
    public static CardSwapBuilderMenu forClient(int containerId, Inventory inventory, int requestedCardSize) {
        int cardSize = Math.max(1, Math.min(10, requestedCardSize));
        return new CardSwapBuilderMenu(ModMenus.cardSwapBuilderType(cardSize), containerId, inventory, new SimpleContainer(cardSize * cardSize), cardSize, null, null);
    }

    public static CardSwapBuilderMenu forServer(int containerId, Inventory inventory, Container container, int requestedCardSize, ServerPlayer serverPlayer, UUID teamId) {
        int cardSize = Math.max(1, Math.min(10, requestedCardSize));
        return new CardSwapBuilderMenu(ModMenus.cardSwapBuilderType(cardSize), containerId, inventory, container, cardSize, serverPlayer, teamId);
    }

    public int getCardSize() {
        return this.cardSize;
    }

    public int getBuilderSlotCount() {
        return this.builderSlotCount;
    }

    public int getImageWidth() {
        return this.imageWidth;
    }

    public int getImageHeight() {
        // For size 5 this is 114+90 = 204, and it grows by 18 per extra row.
        return 114 + this.cardSize * SLOT_SPACING;
    }

    public int getGridLeft() {
        return this.gridLeft;
    }

    public int getInventoryTop() {
        return this.inventoryTop;
    }

    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * Shift-click moves builder items into the player inventory, filling from its end. Inventory
     * items go into the first free builder slots. The move returns empty when nothing moved, which
     * ends the vanilla shift-click loop.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack stack = ItemStackUtil.empty();
        if (index < 0 || index >= this.slots.size()) {
            return stack;
        }
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return stack;
        }
        ItemStack source = slot.getItem();
        stack = source.copy();
        if (index < this.builderSlotCount) {
            if (!this.moveItemStackTo(source, this.builderSlotCount, this.slots.size(), true)) {
                return ItemStackUtil.empty();
            }
        }
        else if (!this.moveItemStackTo(source, 0, this.builderSlotCount, false)) {
            return ItemStackUtil.empty();
        }
        // An emptied slot is cleared through setByPlayer. A partly moved stack only marks the slot
        // changed.
        if (ItemStackUtil.isEmpty(source)) {
            slot.setByPlayer(ItemStackUtil.empty());
        }
        else {
            slot.setChanged();
        }
        return stack;
    }

    /**
     * Any container change updates both the snapshot and the preview.
     */
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        this.syncPreview();
    }

    /**
     * The preview is also refreshed on every broadcast, so changes made outside slotsChanged are
     * still picked up.
     */
    public void broadcastChanges() {
        super.broadcastChanges();
        this.syncPreview();
    }

    public void removed(Player player) {
        // The final contents are recorded before the menu closes and the container is told to stop
        // being open.
        this.updateSnapshotOnly();
        super.removed(player);
        this.builderContainer.stopOpen(player);
    }

    private void syncPreview() {
        // Only the server-side instance has a player and a team, so the client never touches
        // CardSwapManager.
        if (this.serverPlayer == null || this.teamId == null) {
            return;
        }
        this.updateSnapshotOnly();
        CardSwapManager.updatePreviewCardForTeam(EntityServerUtil.getServer(this.serverPlayer), this.teamId);
    }

    private void updateSnapshotOnly() {
        if (this.teamId == null) {
            return;
        }
        // Each stack is copied, so the snapshot does not share stacks with the live container.
        // Empty slots are stored as the empty stack, not null.
        List<ItemStack> slots = new ArrayList<ItemStack>(this.builderSlotCount);
        for (int i = 0; i < this.builderSlotCount; ++i) {
            ItemStack stack = this.builderContainer.getItem(i);
            slots.add(ItemStackUtil.isEmpty(stack) ? ItemStackUtil.empty() : stack.copy());
        }
        CardSwapManager.updateLiveBuilderSnapshot(this.teamId, slots);
    }
}
