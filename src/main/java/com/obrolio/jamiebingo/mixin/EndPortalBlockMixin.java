/*
 * Reroutes End portal travel from a separate dimension to its partner level and builds the arrival
 * transition itself. The partner key comes from pairedKey, or for players from endPortalTarget.
 * When neither gives a key, the method returns without cancelling, so vanilla routing runs. A
 * missing partner level triggers one attempt to load the separate levels, and if it is still
 * absent the result is null. Arrival in the Overworld prefers the player's respawn point, then the
 * level spawn; arrival in the End uses the End spawn point with a freshly placed platform.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps End portal travel within paired separate dimensions. */
@Mixin(EndPortalBlock.class)
public abstract class EndPortalBlockMixin {
    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
    private void jamiebingo$routeSeparateEndPortal(ServerLevel level, Entity entity,
                                                  BlockPos pos, CallbackInfoReturnable<TeleportTransition> cir) {
        if (entity == null || level == null) return;
        MinecraftServer server = level.getServer();
        BingoGameData data = BingoGameData.get(server);

        SeparateDimensionManager.Kind current = SeparateDimensionManager.kindOf(level.dimension());
        // Any level not of kind END, including an Overworld one, sends the traveller to the End;
        // from the End the target is the Overworld.
        SeparateDimensionManager.Kind otherKind = current == SeparateDimensionManager.Kind.END
                ? SeparateDimensionManager.Kind.OVERWORLD : SeparateDimensionManager.Kind.END;
        ResourceKey<Level> otherKey = SeparateDimensionManager.pairedKey(level.dimension(), otherKind);
        if (otherKey == null && entity instanceof ServerPlayer sp) {
            otherKey = SeparateDimensionManager.endPortalTarget(server, data, sp, level.dimension());
        }
        if (otherKey == null) return;

        ServerLevel other = server.getLevel(otherKey);
        if (other == null) {
            WorldRegenerationManager.ensureSeparateLevelsLoaded(server, data);
            other = server.getLevel(otherKey);
        }
        if (other == null) {
            // Cancelling with null means no teleport happens and vanilla does not pick a
            // destination of its own.
            cir.setReturnValue(null);
            return;
        }

        boolean endToOverworld = SeparateDimensionManager.kindOf(level.dimension()) == SeparateDimensionManager.Kind.END;
        if (endToOverworld && entity instanceof ServerPlayer sp) {
            // A null result means the player has no usable respawn position, and the level spawn
            // below is used instead; non-player entities always take that path.
            TeleportTransition bed = sp.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
            if (bed != null) {
                cir.setReturnValue(bed);
                return;
            }
        }

        BlockPos spawn = endToOverworld ? other.getRespawnData().pos() : ServerLevel.END_SPAWN_POINT;
        Vec3 position = Vec3.atBottomCenterOf(spawn);
        float yaw = endToOverworld ? other.getRespawnData().yaw() : Direction.WEST.toYRot();
        float pitch = endToOverworld ? other.getRespawnData().pitch() : 0f;
        // Listed components are applied relative to the entity's current values: leaving the End
        // keeps velocity and both rotations, entering it keeps velocity and pitch while the yaw is
        // set to face west.
        Set<Relative> relative = endToOverworld
                ? Relative.union(Relative.DELTA, Relative.ROTATION)
                : Relative.union(Relative.DELTA, Set.of(Relative.X_ROT));
        if (!endToOverworld) {
            // Builds the platform at the block under the spawn point, then lowers the arrival
            // position by one block to match that platform position.
            EndPlatformFeature.createEndPlatform(other, BlockPos.containing(position).below(), true);
            position = position.subtract(0.0, 1.0, 0.0);
        }

        cir.setReturnValue(new TeleportTransition(other, position, Vec3.ZERO, yaw,
                pitch, relative, TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET)));
    }
}
