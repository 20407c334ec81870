/*
 * Equalizes random outcomes of player-caused game events through CompetitiveRngManager. Experience
 * from entities a server player kills, and from blocks one breaks, is replaced by the equalized
 * value for an entity-type or block domain. Interacting with a villager or an untamed animal
 * reseeds the target's own random source from the player's next action seed. When equalization is
 * off, the manager returns the observed values and the Long.MIN_VALUE fallback unchanged, so
 * vanilla behaviour is kept.
 */
package com.obrolio.jamiebingo.rng;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.feline.Ocelot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public final class CompetitiveRngEvents {
    private CompetitiveRngEvents() {}

    public static void onLivingExperienceDrop(LivingExperienceDropEvent event) {
        // Only drops credited to a server player are equalized; drops with no attacking player
        // keep their vanilla experience.
        if (!(event.getAttackingPlayer() instanceof ServerPlayer player)) return;
        String entityId = CompetitiveRngManager.entityDomain(event.getEntity());
        event.setDroppedExperience(CompetitiveRngManager.equalizeObservedInt(player, "xp:entity:" + entityId, event.getDroppedExperience()));
    }

    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        Identifier id = BuiltInRegistries.BLOCK.getKey(event.getState().getBlock());
        // Blocks missing from the registry all share the single domain xp:block:unknown.
        event.setExpToDrop(CompetitiveRngManager.equalizeObservedInt(player, "xp:block:" + (id == null ? "unknown" : id.toString()), event.getExpToDrop()));
    }

    public static void onEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();

        if (target instanceof AbstractVillager) {
            long merchantSeed = CompetitiveRngManager.nextActionSeed(player, "merchant_offers:" + CompetitiveRngManager.entityDomain(target), Long.MIN_VALUE);
            // Long.MIN_VALUE is the fallback returned when no session applies, so in that case the
            // villager's random is left untouched.
            if (merchantSeed != Long.MIN_VALUE) target.getRandom().setSeed(merchantSeed);
        }

        // Wolves never receive the taming reseed.
        if (target instanceof Wolf) return;
        boolean untamed = target instanceof TamableAnimal animal && !animal.isTame();
        // Ocelots count as untamed whatever their state.
        untamed |= target instanceof Ocelot;
        untamed |= target instanceof AbstractHorse horse && !horse.isTamed();
        if (!untamed) return;

        long seed = CompetitiveRngManager.nextActionSeed(player, "taming:" + CompetitiveRngManager.entityDomain(target), Long.MIN_VALUE);
        if (seed != Long.MIN_VALUE) target.getRandom().setSeed(seed);
    }
}
