// Stand-in for the host class net.minecraft.world.level.block.EndPortalBlock, not the real one.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EndPortalBlock extends Block {
    public EndPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Into the End: onto the obsidian platform at the End spawn point, facing west. Out of the End: a player
     * goes to its respawn position, anything else to the overworld spawn.
     */
    public net.minecraft.world.level.portal.TeleportTransition getPortalDestination(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos) {
        boolean toEnd = level.dimension() != net.minecraft.world.level.Level.END;
        net.minecraft.server.level.ServerLevel target = level.getServer().getLevel(toEnd ? net.minecraft.world.level.Level.END : net.minecraft.world.level.Level.OVERWORLD);
        if (target == null) return null;
        net.minecraft.world.level.portal.TeleportTransition.PostTeleportTransition after =
                net.minecraft.world.level.portal.TeleportTransition.PLAY_PORTAL_SOUND.then(net.minecraft.world.level.portal.TeleportTransition.PLACE_PORTAL_TICKET);
        if (!toEnd) {
            if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
                return player.findRespawnPositionAndUseSpawnBlock(false, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING);
            }
            // Non-player entities land at the bottom centre of the stored respawn position as it
            // stands; the game first passes that position through the entity's own spawn-location
            // adjustment.
            return new net.minecraft.world.level.portal.TeleportTransition(target, net.minecraft.world.phys.Vec3.atBottomCenterOf(target.getRespawnData().pos()),
                    net.minecraft.world.phys.Vec3.ZERO, 0.0F, 0.0F,
                    net.minecraft.world.entity.Relative.union(net.minecraft.world.entity.Relative.DELTA, net.minecraft.world.entity.Relative.ROTATION), after);
        }
        net.minecraft.world.phys.Vec3 position = net.minecraft.world.phys.Vec3.atBottomCenterOf(net.minecraft.server.level.ServerLevel.END_SPAWN_POINT);
        net.minecraft.world.level.levelgen.feature.EndPlatformFeature.createEndPlatform(target, net.minecraft.core.BlockPos.containing(position).below(), true);
        if (entity instanceof net.minecraft.server.level.ServerPlayer) position = position.subtract(0.0, 1.0, 0.0);
        return new net.minecraft.world.level.portal.TeleportTransition(target, position, net.minecraft.world.phys.Vec3.ZERO,
                net.minecraft.core.Direction.WEST.toYRot(), 0.0F,
                net.minecraft.world.entity.Relative.union(net.minecraft.world.entity.Relative.DELTA, java.util.Set.of(net.minecraft.world.entity.Relative.X_ROT)), after);
    }
}
