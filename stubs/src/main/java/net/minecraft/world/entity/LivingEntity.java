// Stand-in for the host class net.minecraft.world.entity.LivingEntity, not the real one: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Lies down in the bed at the position; true when the entity is now asleep. */
    public boolean startSleeping(BlockPos pos) {
        sleepingPos = pos;
        return true;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, health);
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    // Effects, equipment, climbing, gliding, and the hand's jump and death, which post their events.
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> activeEffects = new java.util.LinkedHashMap<>();
    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);
    private boolean fallFlying;

    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() {
        return java.util.List.copyOf(activeEffects.values());
    }

    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    /** On a ladder: the block at the entity's feet is one. */
    public boolean onClimbable() {
        return level().getBlockState(blockPosition()).is(net.minecraft.world.level.block.Blocks.LADDER);
    }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return getItemBySlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    /** The entity jumps: the jump event is posted. */
    public void jumpFromGround() {
        net.minecraftforge.event.entity.living.LivingEvent.LivingJumpEvent.BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }

    /** The entity dies from the damage: the death event is posted, and unless cancelled its health is 0. */
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        if (net.minecraftforge.event.entity.living.LivingDeathEvent.BUS.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(this, source))) return;
        setHealth(0.0F);
    }
}
