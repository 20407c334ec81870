// Stand-in for the host class net.minecraftforge.event.entity.player.PlayerEvent, not the real one.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Unlike the host class, which extends LivingEvent, this stub stands alone, so a PlayerEvent is
 * not a LivingEvent here.
 */
public abstract class PlayerEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    public static final class PlayerLoggedInEvent extends PlayerEvent {
        public static final EventBus<PlayerLoggedInEvent> BUS = EventBus.create(PlayerLoggedInEvent.class);

        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static final class PlayerLoggedOutEvent extends PlayerEvent {
        public static final EventBus<PlayerLoggedOutEvent> BUS = EventBus.create(PlayerLoggedOutEvent.class);

        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    /** The player came back to life after dying (or left the End). */
    public static final class PlayerRespawnEvent extends PlayerEvent {
        public static final EventBus<PlayerRespawnEvent> BUS = EventBus.create(PlayerRespawnEvent.class);

        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

        public boolean isEndConquered() {
            return endConquered;
        }
    }

    /** The player picked up (part of) an item entity; stack is what went into the inventory. */
    public static final class ItemPickupEvent extends PlayerEvent {
        public static final EventBus<ItemPickupEvent> BUS = EventBus.create(ItemPickupEvent.class);

        private final net.minecraft.world.entity.item.ItemEntity originalEntity;
        private final net.minecraft.world.item.ItemStack stack;

        public ItemPickupEvent(Player player, net.minecraft.world.entity.item.ItemEntity originalEntity, net.minecraft.world.item.ItemStack stack) {
            super(player);
            this.originalEntity = originalEntity;
            this.stack = stack;
        }

        public net.minecraft.world.entity.item.ItemEntity getOriginalEntity() {
            return originalEntity;
        }

        public net.minecraft.world.item.ItemStack getStack() {
            return stack;
        }
    }

    /** The player took a crafted item out of a crafting result slot. */
    public static final class ItemCraftedEvent extends PlayerEvent {
        public static final EventBus<ItemCraftedEvent> BUS = EventBus.create(ItemCraftedEvent.class);

        private final net.minecraft.world.item.ItemStack crafting;
        private final net.minecraft.world.Container craftMatrix;

        public ItemCraftedEvent(Player player, net.minecraft.world.item.ItemStack crafting, net.minecraft.world.Container craftMatrix) {
            super(player);
            this.crafting = crafting;
            this.craftMatrix = craftMatrix;
        }

        public net.minecraft.world.item.ItemStack getCrafting() {
            return crafting;
        }

        public net.minecraft.world.Container getInventory() {
            return craftMatrix;
        }
    }

    /** The player took a smelted item out of a furnace. */
    public static final class ItemSmeltedEvent extends PlayerEvent {
        public static final EventBus<ItemSmeltedEvent> BUS = EventBus.create(ItemSmeltedEvent.class);

        private final net.minecraft.world.item.ItemStack smelting;

        public ItemSmeltedEvent(Player player, net.minecraft.world.item.ItemStack smelting) {
            super(player);
            this.smelting = smelting;
        }

        public net.minecraft.world.item.ItemStack getSmelting() {
            return smelting;
        }
    }
}
