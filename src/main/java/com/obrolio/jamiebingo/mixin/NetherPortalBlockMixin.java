/*
 * Reroutes Nether portal travel from a separate dimension to its partner level, then reuses
 * vanilla's exit-portal search for the arrival. The partner comes from pairedKey or, for players,
 * from netherPortalTarget; with no key, the method returns and vanilla routing runs. A missing
 * partner level triggers one attempt to load the separate levels, and if it is still absent the
 * transition is null. The destination scales the entity's horizontal position by the two dimension
 * types and clamps it to the partner's world border.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps Nether exits on the visiting seed's paired dimension. */
@Mixin(NetherPortalBlock.class)
public abstract class NetherPortalBlockMixin {
    /**
     * The body runs only if this shadow is not bound to the real method, and then it fails at
     * once.
     */
    @Shadow
    private TeleportTransition getExitPortal(ServerLevel level, Entity entity, BlockPos pos,
                                             BlockPos exitPos, boolean toNether, WorldBorder border) {
        throw new AssertionError("Mixin shadow was not transformed");
    }

    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
    private void jamiebingo$routeSeparateNetherPortal(ServerLevel level, Entity entity,
                                                     BlockPos pos, CallbackInfoReturnable<TeleportTransition> cir) {
        if (entity == null || level == null) return;
        MinecraftServer server = level.getServer();
        BingoGameData data = BingoGameData.get(server);

        SeparateDimensionManager.Kind current = SeparateDimensionManager.kindOf(level.dimension());
        // Any level not of kind NETHER sends the traveller to the Nether; from the Nether the
        // target is the Overworld.
        SeparateDimensionManager.Kind otherKind = current == SeparateDimensionManager.Kind.NETHER
                ? SeparateDimensionManager.Kind.OVERWORLD : SeparateDimensionManager.Kind.NETHER;
        ResourceKey<Level> otherKey = SeparateDimensionManager.pairedKey(level.dimension(), otherKind);
        if (otherKey == null && entity instanceof ServerPlayer sp) {
            otherKey = SeparateDimensionManager.netherPortalTarget(server, data, sp, level.dimension());
        }
        if (otherKey == null) return;

        ServerLevel other = server.getLevel(otherKey);
        if (other == null) {
            WorldRegenerationManager.ensureSeparateLevelsLoaded(server, data);
            other = server.getLevel(otherKey);
        }
        if (other == null) {
            cir.setReturnValue(null);
            return;
        }

        WorldBorder border = other.getWorldBorder();
        // The scale is the source coordinate scale divided by the target's: with 1 for the
        // Overworld and 8 for the Nether, x = 800 becomes 100 going in and 100 becomes 800 coming
        // out, while y is kept.
        double scale = DimensionType.getTeleportationScale(level.dimensionType(), other.dimensionType());
        BlockPos destination = border.clampToBounds(entity.getX() * scale, entity.getY(), entity.getZ() * scale);
        // Derived from the target key rather than the current level, so the exit search knows
        // which side it is building on.
        boolean toNether = SeparateDimensionManager.kindOf(otherKey) == SeparateDimensionManager.Kind.NETHER;
        cir.setReturnValue(getExitPortal(other, entity, pos, destination, toNether, border));
    }
}
