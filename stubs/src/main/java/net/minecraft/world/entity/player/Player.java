// Stand-in for the host class net.minecraft.world.entity.player.Player, not the real one: a profile, an
// inventory and the open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    /** The player's own inventory as a menu, which the inventory screen shows. */
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory);
    /** The menu the player has open; null while none (other than the own inventory) is. */
    public AbstractContainerMenu containerMenu;
    private int enchantmentSeed;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.id());
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public net.minecraft.server.players.NameAndId nameAndId() {
        return new net.minecraft.server.players.NameAndId(profile.id(), profile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** After an enchanting-table use: the table's next offers come from a new seed. */
    public void onEnchantmentPerformed(ItemStack enchantedItem, int levelCost) {
        enchantmentSeed = random.nextInt();
    }

    @Override
    public Component getName() {
        return Component.literal(profile.name());
    }

    public abstract boolean isCreative();

    public void displayClientMessage(Component message, boolean overlay) {
    }

    /** Plays a sound at the player for those around; the stand-in has no sound output. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    /** The experience level. */
    public int experienceLevel;

    public void setExperienceLevels(int level) {
        experienceLevel = level;
    }

    /** Adds (or with a negative count removes) levels: the level change event is posted first and may cancel it. */
    public void giveExperienceLevels(int levels) {
        if (net.minecraftforge.event.entity.player.PlayerXpEvent.LevelChange.BUS.post(new net.minecraftforge.event.entity.player.PlayerXpEvent.LevelChange(this, levels))) return;
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    public net.minecraft.world.food.FoodData getFoodData() {
        return foodData;
    }

    /** The player's hand tires the player (sprinting, jumping, fighting): exhaustion that uses up food. */
    public void causeFoodExhaustion(float exhaustion) {
        foodData.addExhaustion(exhaustion);
    }

    /** Each tick the food data uses up the exhaustion, as the host's player tick does. */
    @Override
    public void tick() {
        super.tick();
        foodData.tick();
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** A player's equipment is in its inventory: the selected slot, armour in 36-39 (feet first), the off hand in 40. */
    @Override
    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case FEET -> inventory.getItem(Inventory.INVENTORY_SIZE);
            case LEGS -> inventory.getItem(Inventory.INVENTORY_SIZE + 1);
            case CHEST -> inventory.getItem(Inventory.INVENTORY_SIZE + 2);
            case HEAD -> inventory.getItem(Inventory.INVENTORY_SIZE + 3);
            case OFFHAND -> inventory.getItem(Inventory.INVENTORY_SIZE + 4);
        };
    }
}
