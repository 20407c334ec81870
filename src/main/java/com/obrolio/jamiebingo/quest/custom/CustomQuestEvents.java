/*
 * Turns Forge player events into (action, target id, amount) records and feeds them to every
 * active custom quest that DropQuestTracker accepts for the player. A per-player tick handler also
 * tracks movement on every tick and, every twentieth tick, scans inventory, active effects, biome
 * and dimension. A quest whose code words contain a connector is parsed on each use into clauses
 * joined by AND or OR. Each clause keeps its own counter in an int array, while single-clause
 * quests write straight to QuestTracker. Per-player maps keyed by UUID hold state that
 * resetForGame clears. In drop mode, distinct-value sets and clause arrays live on
 * DropQuestProgress instead.
 */
package com.obrolio.jamiebingo.quest.custom;

import com.obrolio.jamiebingo.data.PlaySettingsEvents;
import com.obrolio.jamiebingo.dropslots.DropQuestProgress;
import com.obrolio.jamiebingo.dropslots.DropQuestTracker;
import com.obrolio.jamiebingo.quest.ObtainListQuestRegistry;
import com.obrolio.jamiebingo.quest.QuestEvents;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.util.DamageSourceUtil;
import com.obrolio.jamiebingo.util.EntityTickUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ItemStackComponentUtil;
import com.obrolio.jamiebingo.util.ItemStackUtil;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Records custom quest progress from Forge gameplay events. */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class CustomQuestEvents {
    /**
     * Per player UUID, a key maps to the lowercased distinct values already counted. The key is
     * the quest id for a single-clause quest, or quest id plus "#" plus clause index for a clause.
     * It is used only when the player is not in drop mode.
     */
    private static final Map<UUID, Map<String, Set<String>>> UNIQUE_PROGRESS = new HashMap<>();
    /**
     * The last placement seen per player, compared against the next one so that an identical
     * repeat is not counted twice.
     */
    private static final Map<UUID, PlacementStamp> LAST_PLACEMENT = new HashMap<>();
    /**
     * Per player, holds at most one entry: the last position under the current movement action.
     * recordMovement removes every other action's entry, so switching mode always starts measuring
     * again from scratch.
     */
    private static final Map<UUID, Map<CustomQuestSpec.Action, Vec3>> LAST_MOVEMENT_POSITION =
            new HashMap<>();
    /**
     * Fractions of a metre carried forward per player and per movement action until they add up to
     * a whole metre. These are not cleared when the action changes, so a leftover resumes the next
     * time that same action is used.
     */
    private static final Map<UUID, Map<CustomQuestSpec.Action, Double>> MOVEMENT_REMAINDER =
            new HashMap<>();
    /**
     * Per player, a quest id maps to one counter per clause. The array is replaced with zeros
     * whenever its length no longer equals the quest's clause count.
     */
    private static final Map<UUID, Map<String, int[]>> CLAUSE_PROGRESS = new HashMap<>();
    private CustomQuestEvents() {}

    /**
     * Equality covers all three fields, so only the same block id at the same packed position in
     * the same tick counts as a repeat.
     */
    private record PlacementStamp(long gameTick, long blockPosition, String blockId) {}
    /**
     * One parsed condition of a quest. When parsed from code words its amount is at least 1, which
     * setClauseProgress relies on when it divides by it.
     */
    private record RuleClause(CustomQuestSpec.Action action, String target, int amount,
            CustomQuestSpec.TargetGroup group, boolean unique) {}
    /**
     * Connector i joins clause i and clause i + 1, so a code-word parse always yields one
     * connector fewer than clauses.
     */
    private record ParsedRule(List<RuleClause> clauses, List<String> connectors) {}

    /**
     * Runs for each server player tick. Movement is sampled every tick, and the state scans run
     * only when the tick count is a multiple of 20 (once a second at the normal 20 ticks per
     * second). Quests that ObtainListQuestRegistry reports as observed are skipped. Event-driven
     * actions fall through to the default branches, because record counts them when their events
     * fire.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent.Post event) {
        if (!(event.player() instanceof ServerPlayer player)) return;
        recordMovement(player);
        if (EntityTickUtil.getTickCount(player) % 20 != 0) return;
        for (CustomQuestSpec quest : CustomQuestRegistry.active()) {
            if (!DropQuestTracker.accepts(player, quest.id())) continue;
            if (ObtainListQuestRegistry.observeCustomInventory(player, quest)) continue;
            ParsedRule rule = parsedRule(quest);
            // A multi-clause quest scans each state clause separately and then skips the
            // single-clause dispatch below.
            if (rule.clauses().size() > 1) {
                for (int index = 0; index < rule.clauses().size(); index++) {
                    RuleClause clause = rule.clauses().get(index);
                    switch (clause.action()) {
                        case OBTAIN -> scanInventoryClause(player, quest, rule, index, clause);
                        case GAIN_EFFECT -> scanEffectClause(player, quest, rule, index, clause);
                        case VISIT_BIOME -> scanBiomeClause(player, quest, rule, index, clause);
                        case VISIT_DIMENSION -> scanDimensionClause(player, quest, rule, index, clause);
                        default -> {}
                    }
                }
                continue;
            }
            switch (quest.action()) {
                case OBTAIN -> scanInventory(player, quest);
                case GAIN_EFFECT -> scanEffects(player, quest);
                case VISIT_BIOME -> scanBiome(player, quest);
                case VISIT_DIMENSION -> scanDimension(player, quest);
                default -> {}
            }
        }
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        // Each jump adds 1 with an empty target; movement actions ignore the target when matching.
        if (event.getEntity() instanceof ServerPlayer player)
            record(player, CustomQuestSpec.Action.JUMP, "", 1);
    }

    /**
     * Measures distance moved since the last tick under the same movement action. A tick with no
     * action, such as the airborne part of a jump, clears the start point. Because of that,
     * distance covered in the air is not counted and the next step on the ground starts fresh.
     */
    private static void recordMovement(ServerPlayer player) {
        CustomQuestSpec.Action action = movementAction(player);
        UUID id = EntityUtil.getUUID(player);
        Map<CustomQuestSpec.Action, Vec3> positions =
                LAST_MOVEMENT_POSITION.computeIfAbsent(id, ignored -> new HashMap<>());
        if (action == null) {
            positions.clear();
            return;
        }
        Vec3 now = player.position();
        Vec3 previous = positions.put(action, now);
        positions.keySet().removeIf(selected -> selected != action);
        // The first tick under a new action only stores the start point.
        if (previous == null) return;

        double travelled = previous.distanceTo(now);
        // A step over 16 blocks in one tick, such as a teleport, or a non-finite or zero distance,
        // is discarded but still becomes the new start point.
        if (!Double.isFinite(travelled) || travelled <= 0 || travelled > 16) return;
        // QuestEvents receives the raw fractional distance each tick, before whole-metre rounding.
        QuestEvents.moved(player, action, travelled);
        Map<CustomQuestSpec.Action, Double> remainders =
                MOVEMENT_REMAINDER.computeIfAbsent(id, ignored -> new HashMap<>());
        // Only whole metres reach record, and the fraction is kept. With 0.4 stored and a 0.7
        // step, the total is 1.1, so 1 metre is recorded and 0.1 is carried forward.
        double total = remainders.getOrDefault(action, 0D) + travelled;
        int wholeMetres = (int) Math.floor(total);
        remainders.put(action, total - wholeMetres);
        if (wholeMetres > 0) record(player, action, "", wholeMetres);
    }

    /**
     * The order of the checks sets precedence when several states hold at once. Crouching counts
     * only on the ground, sprinting while swimming counts as SWIM, and flying or gliding beats
     * sprinting. Any other airborne state returns null.
     */
    private static CustomQuestSpec.Action movementAction(ServerPlayer player) {
        if (player.isCrouching() && player.onGround()) return CustomQuestSpec.Action.CROUCH;
        if (player.isSwimming()) return CustomQuestSpec.Action.SWIM;
        if (player.getVehicle() instanceof Boat) return CustomQuestSpec.Action.BOAT;
        if (player.onClimbable()) return CustomQuestSpec.Action.CLIMB;
        if (player.getAbilities().flying || player.isFallFlying()) return CustomQuestSpec.Action.FLY;
        if (player.isSprinting()) return CustomQuestSpec.Action.SPRINT;
        if (player.onGround()) return CustomQuestSpec.Action.WALK;
        return null;
    }
    /**
     * The crafted stack's count is the amount, so crafting 4 planks at once adds 4.
     */
    @SubscribeEvent public static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            recordItem(player, CustomQuestSpec.Action.CRAFT, event.getCrafting());
    }
    @SubscribeEvent public static void onSmelt(PlayerEvent.ItemSmeltedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            recordItem(player, CustomQuestSpec.Action.SMELT, event.getSmelting());
    }
    /**
     * Fires when use finishes, and adds 1 per use whatever the stack size.
     */
    @SubscribeEvent public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof ServerPlayer player)
            record(player, CustomQuestSpec.Action.EAT, itemId(event.getItem()), 1);
    }
    @SubscribeEvent public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // An unregistered block yields an empty target.
            Identifier id = ForgeRegistries.BLOCKS.getKey(event.getState().getBlock());
            record(player, CustomQuestSpec.Action.BREAK, id == null ? "" : id.toString(), 1);
        }
    }
    @SubscribeEvent public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Identifier id = ForgeRegistries.BLOCKS.getKey(event.getPlacedBlock().getBlock());
        String blockId = id == null ? "" : id.toString();
        // Skips a repeat of the same block at the same position in the same tick.
        PlacementStamp stamp = new PlacementStamp(EntityTickUtil.getTickCount(player),
                event.getPos().asLong(), blockId);
        UUID playerId = EntityUtil.getUUID(player);
        PlacementStamp previous = LAST_PLACEMENT.put(playerId, stamp);
        // The first placement has no previous stamp, so equals returns false and it is counted.
        if (!stamp.equals(previous)) record(player, CustomQuestSpec.Action.PLACE, blockId, 1);
    }
    @SubscribeEvent public static void onBreed(BabyEntitySpawnEvent event) {
        // Progress goes to the player the event credits as causing the birth, with the child's
        // entity type as the target.
        if (event.getCausedByPlayer() instanceof ServerPlayer player && event.getChild() != null) {
            Identifier id = ForgeRegistries.ENTITY_TYPES.getKey(event.getChild().getType());
            record(player, CustomQuestSpec.Action.BREED, id == null ? "" : id.toString(), 1);
        }
    }
    @SubscribeEvent public static void onTame(AnimalTameEvent event) {
        if (event.getTamer() instanceof ServerPlayer player && event.getAnimal() != null) {
            Identifier id =
                    ForgeRegistries.ENTITY_TYPES.getKey(event.getAnimal().getType());
            record(player, CustomQuestSpec.Action.TAME, id == null ? "" : id.toString(), 1);
        }
    }
    @SubscribeEvent public static void onTrade(TradeWithVillagerEvent event) {
        // The target is the trader's entity type id, not a profession.
        if (event.getEntity() instanceof ServerPlayer player && event.getAbstractVillager() != null) {
            Identifier id =
                    ForgeRegistries.ENTITY_TYPES.getKey(event.getAbstractVillager().getType());
            record(player, CustomQuestSpec.Action.TRADE_WITH, id == null ? "" : id.toString(), 1);
        }
    }
    /**
     * Handles two cases. When a player dies, DIE_TO is recorded for them and KILL for any other
     * player who caused it, then QuestEvents is told and the method returns. When any other entity
     * dies, a player credited directly or through a projectile they own gets KILL with the
     * victim's type id.
     */
    @SubscribeEvent public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Entity source = DamageSourceUtil.getEntity(event.getSource());
            Entity direct = DamageSourceUtil.getDirectEntity(event.getSource());
            // The attributed source entity is preferred over the direct one, so an arrow's shooter
            // is used rather than the arrow itself.
            Entity killer = source != null ? source : direct;
            // With no entity involved, such as a fall, the damage source's message id becomes the
            // target. A killing player shows up as "minecraft:player".
            String id = killer == null ? event.getSource().getMsgId() : entityId(killer);
            record(player, CustomQuestSpec.Action.DIE_TO, id, 1);
            ServerPlayer killingPlayer = source instanceof ServerPlayer other ? other
                    : direct instanceof Projectile projectile && projectile.getOwner()
                            instanceof ServerPlayer owner ? owner : null;
            // Dying to your own attack does not give you a player kill.
            if (killingPlayer != null && killingPlayer != player)
                record(killingPlayer, CustomQuestSpec.Action.KILL, "minecraft:player", 1);
            QuestEvents.playerDied(player, id, killingPlayer);
            return;
        }
        ServerPlayer killer = null;
        Entity source = DamageSourceUtil.getEntity(event.getSource());
        Entity direct = DamageSourceUtil.getDirectEntity(event.getSource());
        // A player's own hit is checked before a projectile's owner.
        if (source instanceof ServerPlayer player) killer = player;
        else if (direct instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer owner) killer = owner;
        if (killer != null)
            record(killer, CustomQuestSpec.Action.KILL, entityId(event.getEntity()), 1);
        QuestEvents.entityDied(event.getEntity(), entityId(event.getEntity()), killer, source, direct);
    }

    /**
     * Non-unique progress is the total count of matching items held (starter kit items are given,
     * not found). It goes through advanceTo, so dropping items never lowers progress already reached.
     */
    private static void scanInventory(ServerPlayer player, CustomQuestSpec quest) {
        // count sums stack totals for non-unique progress, while distinct keeps each non-blank
        // matching id once for unique progress.
        int count = 0; Set<String> distinct = new HashSet<>();
        for (Map.Entry<String, Integer> held : PlaySettingsEvents.foundItems(player).entrySet()) {
            String item = held.getKey();
            // A group match or a lenient id match is enough. For example, with group LOGS, 3 oak
            // logs and 2 birch logs give a count of 5.
            if (groupMatches(quest.targetGroup(), CustomQuestSpec.Action.OBTAIN, item)
                    || matches(quest.target(), item)) {
                count += held.getValue(); if (!item.isBlank()) distinct.add(item);
            }
        }
        if (quest.unique()) distinct.forEach(item -> recordUnique(player, quest, item));
        else advanceTo(player, quest, count);
    }

    /**
     * With the EFFECTS group, progress is the number of matching active effects, because that
     * group matches every effect. With a specific target, or any other group, one matching effect
     * raises progress straight to the quest amount. For example, holding speed on a quest asking
     * for speed with amount 3 gives 3.
     */
    private static void scanEffects(ServerPlayer player, CustomQuestSpec quest) {
        Set<String> matching = new HashSet<>();
        player.getActiveEffects().forEach(effect -> {
            Identifier id = ForgeRegistries.MOB_EFFECTS.getKey(effect.getEffect().value());
            String effectId = id == null ? "" : id.toString();
            if (groupMatches(quest.targetGroup(), CustomQuestSpec.Action.GAIN_EFFECT, effectId)
                    || matches(quest.target(), effectId)) matching.add(effectId);
        });
        if (quest.unique()) {
            matching.forEach(value -> recordUnique(player, quest, value));
        } else if (quest.targetGroup() == CustomQuestSpec.TargetGroup.EFFECTS) {
            advanceTo(player, quest, matching.size());
        } else {
            advanceTo(player, quest, matching.isEmpty() ? 0 : quest.amount());
        }
    }

    private static void scanBiome(ServerPlayer player, CustomQuestSpec quest) {
        // A biome without a registry key yields an empty id.
        String id = player.level().getBiome(player.blockPosition()).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("");
        if (groupMatches(quest.targetGroup(), CustomQuestSpec.Action.VISIT_BIOME, id)
                || matches(quest.target(), id)) {
            // Standing in a matching biome completes a non-unique quest at once. A unique quest
            // instead counts distinct biomes visited.
            if (quest.unique()) recordUnique(player, quest, id); else advanceTo(player, quest, quest.amount());
        }
    }

    /** The player's dimension id; a managed play dimension counts as the vanilla dimension of its kind. */
    private static String dimensionId(ServerPlayer player) {
        SeparateDimensionManager.Kind kind = SeparateDimensionManager.kindOf(player.level().dimension());
        return kind != null ? "minecraft:" + kind.path() : player.level().dimension().identifier().toString();
    }

    /**
     * Works like scanBiome, but uses the vanilla-normalised dimension id.
     */
    private static void scanDimension(ServerPlayer player, CustomQuestSpec quest) {
        String id = dimensionId(player);
        if (groupMatches(quest.targetGroup(), CustomQuestSpec.Action.VISIT_DIMENSION, id)
                || matches(quest.target(), id)) {
            if (quest.unique()) recordUnique(player, quest, id);
            else advanceTo(player, quest, quest.amount());
        }
    }

    private static void recordItem(ServerPlayer player, CustomQuestSpec.Action action,
            ItemStack stack) {
        // The amount is the stack size with a floor of 1, so a null or empty stack still counts
        // once, with an empty target.
        record(player, action, itemId(stack), Math.max(1, stack == null ? 1 : stack.getCount()));
    }

    /**
     * Central dispatch for event-driven progress. A multi-clause quest gives the amount to every
     * clause whose action and target match, so one event can advance several clauses. A
     * single-clause quest needs the same action and a matching target. It then either adds the
     * value to its distinct set or adds the amount, capped at the quest amount by QuestTracker.
     */
    private static void record(ServerPlayer player, CustomQuestSpec.Action action,
            String target, int amount) {
        for (CustomQuestSpec quest : CustomQuestRegistry.active()) {
            if (!DropQuestTracker.accepts(player, quest.id())) continue;
            ParsedRule rule = parsedRule(quest);
            if (rule.clauses().size() > 1) {
                for (int index = 0; index < rule.clauses().size(); index++) {
                    RuleClause clause = rule.clauses().get(index);
                    if (clause.action() == action && targetMatchesClause(clause, action, target))
                        addClauseProgress(player, quest, rule, index, target, amount);
                }
                continue;
            }
            if (quest.action() != action || !targetMatchesQuest(quest, action, target)) continue;
            if (quest.unique()) recordUnique(player, quest, target);
            else QuestTracker.addProgress(player, quest.id(), amount, quest.amount());
        }
    }

    /**
     * Returns the live set that callers add to. In drop mode the set lives on that quest's
     * DropQuestProgress, and when none exists a fresh set is returned whose additions are not
     * kept. questId is consulted only in drop mode, while key selects the set in both cases.
     */
    private static Set<String> uniqueValues(ServerPlayer player, String questId, String key) {
        if (DropQuestTracker.inMode(player)) {
            DropQuestProgress scoped = DropQuestTracker.progress(player, questId);
            return scoped == null ? new HashSet<>()
                    : scoped.customUnique.computeIfAbsent(key, ignored -> new HashSet<>());
        }
        return UNIQUE_PROGRESS.computeIfAbsent(EntityUtil.getUUID(player), ignored -> new HashMap<>())
                .computeIfAbsent(key, ignored -> new HashSet<>());
    }

    private static void recordUnique(ServerPlayer player, CustomQuestSpec quest, String value) {
        if (value == null || value.isBlank()) return;
        Set<String> values = uniqueValues(player, quest.id(), quest.id());
        // Values are lowercased, so case variants count once. Progress is raised to the set size
        // only when a new value arrives: visiting plains twice still counts 1.
        if (values.add(value.toLowerCase(Locale.ROOT))) advanceTo(player, quest, values.size());
    }

    /**
     * Clears only the in-memory maps above. Progress held on DropQuestProgress objects is not
     * touched here.
     */
    public static void resetForGame() {
        UNIQUE_PROGRESS.clear();
        LAST_PLACEMENT.clear();
        LAST_MOVEMENT_POSITION.clear();
        MOVEMENT_REMAINDER.clear();
        CLAUSE_PROGRESS.clear();
    }

    public static boolean wouldCompleteNow(ServerPlayer player, CustomQuestSpec quest) {
        // Compares against the same maximum that progressMaximum reports.
        return immediateProgressNow(player, quest) >= progressMaximum(quest);
    }

    /** Counts progress the player's current state already satisfies, without recording it. */
    public static int immediateProgressNow(ServerPlayer player, CustomQuestSpec quest) {
        ParsedRule rule = parsedRule(quest);
        if (rule.clauses().isEmpty()) return 0;
        // With no connectors, allMatch on an empty stream is true, so a single clause uses the
        // summing branch.
        boolean allAnd = rule.connectors().stream().allMatch("AND"::equals);
        int value = 0;
        int maximum = progressMaximum(quest);
        for (RuleClause clause : rule.clauses()) {
            // Each clause's count is capped at its own amount. For example, with all AND, amounts
            // 5 and 3 and counts 7 and 1 give 5 + 1 = 6 of a maximum of 8. With OR, a clause at 2
            // of 3 under a maximum of 5 scores round(3.33) = 3.
            int amount = Math.min(clause.amount(), clauseCountNow(player, clause));
            // With any OR connector, show the best clause's share of the display maximum.
            value = allAnd ? value + amount
                    : Math.max(value, Math.round(maximum * amount / (float) Math.max(1, clause.amount())));
        }
        return value;
    }

    /**
     * Counts only from present state, without consulting stored distinct sets. Actions other than
     * obtain, effect, biome and dimension return 0. A unique OBTAIN clause counts distinct
     * matching ids, otherwise stack totals. Effects count matching active effects either way, and
     * a matching biome or dimension scores 1 when unique or the full amount otherwise.
     */
    private static int clauseCountNow(ServerPlayer player, RuleClause clause) {
        int count = 0;
        if (clause.action() == CustomQuestSpec.Action.OBTAIN) {
            for (var entry : PlaySettingsEvents.foundItems(player).entrySet()) {
                if (groupMatches(clause.group(), clause.action(), entry.getKey())
                        || matches(clause.target(), entry.getKey()))
                    count += clause.unique() ? 1 : entry.getValue();
            }
        } else if (clause.action() == CustomQuestSpec.Action.GAIN_EFFECT) {
            for (MobEffectInstance effect : player.getActiveEffects()) {
                Identifier key = ForgeRegistries.MOB_EFFECTS.getKey(effect.getEffect().value());
                if (key != null && (groupMatches(clause.group(), clause.action(), key.toString())
                        || matches(clause.target(), key.toString()))) count++;
            }
        } else if (clause.action() == CustomQuestSpec.Action.VISIT_BIOME
                || clause.action() == CustomQuestSpec.Action.VISIT_DIMENSION) {
            String id = clause.action() == CustomQuestSpec.Action.VISIT_BIOME
                    ? player.level().getBiome(player.blockPosition()).unwrapKey()
                            .map(key -> key.identifier().toString()).orElse("")
                    : dimensionId(player);
            if (groupMatches(clause.group(), clause.action(), id) || matches(clause.target(), id))
                count = clause.unique() ? 1 : clause.amount();
        }
        return count;
    }

    /**
     * Per-clause form of scanInventory. Values pass through setClauseProgress, which keeps the
     * higher of the stored and new counts, so dropping items does not lower a clause.
     */
    private static void scanInventoryClause(ServerPlayer player, CustomQuestSpec quest,
            ParsedRule rule, int index, RuleClause clause) {
        int count = 0; Set<String> distinct = new HashSet<>();
        for (Map.Entry<String, Integer> held : PlaySettingsEvents.foundItems(player).entrySet()) {
            String item = held.getKey();
            if (!groupMatches(clause.group(), CustomQuestSpec.Action.OBTAIN, item)
                    && !matches(clause.target(), item)) continue;
            count += held.getValue(); if (!item.isBlank()) distinct.add(item);
        }
        if (clause.unique()) distinct.forEach(item ->
                addClauseUnique(player, quest, rule, index, item));
        else setClauseProgress(player, quest, rule, index, count);
    }

    private static void scanEffectClause(ServerPlayer player, CustomQuestSpec quest,
            ParsedRule rule, int index, RuleClause clause) {
        Set<String> matching = new HashSet<>();
        player.getActiveEffects().forEach(effect -> {
            Identifier id = ForgeRegistries.MOB_EFFECTS.getKey(effect.getEffect().value());
            String effectId = id == null ? "" : id.toString();
            if (groupMatches(clause.group(), CustomQuestSpec.Action.GAIN_EFFECT, effectId)
                    || matches(clause.target(), effectId)) matching.add(effectId);
        });
        // Unlike scanEffects, a specific target with no matching effect makes no call at all,
        // leaving the clause as it was.
        if (clause.unique()) matching.forEach(value ->
                addClauseUnique(player, quest, rule, index, value));
        else if (clause.group() == CustomQuestSpec.TargetGroup.EFFECTS)
            setClauseProgress(player, quest, rule, index, matching.size());
        else if (!matching.isEmpty())
            setClauseProgress(player, quest, rule, index, clause.amount());
    }

    /**
     * A matching biome fills the clause to its amount, unless the clause is unique.
     */
    private static void scanBiomeClause(ServerPlayer player, CustomQuestSpec quest,
            ParsedRule rule, int index, RuleClause clause) {
        String id = player.level().getBiome(player.blockPosition()).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("");
        if (groupMatches(clause.group(), CustomQuestSpec.Action.VISIT_BIOME, id)
                || matches(clause.target(), id)) {
            if (clause.unique()) addClauseUnique(player, quest, rule, index, id);
            else setClauseProgress(player, quest, rule, index, clause.amount());
        }
    }

    /**
     * A matching dimension fills the clause to its amount, unless the clause is unique.
     */
    private static void scanDimensionClause(ServerPlayer player, CustomQuestSpec quest,
            ParsedRule rule, int index, RuleClause clause) {
        String id = dimensionId(player);
        if (groupMatches(clause.group(), CustomQuestSpec.Action.VISIT_DIMENSION, id)
                || matches(clause.target(), id)) {
            if (clause.unique()) addClauseUnique(player, quest, rule, index, id);
            else setClauseProgress(player, quest, rule, index, clause.amount());
        }
    }

    private static void addClauseUnique(ServerPlayer player, CustomQuestSpec quest, ParsedRule rule,
            int index, String value) {
        if (value == null || value.isBlank()) return;
        // The "#index" suffix keeps each clause's set apart from other clauses and from the
        // single-clause set keyed by the bare id. For example, clause 1 of quest q uses the key
        // "q#1".
        Set<String> values = uniqueValues(player, quest.id(), quest.id() + "#" + index);
        if (values.add(value.toLowerCase(Locale.ROOT))) {
            setClauseProgress(player, quest, rule, index, values.size());
        }
    }

    /**
     * Adds to the clause's stored count rather than replacing it. A negative amount adds nothing,
     * and the cap is applied in setClauseProgress.
     */
    private static void addClauseProgress(ServerPlayer player, CustomQuestSpec quest,
            ParsedRule rule, int index, String value, int amount) {
        RuleClause clause = rule.clauses().get(index);
        if (clause.unique()) {
            addClauseUnique(player, quest, rule, index, value);
            return;
        }
        int[] progress = clauseProgress(player, quest, rule);
        setClauseProgress(player, quest, rule, index,
                progress[index] + Math.max(0, amount));
    }

    /**
     * Returns the stored array itself, so writes by the caller persist. In drop mode with no
     * scoped progress, a throwaway array is returned and its writes are lost. A clause-count
     * change replaces the array, discarding earlier counts.
     */
    private static int[] clauseProgress(ServerPlayer player, CustomQuestSpec quest,
            ParsedRule rule) {
        if (DropQuestTracker.inMode(player)) {
            DropQuestProgress scoped = DropQuestTracker.progress(player, quest.id());
            if (scoped == null) return new int[rule.clauses().size()];
            if (scoped.customClauses == null
                    || scoped.customClauses.length != rule.clauses().size())
                scoped.customClauses = new int[rule.clauses().size()];
            return scoped.customClauses;
        }
        Map<String, int[]> byQuest =
                CLAUSE_PROGRESS.computeIfAbsent(EntityUtil.getUUID(player), ignored -> new HashMap<>());
        int[] existing = byQuest.get(quest.id());
        if (existing == null || existing.length != rule.clauses().size()) {
            existing = new int[rule.clauses().size()];
            byQuest.put(quest.id(), existing);
        }
        return existing;
    }

    private static void setClauseProgress(ServerPlayer player, CustomQuestSpec quest,
            ParsedRule rule, int index, int value) {
        int[] progress = clauseProgress(player, quest, rule);
        RuleClause clause = rule.clauses().get(index);
        // A clause never goes down and never exceeds its own amount.
        progress[index] = Math.max(progress[index], Math.min(clause.amount(), value));
        boolean complete = progress[0] >= rule.clauses().get(0).amount();
        // Connectors are applied strictly left to right with no precedence, so A OR B AND C is
        // evaluated as (A OR B) AND C.
        for (int next = 1; next < progress.length; next++) {
            boolean nextComplete = progress[next] >= rule.clauses().get(next).amount();
            complete = "OR".equals(rule.connectors().get(next - 1))
                    ? complete || nextComplete : complete && nextComplete;
        }
        boolean allAnd = rule.connectors().stream().allMatch("AND"::equals);
        int maximum = progressMaximum(rule);
        int display = 0;
        // All AND shows the sum of the clause counts. Otherwise it shows the best clause's
        // fraction of the maximum. For example, with amounts 4 and 10 joined by OR, counts 2 and 3
        // show max(round(10 × 0.5), 3) = 5 out of 10.
        if (allAnd) {
            for (int part : progress) display += part;
        } else {
            for (int i = 0; i < progress.length; i++)
                display = Math.max(display, Math.round(maximum
                        * (progress[i] / (float) rule.clauses().get(i).amount())));
        }
        QuestTracker.setProgress(player, quest.id(), Math.min(maximum, display));
        // Completion follows the connector logic, not the displayed value.
        if (complete) QuestTracker.complete(player, quest.id());
    }

    /**
     * Used for events. Unlike the state scans, which accept either a group or a target match, a
     * SPECIFIC clause uses only the id match and a grouped clause uses only the group.
     */
    private static boolean targetMatchesClause(RuleClause clause, CustomQuestSpec.Action action,
            String target) {
        if (isMovementAction(action)) return true;
        return clause.group() == CustomQuestSpec.TargetGroup.SPECIFIC
                ? matches(clause.target(), target)
                : groupMatches(clause.group(), action, target);
    }

    /**
     * Re-parsed on every call. Without any connector word, the quest's own fields form one clause.
     * Otherwise words are read in order and a connector closes the current clause. The action
     * carries over into the next clause, while target, group, amount and uniqueness reset. For
     * example, ACTION OBTAIN, NUMBER 3, TARGET minecraft:diamond, CONNECTOR OR, TARGET
     * minecraft:emerald gives diamond ×3 OR emerald ×1, both OBTAIN.
     */
    private static ParsedRule parsedRule(CustomQuestSpec quest) {
        List<CustomQuestSpec.CodeWord> words = quest.codeWords();
        if (words == null || words.stream().noneMatch(word -> "CONNECTOR".equals(word.kind())))
            return new ParsedRule(List.of(new RuleClause(quest.action(), quest.target(),
                    quest.amount(), quest.targetGroup(), quest.unique())), List.of());

        List<RuleClause> clauses = new ArrayList<>();
        List<String> connectors = new ArrayList<>();
        CustomQuestSpec.Action action = quest.action();
        String target = "";
        int amount = 1;
        CustomQuestSpec.TargetGroup group = CustomQuestSpec.TargetGroup.SPECIFIC;
        boolean unique = false;
        for (CustomQuestSpec.CodeWord word : words) {
            switch (word.kind()) {
                case "ACTION" -> {
                    // An unknown action name is ignored, keeping the previous action.
                    try { action = CustomQuestSpec.Action.valueOf(word.value()); }
                    catch (Exception ignored) {}
                }
                // A target switches the group back to SPECIFIC, so a GROUP word only takes effect
                // if it comes after the TARGET word.
                case "TARGET" -> { target = word.value(); group = CustomQuestSpec.TargetGroup.SPECIFIC; }
                case "GROUP" -> {
                    try { group = CustomQuestSpec.TargetGroup.valueOf(word.value()); }
                    catch (Exception ignored) {}
                }
                case "NUMBER" -> {
                    // A bad number is ignored, and a value below 1 becomes 1.
                    try { amount = Math.max(1, Integer.parseInt(word.value())); }
                    catch (Exception ignored) {}
                }
                case "UNIQUE" -> unique = true;
                case "CONNECTOR" -> {
                    clauses.add(new RuleClause(action, target, amount, group, unique));
                    // Any connector value other than "OR" is treated as AND.
                    connectors.add("OR".equals(word.value()) ? "OR" : "AND");
                    target = "";
                    amount = 1;
                    group = CustomQuestSpec.TargetGroup.SPECIFIC;
                    unique = false;
                }
                default -> {}
            }
        }
        clauses.add(new RuleClause(action, target, amount, group, unique));
        return new ParsedRule(List.copyOf(clauses), List.copyOf(connectors));
    }

    /**
     * Gives the same maximum that setClauseProgress displays against and wouldCompleteNow tests.
     */
    public static int progressMaximum(CustomQuestSpec quest) {
        return progressMaximum(parsedRule(quest));
    }

    private static int progressMaximum(ParsedRule rule) {
        if (rule.clauses().isEmpty()) return 1;
        // All AND sums the clause amounts, otherwise the largest is used. For example, amounts 2
        // and 5 give 7 with AND and 5 with OR.
        if (rule.connectors().stream().allMatch("AND"::equals))
            return rule.clauses().stream().mapToInt(RuleClause::amount).sum();
        return rule.clauses().stream().mapToInt(RuleClause::amount).max().orElse(1);
    }

    private static boolean targetMatchesQuest(CustomQuestSpec quest, CustomQuestSpec.Action action,
            String target) {
        if (isMovementAction(action)) return true;
        return quest.targetGroup() == CustomQuestSpec.TargetGroup.SPECIFIC
                ? matches(quest.target(), target)
                : groupMatches(quest.targetGroup(), action, target);
    }

    /**
     * BIOMES, EFFECTS and DIMENSIONS depend only on the action, and ITEMS accepts any item-type
     * action. The remaining groups parse the target as a registry id and test the item or entity
     * type, returning false when the id does not parse or is not registered. BREAK and PLACE
     * targets are block ids, which are looked up in the item registry here.
     */
    private static boolean groupMatches(CustomQuestSpec.TargetGroup group,
            CustomQuestSpec.Action action, String target) {
        if (group == null || group == CustomQuestSpec.TargetGroup.SPECIFIC) return false;
        if (group == CustomQuestSpec.TargetGroup.ANYTHING) return true;

        boolean itemAction = action == CustomQuestSpec.Action.OBTAIN
                || action == CustomQuestSpec.Action.CRAFT
                || action == CustomQuestSpec.Action.SMELT
                || action == CustomQuestSpec.Action.EAT
                || action == CustomQuestSpec.Action.BREAK
                || action == CustomQuestSpec.Action.PLACE;
        boolean mobAction = action == CustomQuestSpec.Action.KILL
                || action == CustomQuestSpec.Action.BREED
                || action == CustomQuestSpec.Action.TAME
                || action == CustomQuestSpec.Action.TRADE_WITH
                || action == CustomQuestSpec.Action.DIE_TO;
        if (group == CustomQuestSpec.TargetGroup.BIOMES)
            return action == CustomQuestSpec.Action.VISIT_BIOME;
        if (group == CustomQuestSpec.TargetGroup.EFFECTS)
            return action == CustomQuestSpec.Action.GAIN_EFFECT;
        if (group == CustomQuestSpec.TargetGroup.DIMENSIONS)
            return action == CustomQuestSpec.Action.VISIT_DIMENSION;
        if (group == CustomQuestSpec.TargetGroup.ITEMS) return itemAction;

        Identifier id;
        try { id = Identifier.parse(target); } catch (Exception ignored) { return false; }
        if (itemAction) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item == null) return false;
            String path = id.getPath();
            // Apart from the tag checks, these are substring tests on the id path, so any path
            // containing a listed word matches.
            return switch (group) {
                case BLOCKS -> item instanceof BlockItem;
                case FOODS -> ItemStackComponentUtil.has(new ItemStack(item), DataComponents.FOOD);
                case TOOLS -> item.builtInRegistryHolder().is(ItemTags.AXES)
                        || item.builtInRegistryHolder().is(ItemTags.HOES)
                        || item.builtInRegistryHolder().is(ItemTags.PICKAXES)
                        || item.builtInRegistryHolder().is(ItemTags.SHOVELS)
                        || item.builtInRegistryHolder().is(ItemTags.SWORDS)
                        || item.builtInRegistryHolder().is(ItemTags.SPEARS) || path.contains("shears")
                        || path.contains("fishing_rod") || path.contains("flint_and_steel");
                case WEAPONS -> item.builtInRegistryHolder().is(ItemTags.SWORDS)
                        || item.builtInRegistryHolder().is(ItemTags.SPEARS) || path.contains("bow")
                        || path.contains("crossbow") || path.contains("trident")
                        || path.contains("mace");
                case ARMOUR -> item.builtInRegistryHolder().is(ItemTags.HEAD_ARMOR)
                        || item.builtInRegistryHolder().is(ItemTags.CHEST_ARMOR)
                        || item.builtInRegistryHolder().is(ItemTags.LEG_ARMOR)
                        || item.builtInRegistryHolder().is(ItemTags.FOOT_ARMOR);
                case POTIONS -> path.contains("potion") || path.equals("suspicious_stew");
                case PROJECTILES -> pathHasAny(path, "arrow", "snowball", "egg",
                        "firework_rocket", "trident", "wind_charge");
                case ORES -> path.contains("_ore") || path.startsWith("raw_")
                        || path.endsWith("_ore_block");
                case LOGS -> pathHasAny(path, "_log", "_wood", "_stem", "_hyphae");
                case LEAVES -> path.contains("leaves");
                case SAPLINGS -> pathHasAny(path, "sapling", "propagule", "fungus");
                case FLOWERS -> pathHasAny(path, "flower", "tulip", "orchid", "dandelion",
                        "poppy", "allium", "bluet", "daisy", "lily", "cornflower",
                        "sunflower", "lilac", "rose_bush", "peony", "torchflower",
                        "pitcher_plant");
                case CROPS -> pathHasAny(path, "seeds", "wheat", "carrot", "potato",
                        "beetroot", "nether_wart", "cocoa", "pumpkin", "melon");
                default -> false;
            };
        }
        // Item-type actions have already returned, so from here only mob actions proceed.
        if (!mobAction) return false;
        if (group == CustomQuestSpec.TargetGroup.PLAYERS)
            return "minecraft:player".equals(id.toString());
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return false;
        // ANIMALS and AQUATIC_MOBS test the lowercased category name for substrings, while
        // HOSTILE_MOBS and PASSIVE_MOBS compare the MobCategory itself.
        String category = type.getCategory().getName().toLowerCase(Locale.ROOT);
        String path = id.getPath();
        return switch (group) {
            case MOBS -> !"minecraft:player".equals(id.toString());
            case HOSTILE_MOBS -> type.getCategory() == MobCategory.MONSTER;
            case PASSIVE_MOBS -> type.getCategory() != MobCategory.MONSTER
                    && !"minecraft:player".equals(id.toString());
            case ANIMALS -> category.contains("creature") && !category.contains("water");
            case AQUATIC_MOBS -> category.contains("water") || category.contains("axolotl");
            case BOSSES -> path.equals("ender_dragon") || path.equals("wither")
                    || path.equals("warden") || path.equals("elder_guardian");
            case UNDEAD_MOBS -> pathHasAny(path, "zombie", "skeleton", "husk",
                    "drowned", "stray", "phantom", "wither", "zoglin", "zombified_piglin");
            case NETHER_MOBS -> pathHasAny(path, "blaze", "ghast", "hoglin", "piglin",
                    "zoglin", "magma_cube", "strider", "wither_skeleton", "zombified_piglin");
            case FLYING_MOBS -> pathHasAny(path, "bat", "bee", "parrot", "phantom",
                    "ghast", "blaze", "breeze", "allay", "vex", "ender_dragon");
            case RAIDERS -> pathHasAny(path, "pillager", "vindicator", "evoker",
                    "ravager", "witch", "illusioner");
            case VILLAGERS -> pathHasAny(path, "villager", "wandering_trader");
            case TAMEABLE_MOBS -> pathHasAny(path, "wolf", "cat", "parrot", "horse",
                    "donkey", "mule", "llama", "camel");
            default -> false;
        };
    }

    /**
     * Plain substring search: true as soon as any needle occurs anywhere in the path.
     */
    private static boolean pathHasAny(String path, String... needles) {
        if (path == null) return false;
        for (String needle : needles) if (path.contains(needle)) return true;
        return false;
    }

    /**
     * These actions skip target matching in targetMatchesQuest and targetMatchesClause.
     */
    private static boolean isMovementAction(CustomQuestSpec.Action action) {
        return action == CustomQuestSpec.Action.JUMP
                || action == CustomQuestSpec.Action.CROUCH
                || action == CustomQuestSpec.Action.SPRINT
                || action == CustomQuestSpec.Action.SWIM
                || action == CustomQuestSpec.Action.WALK
                || action == CustomQuestSpec.Action.BOAT
                || action == CustomQuestSpec.Action.FLY
                || action == CustomQuestSpec.Action.CLIMB;
    }

    /** Lets progress on a built-in quest advance custom quests that use it as a template. */
    public static void onBuiltinProgress(ServerPlayer player, String builtInQuestId, int amount) {
        // Ids beginning with "quest.custom." are skipped, so a custom quest's own progress is not
        // fed back in as a template event.
        if (builtInQuestId == null || builtInQuestId.startsWith("quest.custom."))
            return;
        record(player, CustomQuestSpec.Action.BUILTIN_TEMPLATE, builtInQuestId,
                Math.max(1, amount));
    }

    /**
     * Adds only the difference, so stored progress rises to value, and an equal or lower value
     * changes nothing. For example, at 2 with a value of 5, it adds 3, capped at the quest amount.
     */
    private static void advanceTo(ServerPlayer player, CustomQuestSpec quest, int value) {
        int current = QuestTracker.getProgress(player, quest.id());
        if (value > current) QuestTracker.addProgress(player, quest.id(), value - current, quest.amount());
    }

    public static String itemId(ItemStack stack) {
        // A null or empty stack, or an unregistered item, yields an empty id.
        if (stack == null || stack.isEmpty()) return "";
        Identifier id = ForgeRegistries.ITEMS.getKey(ItemStackUtil.getItem(stack));
        return id == null ? "" : id.toString();
    }

    /**
     * A null entity or unregistered type yields an empty id.
     */
    public static String entityId(Entity entity) {
        Identifier id =
                entity == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
        return id == null ? "" : id.toString();
    }

    /**
     * Case and surrounding spaces are ignored. A namespaced expected id also matches its bare
     * path, and a bare expected id matches any namespace. For example, "diamond" matches
     * "minecraft:diamond", and "minecraft:diamond" matches "diamond".
     */
    private static boolean matches(String expected, String actual) {
        String expectedId = expected == null ? "" : expected.toLowerCase(Locale.ROOT).trim();
        String actualId = actual == null ? "" : actual.toLowerCase(Locale.ROOT).trim();
        if (expectedId.equals(actualId)) return true;
        int colon = expectedId.indexOf(':');
        return (colon >= 0 && expectedId.substring(colon + 1).equals(actualId))
                || actualId.endsWith(":" + expectedId)
                || (!expectedId.contains(":") && actualId.endsWith(":" + expectedId));
    }
}
