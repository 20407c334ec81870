/*
 * Turns three player actions into quest progress, and each does nothing unless the player's quest
 * is active. Mounting sorts the vehicle into one of four kinds and records it toward a quest for
 * sitting four ways. Sleeping checks the bed block for two bed quests. Cartography completes
 * either the copy quest or the expand quest.
 */
package com.obrolio.jamiebingo.quest;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Cushion;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.level.block.Blocks;

public final class Update263Quests {
    private Update263Quests() {}

    public static void mounted(ServerPlayer player, Entity vehicle) {
        if (!QuestEvents.isQuestActive(player)) return;
        // The first matching check wins. A living mount counts only if it seats its rider, and any
        // other vehicle yields null and records nothing.
        String kind = vehicle instanceof Cushion ? "cushion"
                : vehicle instanceof AbstractBoat ? "boat"
                : vehicle instanceof AbstractMinecart ? "minecart"
                : vehicle instanceof LivingEntity living && living.shouldRiderSit() ? "rideable_mob" : null;
        if (kind != null) {
            QuestTracker.recordObtainedRequirements(player, "quest.sit_in_4_unique_ways", Set.of("minecraft:" + kind));
        }
    }

    public static void slept(ServerPlayer player, BlockPos pos) {
        if (!QuestEvents.isQuestActive(player)) return;
        // Any bed that is not a straw bed is recorded as "regular_bed", so sleeping in one of each
        // kind fills the two-bed quest.
        boolean straw = player.level().getBlockState(pos).is(Blocks.STRAW_BED);
        if (straw) QuestTracker.complete(player, "quest.sleep_in_a_straw_bed");
        QuestTracker.recordObtainedRequirements(player, "quest.sleep_in_both_bed_types",
                Set.of("minecraft:" + (straw ? "straw_bed" : "regular_bed")));
    }

    public static void cartography(ServerPlayer player, boolean copy) {
        if (!QuestEvents.isQuestActive(player)) return;
        QuestTracker.complete(player, copy ? "quest.copy_a_map_at_a_cartography_table" : "quest.expand_a_map_at_a_cartography_table");
    }
}
