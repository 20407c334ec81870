// Stand-in for the host class net.minecraft.world.level.Level, not the real one: a dimension holding
// the blocks that were set and the entities that were added. No world generation (a generated play
// level answers a flat ground, see ServerLevel) or physics.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state == null || state.isAir()) return blocks.remove(pos) != null;
        return !state.equals(blocks.put(pos.immutable(), state));
    }

    /** Plays a sound at the position for the players around, all but the one given; the stand-in has no sound output. */
    public void playSound(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** Adds the entity after posting the join event, as the host does; a listener that cancels it keeps the entity out. */
    public boolean addFreshEntity(Entity entity) {
        if (net.minecraftforge.event.entity.EntityJoinLevelEvent.BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this, false))) return false;
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    /**
     * The nearest player within the distance (any distance when it is negative). Spectators never
     * count; with skipCreative set, creative players do not count either.
     */
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean skipCreative) {
        Player nearest = null;
        double best = -1.0;
        for (Entity entity : entities) {
            if (!(entity instanceof Player player) || player.isSpectator() || (skipCreative && player.isCreative())) continue;
            double dx = player.getX() - x, dy = player.getY() - y, dz = player.getZ() - z;
            double d = dx * dx + dy * dy + dz * dz;
            if ((distance < 0.0 || d < distance * distance) && (best < 0.0 || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 320;
    }

    // The level is one biome (no world generation): the dimension's usual one.

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        ResourceKey<net.minecraft.world.level.biome.Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(dimension == NETHER ? "nether_wastes" : dimension == END ? "the_end" : "plains"));
        net.minecraft.world.level.biome.Biome value = new net.minecraft.world.level.biome.Biome();
        return new net.minecraft.core.Holder<>() {
            @Override
            public net.minecraft.world.level.biome.Biome value() {
                return value;
            }

            @Override
            public java.util.Optional<ResourceKey<net.minecraft.world.level.biome.Biome>> unwrapKey() {
                return java.util.Optional.of(key);
            }
        };
    }

    // ---- Dimension type, clocks and environment ----

    private static final net.minecraft.world.level.dimension.DimensionType OVERWORLD_TYPE =
            new net.minecraft.world.level.dimension.DimensionType(1.0, java.util.Optional.of(net.minecraft.world.clock.WorldClocks.OVERWORLD));
    private static final net.minecraft.world.level.dimension.DimensionType NETHER_TYPE =
            new net.minecraft.world.level.dimension.DimensionType(8.0, java.util.Optional.empty());
    private static final net.minecraft.world.level.dimension.DimensionType END_TYPE =
            new net.minecraft.world.level.dimension.DimensionType(1.0, java.util.Optional.empty());

    private net.minecraft.world.level.dimension.DimensionType dimensionType;
    private final net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes = new net.minecraft.world.attribute.EnvironmentAttributeSystem();

    /** The level's type: the one it was made with, else the vanilla type of its dimension. */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        if (dimensionType != null) return dimensionType;
        return NETHER.equals(dimension) ? NETHER_TYPE : END.equals(dimension) ? END_TYPE : OVERWORLD_TYPE;
    }

    /** Gives the level another type (a runtime dimension takes the type of its kind). */
    protected void setDimensionType(net.minecraft.world.level.dimension.DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    /** The clocks this level follows; a plain level has its own clocks that stand at 0. */
    public net.minecraft.world.clock.ClockManager clockManager() {
        return clock -> net.minecraft.server.MinecraftServer.runningClock(new long[1]);
    }

    /** The time of the dimension's default clock; 0 for a dimension without one. */
    public long getDefaultClockTime() {
        return dimensionType().defaultClock().map(clock -> clockManager().getInstance(clock).totalTicks()).orElse(0L);
    }

    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    /** The entities (other than except) inside the box that pass the filter. */
    public List<Entity> getEntities(Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && box.contains(entity.getX(), entity.getY(), entity.getZ()) && filter.test(entity)) found.add(entity);
        }
        return found;
    }
}
