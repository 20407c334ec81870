/*
 * Builds the pregame lobby's team atrium out of blocks and floating armor-stand labels. Each
 * server tick, it also turns standing on a coloured pad into a team change. decorate paints cells
 * through put, which writes only changed blocks, then respawns the labels. clearLabels and
 * beginLabelRefresh reset the per-level set of label UUIDs, so onLabelLoad can discard stale
 * stands that come back from disk later. tick runs only while the pregame box is up and no game or
 * countdown is active; it keeps per-player pad dwell times in DWELLS and drives the ambient
 * particles.
 */
package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.PacketSyncPreferredTeamColor;
import com.obrolio.jamiebingo.util.BlockLookupUtil;
import com.obrolio.jamiebingo.util.BlockStateUtil;
import com.obrolio.jamiebingo.util.EntityLevelUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.LevelSetBlockUtil;
import com.obrolio.jamiebingo.util.NbtUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.util.ServerTickUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The lobby atrium around the pregame core: 16 team pads around a quartz plinth,
 * each with its team name floating above it. Standing on a pad picks that team
 * before the game starts.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class LobbyAtriumManager {
   private LobbyAtriumManager() {}

    /**
     * Entity tag on every atrium label stand. label adds it, clearLabels searches for it, and it
     * is the key under which LIVE_LABELS tracks the stands.
     */
    private static final String TAG = "jamiebingo_atrium_label";
    /**
     * Lazily filled cache of default block states, one entry per distinct block path passed to
     * material.
     */
    private static final Map<String, BlockState> MATERIALS = new HashMap<>();

    /**
     * Per server, each player's current pad index and the tick they first stood on it. Weak keys
     * let a stopped server's map be collected.
     */
    private static final Map<MinecraftServer, Map<UUID, Dwell>> DWELLS = new WeakHashMap<>();

    // label stands spawned by the latest build, per level and tag
    private static final Map<ServerLevel, Map<String, Set<UUID>>> LIVE_LABELS = new WeakHashMap<>();

    /**
     * Replaces the tracked set for this tag with an empty one, so only stands tracked after this
     * call count as current from now on.
     */
    static void beginLabelRefresh(ServerLevel level, String tag) {
        LIVE_LABELS.computeIfAbsent(level, l -> new HashMap<>()).put(tag, new HashSet<>());
    }

    static void trackLabel(ServerLevel level, String tag, Entity entity) {
        LIVE_LABELS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(tag, t -> new HashSet<>())
                .add(EntityUtil.getUUID(entity));
    }

    /** Drops tagged label stands loaded from disk that the latest build did not spawn. */
    @SubscribeEvent
    public static boolean onLabelLoad(EntityJoinLevelEvent event) {
        // Stands spawned by label arrive with loadedFromDisk false, so a fresh build's own stands
        // never reach the check below.
        if (event.getLevel() instanceof ServerLevel level && event.loadedFromDisk()) {
            Map<String, Set<UUID>> current = LIVE_LABELS.get(level);
            // Before any build in this level since startup nothing is tracked, so every loaded
            // stand is kept.
            if (current == null) return false;
            Entity entity = event.getEntity();
            for (Map.Entry<String, Set<UUID>> entry : current.entrySet()) {
                if (entity.entityTags().contains(entry.getKey())
                        && !entry.getValue().contains(EntityUtil.getUUID(entity))) {
                    // The first tag whose current set lacks this UUID discards the entity; true is
                    // returned only in that case.
                    entity.discard();
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    static BlockState material(String path) {
        // The path gets the vanilla namespace, e.g. "sea_lantern" becomes "minecraft:sea_lantern",
        // and the default state is cached for later calls.
        return MATERIALS.computeIfAbsent(path, p -> BlockStateUtil.defaultState(BlockLookupUtil.block("minecraft:" + p)));
    }

    /** The atrium is current when its centre block is in place. */
    static boolean isCurrent(ServerLevel level, BlockPos core) {
        // Only the block type is compared, not the full state.
        return level.getBlockState(core).is(material("chiseled_quartz_block").getBlock());
    }

    // === build
    private static void put(ServerLevel level, BlockPos core, int dx, int dy, int dz, String path) {
        BlockPos p = core.offset(dx, dy, dz);
        BlockState target = material(path);
        // skip cells that already hold the target block
        if (!level.getBlockState(p).equals(target)) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            LevelSetBlockUtil.setBlock(level, p, target, 3);
        }
    }

    /** Paints the whole atrium around the core: floor, plinth, entry, rings, pillars, teams. */
    static void decorate(ServerLevel level, BlockPos core) {
        clearLabels(level, core);  // re-decorating must not leave doubled team names
        // the square floor, one above the core
        for (int dx = -39; dx <= 39; dx++) {
            // A 79 by 79 square, dx and dz from -39 to 39, one block above the core.
            for (int dz = -39; dz <= 39; dz++) put(level, core, dx, 1, dz, LobbyAtriumLayout.floor(dx, dz));
        }

        // the plinth: a stepped quartz platform over the core with a sea lantern at its centre
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                // Cells where the layout returns 0 stay untouched. A value of 1 gets a slab, 2 or
                // more full quartz, and 3 or more also a cap one block higher. That cap is a slab
                // at 3, and above that the centre is a sea lantern, the diamond where |dx|+|dz| is
                // 3 is copper, and the rest is quartz.
                int r = LobbyAtriumLayout.platformHalfSteps(dx, dz);
                if (r == 0) continue;
                put(level, core, dx, 2, dz, r == 1 ? "smooth_quartz_slab" : "smooth_quartz");
                if (r >= 3) {
                    String cap = r == 3 ? "smooth_quartz_slab"
                        : (dx == 0 && dz == 0) ? "sea_lantern"
                        : (Math.abs(dx) + Math.abs(dz) == 3 ? "oxidized_cut_copper" : "smooth_quartz");
                    put(level, core, dx, 3, dz, cap);
                }
            }
        }

        // the entry strip on the south side, rimmed in copper
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = 29; dz <= 35; dz++) {
                // Only the outer ring of the 11 by 7 strip is copper; the 9 by 5 inside is quartz.
                boolean rail = Math.abs(dx) == 5
                    || dz == 29 || dz == 35;
                put(level, core, dx, 1, dz, rail ? "oxidized_cut_copper" : "smooth_quartz");
            }
        }
        // two chiseled posts topped with sea lanterns at the entry
        for (int dx : new int[] { -3, 3 }) {
            put(level, core, dx, 2, 34, "chiseled_quartz_block");
            put(level, core, dx, 3, 34, "sea_lantern");
        }


        // a sea lantern ring and a wider copper ring overhead
        for (int dx = -23; dx <= 23; dx++) {
            for (int dz = -23; dz <= 23; dz++) {
                // A cell joins a ring when its distance lies in a one-block band. For example, dx
                // 9, dz 8 gives sqrt(145) ≈ 12.04, a lantern at y+27, while dx 20, dz 0 lands in
                // the copper ring at y+32.
                double d = Math.sqrt(dx*dx + dz*dz);
                if (d >= 12 && d < 13) put(level, core, dx, 27, dz, "sea_lantern");
                 if (d >= 20 && d < 21) put(level, core, dx, 32, dz, "oxidized_cut_copper");
            }
        }
        // quartz pillars along the south edge, banded with sea lanterns
        for (int dx = -30; dx <= 30; dx += 10) {
            for (int y = 3; y <= 36; y++) {
                // Seven pillars stand at dx -30, -20 … 30. Lanterns fall at y 6, 12, 18, 24, 30
                // and 36, and the other 28 levels are pillar blocks.
                put(level, core, dx, y, 38, y % 6 == 0 ? "sea_lantern" : "quartz_pillar");
            }
        }

        // the 16 pads, each in its team colour with its name floating above
        for (int i = 0; i < 16; i++) {
            // Pad index i is the i-th DyeColor in declaration order, the same index padAt yields
            // in tick.
            DyeColor color = DyeColor.values()[i];
            int px = LobbyAtriumLayout.padX(i), pz = LobbyAtriumLayout.padZ(i);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    // The rim of each 7 by 7 pad has lantern corners and quartz sides around a 5
                    // by 5 concrete centre. tick requires concrete underfoot, so the rim does not
                    // count as the pad.
                    boolean edge = Math.abs(dx) == 3 || Math.abs(dz) == 3;
                    String path = edge
                        ? (Math.abs(dx) == 3 && Math.abs(dz) == 3 ? "sea_lantern" : "smooth_quartz")
                        : color.getName() + "_concrete";
                    put(level, core, px + dx, 1, pz + dz, path);
                }
            }
            // e.g. light_blue becomes "LIGHT BLUE TEAM", centred over the pad 5.5 blocks above the
            // core.
            label(level, core, px + 0.5, 5.5, pz + 0.5, Component.literal(color.getName().replace('_', ' ').toUpperCase() + " TEAM")
                .withStyle(st -> st.withColor(color.getTextColor())));
        }

        // headline and instructions above the plinth
        label(level, core, 0.5, 6.8, 0.5, Component.literal("CHOOSE YOUR TEAM")
            .withStyle(st -> st.withColor(0x75E9E2).withBold(true)));
        label(level, core, 0.5, 6.3, 0.5, Component.literal("Stand on a colour to join")
            .withStyle(st -> st.withColor(0xE4EEF5)));

        // the centre block goes last; isCurrent checks for it
        put(level, core, 0, 0, 0, "chiseled_quartz_block");
    }

    private static void label(ServerLevel level, BlockPos core, double dx, double dy, double dz, Component text) {
        // create may return null, in which case no label is made.
        ArmorStand stand = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.COMMAND);
        if (stand == null) return;
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Marker", true);
        // Loading a tag holding only Marker=true turns the stand into a marker before it is
        // placed.
        stand.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        stand.setPos(core.getX() + dx, core.getY() + dy, core.getZ() + dz);
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setPermanentlyInvulnerable(true);
        stand.setCustomNameVisible(true);
        stand.setCustomName(text);
        stand.addTag(TAG);
        // Tracking it under TAG keeps onLabelLoad from discarding it if its chunk is later saved
        // and reloaded.
        trackLabel(level, TAG, stand);
        level.addFreshEntity(stand);
    }

    /** Kill the atrium's team-name stands near the core. */
    static void clearLabels(ServerLevel level, BlockPos core) {
        // The reset runs before the search. Stands in unloaded chunks are missed by the search,
        // but they are absent from the new set, so onLabelLoad discards them when they load.
        beginLabelRefresh(level, TAG);
        // The box spans 81 blocks across and 41 up from the core, covering the floor, the labels
        // at 5.5 to 6.8 and the pillars.
        for (Entity e : level.getEntities((Entity) null, new AABB(
                core.getX() - 40, core.getY(),  core.getZ() - 40,
                core.getX() + 41, core.getY() + 41, core.getZ() + 41),
            ent -> ent.entityTags().contains(TAG))) e.discard();
    }

    // === pad walk-on =========================================================

    private record Dwell(int pad, int since) {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        BingoGameData data = BingoGameData.get(server);
        // Leaving the pregame state drops every dwell, so any later pad timing starts over.
        if (!data.pregameBoxActive || data.isActive() || data.startCountdownActive) {
            DWELLS.remove(server);
            return;
        }
        int now = ServerTickUtil.getTickCount(server);
        BlockPos core = new BlockPos(data.pregameBoxX, data.pregameBoxY, data.pregameBoxZ);
        Map<UUID, Dwell> dwells = DWELLS.computeIfAbsent(server, s -> new HashMap<>());
        Set<UUID> seen = new HashSet<>();
        ServerLevel hub = null;

        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            // Only players inside the pregame box and not spectating are timed; everyone else is
            // dropped by retainAll below.
            if (!PregameBoxManager.isInsideBox(player, data)) continue;
            if (player.isSpectator()) continue;  // spectators don't pick teams
            // hub becomes the level of the last such player. It is set before the pad check, so
            // the ambient particles run whenever anyone eligible is in the box.
            hub = (ServerLevel) EntityLevelUtil.getLevel(player);
            UUID uuid = EntityUtil.getUUID(player);
            seen.add(uuid);

            // Position relative to the core; a negative index means the player is not over any
            // pad.
            int pad = LobbyAtriumLayout.padAt(
                player.getX() - core.getX(), player.getY() - core.getY(), player.getZ() - core.getZ());
            if (pad < 0) { dwells.remove(uuid); continue; }

            DyeColor want = DyeColor.values()[pad];
            // the player must be standing on the pad's concrete
            if (!hub.getBlockState(player.blockPosition().below()).is(material(want.getName() + "_concrete").getBlock())) {
                dwells.remove(uuid);
                continue;
            }

            Dwell dwell = dwells.get(uuid);
            // A first step, or a move to a different pad, restarts the timer at this tick.
            if (dwell == null || dwell.pad != pad) {
                dwells.put(uuid, new Dwell(pad, now));
                continue;
            }
            // Stepping on at tick 100 stores since=100; at tick 110 the difference is 10, so the
            // join happens on the 11th tick.
            if (now - dwell.since < 10) continue; // must stand for 10 ticks first
            TeamData teams = TeamData.get(server);
            // The dwell is kept, so later ticks land here without repeating the message. If the
            // team changes elsewhere while the player still stands on the pad, the next tick moves
            // them back.
            if (teams.getColorForTeam(teams.getTeamForPlayer(uuid)) == want) continue; // already there

            teams.movePlayerToTeam(uuid, teams.getOrCreateTeamForColor(want));
            // The chosen colour id is stored in the player's persistent data and also sent to that
            // player's client.
            NbtUtil.putInt(player.getPersistentData(), "jamiebingo_preferred_team_color", want.getId());
            NetworkHandler.sendToPlayer(player, new PacketSyncPreferredTeamColor(want.getId()));
            // The true flag shows the message in the action bar instead of chat.
            player.sendSystemMessage(Component.literal("Joined " + want.getName().replace('_', ' ') + " team")
                .withStyle(st -> st.withColor(want.getTextColor())), true);
            hub.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.NOTE_BLOCK_PLING.value(),
                SoundSource.PLAYERS, 0.55f, 1.2f);
            hub.sendParticles(ParticleTypes.END_ROD,
                player.getX(), player.getY() + 0.3, player.getZ(), 16, 1.5, 0.1, 1.5, 0.025);
        }
        // Players not seen this tick (gone, outside the box or spectating) lose their dwell.
        dwells.keySet().retainAll(seen);

        // ambient particles: two circling the lantern ring, and one circling each pad
        if (hub == null || now % 2 != 0) return;
        for (int i = 0; i < 2; i++) {
            // The two particles sit half a turn apart and advance 0.025 rad per tick, about 251
            // ticks a lap, 12.5 blocks out and just under the lantern ring at y+27.
            double a = now * 0.025 + i * Math.PI;
            hub.sendParticles(ParticleTypes.END_ROD,
                core.getX() + 0.5 + 12.5 * Math.cos(a), core.getY() + 26.6, core.getZ() + 0.5 + 12.5 * Math.sin(a),
                1, 0, 0, 0, 0.005);
        }
        if (now % 4 == 0) {
            for (int i = 0; i < 16; i++) {
                // Each pad's particle is offset 0.4 rad from the previous pad's, runs every fourth
                // tick, and circles 2.8 blocks out, 0.12 above the pad surface at y+2.
                double a = now * 0.045 + i * 0.4;
                hub.sendParticles(ParticleTypes.END_ROD,
                    core.getX() + LobbyAtriumLayout.padX(i) + 0.5 + 2.8 * Math.cos(a), core.getY() + 2.12,
                    core.getZ() + LobbyAtriumLayout.padZ(i) + 0.5 + 2.8 * Math.sin(a),
                    1, 0, 0, 0, 0.002);
            }
        }
    }
}
