// Stand-in for the host class net.minecraft.world.entity.Entity, not the real one: an id, a level, a
// position, a rotation, tags and the tick count. No physics.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    private final Set<String> tags = new HashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    public int tickCount;
    protected final RandomSource random = RandomSource.create();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Component getName() {
        return Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() {
        return getName();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public void tick() {
        tickCount++;
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED,
        DISCARDED,
        CHANGED_DIMENSION
    }

    public RandomSource getRandom() {
        return random;
    }

    /** A player's right click on this entity; a plain entity does nothing with it. */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    private boolean invisible;
    private boolean noGravity;
    private boolean customNameVisible;
    private Component customName;
    private double fallDistance;
    private Vec3 deltaMovement = Vec3.ZERO;

    /** The entity's tags (the same set as getTags). */
    public Set<String> entityTags() {
        return tags;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    /** Reads saved values; the stand-in entity itself keeps none (subclasses read theirs). */
    public void load(net.minecraft.world.level.storage.ValueInput input) {
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    // Riding and the movement state the player's input sets (no physics: a test's hand sets it).
    private Entity vehicle;
    private boolean shiftKeyDown;
    private boolean swimming;
    private boolean sprinting;
    private boolean onGround;

    public Entity getVehicle() {
        return vehicle;
    }

    /** Whether a rider of this entity sits (rather than stands). */
    public boolean shouldRiderSit() {
        return true;
    }

    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** Mounts the vehicle: the mount event is posted, and unless cancelled this entity rides it. */
    public boolean startRiding(Entity vehicle) {
        if (net.minecraftforge.event.entity.EntityMountEvent.BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, true))) return false;
        this.vehicle = vehicle;
        return true;
    }

    /** The unit vector the entity looks along, from its rotation. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public float getEyeHeight() {
        return 0.0F;
    }

    public Vec3 getEyePosition() {
        return position().add(0, getEyeHeight(), 0);
    }

    /** The weapon this entity hits with; none for a plain entity. */
    public net.minecraft.world.item.ItemStack getWeaponItem() {
        return null;
    }

}
