// Stand-in for the host class net.minecraft.server.level.ServerPlayer, not the real one: a player on the
// server, with its game mode and the chat lines it was sent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final List<Component> receivedMessages = new ArrayList<>();
    private final List<Object> receivedPackets = new ArrayList<>();
    public final net.minecraft.server.network.ServerGamePacketListenerImpl connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    public boolean setGameMode(GameType gameType) {
        if (gameMode.getGameModeForPlayer() == gameType) return false;
        gameMode.setGameModeForPlayer(gameType);
        server.deliverGameMode(this, gameType);
        return true;
    }

    private net.minecraft.world.entity.Entity camera;

    /** The entity whose view the player has (a spectator can take another's); the player itself by default. */
    public net.minecraft.world.entity.Entity getCamera() {
        return camera == null ? this : camera;
    }

    public void setCamera(net.minecraft.world.entity.Entity entity) {
        camera = entity;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Chat lines (overlay false) and action-bar lines (overlay true) this player received, in order. */
    public void sendSystemMessage(Component message, boolean overlay) {
        receivedMessages.add(message);
        server.deliverChat(this, message, overlay);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    /** Network messages sent to this player, as its client decoded them. */
    public List<Object> receivedPackets() {
        return receivedPackets;
    }

    public List<Component> receivedMessages() {
        return receivedMessages;
    }

    /**
     * Moves the player into the level at the position (parts named in relatives are added to the
     * current values) with the rotation; true when it moved.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.Relative> relatives,
            float yaw, float pitch, boolean setCamera) {
        if (level == null) return false;
        double nx = relatives.contains(net.minecraft.world.entity.Relative.X) ? getX() + x : x;
        double ny = relatives.contains(net.minecraft.world.entity.Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(net.minecraft.world.entity.Relative.Z) ? getZ() + z : z;
        float nyaw = relatives.contains(net.minecraft.world.entity.Relative.Y_ROT) ? getYRot() + yaw : yaw;
        float npitch = relatives.contains(net.minecraft.world.entity.Relative.X_ROT) ? getXRot() + pitch : pitch;
        if (level() != level) {
            level().removeEntity(this);
            setServerLevel(level);
            level.addFreshEntity(this);
        }
        setPos(nx, ny, nz);
        setYRot(nyaw);
        setXRot(npitch);
        return true;
    }

    /**
     * The player's hand breaks the block at pos, as the host's game mode does: the break event is
     * posted with the block's state, and unless a listener cancelled it the block is removed.
     */
    public boolean breakBlock(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = level().getBlockState(pos);
        if (state.isAir()) return false;
        if (net.minecraftforge.event.level.BlockEvent.BreakEvent.BUS.post(new net.minecraftforge.event.level.BlockEvent.BreakEvent(level(), pos, state, this, 0))) return false;
        return level().setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * The player's hand places the block at pos: the block is set and the place event is posted; a
     * cancelled placement is undone.
     */
    public boolean placeBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.level.block.state.BlockState before = level().getBlockState(pos);
        level().setBlock(pos, state, 3);
        if (net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent.BUS.post(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(level(), pos, state, level().getBlockState(pos.below()), this))) {
            level().setBlock(pos, before, 3);
            return false;
        }
        return true;
    }

    // ---- Menus, ticking and dropping ----

    private int containerCounter;

    /**
     * Opens the provider's menu: an open one is closed first, the new menu gets the next container
     * id and becomes containerMenu, and the local client opens its screen. Empty when the provider
     * built no menu.
     */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        containerMenu = menu;
        net.minecraft.client.gui.screens.MenuScreens.open(this, menu, provider.getDisplayName());
        return java.util.OptionalInt.of(containerCounter);
    }

    /** Closes the open menu (the menu's removed runs) and, as the host's close message does, its screen on the local client. */
    public void closeContainer() {
        if (containerMenu == null) return;
        net.minecraft.world.inventory.AbstractContainerMenu menu = containerMenu;
        containerMenu.removed(this);
        containerMenu = null;
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft != null) minecraft.execute(() -> {
            if (minecraft.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen && screen.getMenu() == menu) minecraft.setScreen(null);
        });
    }

    /** Each server tick: the open menu sends its changes, as the host's player tick does. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) containerMenu.broadcastChanges();
    }

    /** Drops the stack at the player's feet as an item entity; null for an empty stack. */
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean throwRandomly, net.minecraft.util.Prediction prediction) {
        if (stack == null || stack.isEmpty()) return null;
        net.minecraft.world.entity.item.ItemEntity entity = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getY(), getZ(), stack);
        entity.setThrower(this);
        level().addFreshEntity(entity);
        return entity;
    }

    /** The player dies: unless a listener cancelled the death, everything in the inventory drops at its feet. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        if (!isDeadOrDying()) return;
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            drop(getInventory().getItem(i), true, null);
            getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
        }
    }

    /**
     * Where the player respawns. The stand-in has no beds or anchors, so it is the overworld's spawn
     * (useCharge has nothing to use up).
     */
    public net.minecraft.world.level.portal.TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge,
            net.minecraft.world.level.portal.TeleportTransition.PostTeleportTransition postTransition) {
        ServerLevel overworld = server.overworld();
        net.minecraft.world.level.storage.LevelData.RespawnData spawn = overworld.getRespawnData();
        return new net.minecraft.world.level.portal.TeleportTransition(overworld, net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn.pos()),
                net.minecraft.world.phys.Vec3.ZERO, spawn.yaw(), spawn.pitch(), java.util.Set.of(), postTransition);
    }
}
