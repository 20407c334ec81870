// Stand-in for the host class net.minecraft.world.level.block.NetherPortalBlock, not the real one: a
// portal block lying along an axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public NetherPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().withProperty(AXIS, Direction.Axis.X));
    }

    /** The overworld for a portal in the nether, else the nether, at the scaled position inside its border. */
    public net.minecraft.world.level.portal.TeleportTransition getPortalDestination(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> destination =
                level.dimension() == net.minecraft.world.level.Level.NETHER ? net.minecraft.world.level.Level.OVERWORLD : net.minecraft.world.level.Level.NETHER;
        net.minecraft.server.level.ServerLevel target = level.getServer().getLevel(destination);
        if (target == null) return null;
        net.minecraft.world.level.border.WorldBorder border = target.getWorldBorder();
        double scale = net.minecraft.world.level.dimension.DimensionType.getTeleportationScale(level.dimensionType(), target.dimensionType());
        net.minecraft.core.BlockPos exit = border.clampToBounds(entity.getX() * scale, entity.getY(), entity.getZ() * scale);
        return getExitPortal(target, entity, pos, exit, destination == net.minecraft.world.level.Level.NETHER, border);
    }

    /** The stand-in neither searches for nor builds an exit portal: the entity arrives at the exit position. */
    private net.minecraft.world.level.portal.TeleportTransition getExitPortal(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos exitPos,
            boolean toNether, net.minecraft.world.level.border.WorldBorder border) {
        return new net.minecraft.world.level.portal.TeleportTransition(level, net.minecraft.world.phys.Vec3.atBottomCenterOf(exitPos),
                net.minecraft.world.phys.Vec3.ZERO, entity.getYRot(), entity.getXRot(), java.util.Set.of(),
                net.minecraft.world.level.portal.TeleportTransition.PLAY_PORTAL_SOUND.then(net.minecraft.world.level.portal.TeleportTransition.PLACE_PORTAL_TICKET));
    }
}
