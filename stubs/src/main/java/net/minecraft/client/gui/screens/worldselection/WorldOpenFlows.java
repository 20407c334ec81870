// Stand-in for the host class net.minecraft.client.gui.screens.worldselection.WorldOpenFlows, not the real
// one: creates a new singleplayer world and opens it, as the host does: the world's registries, its
// dimensions (from the caller's function), then the current world is left, the new integrated server
// starts (ServerStartedEvent) and the local player joins it.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraftforge.event.server.ServerStartedEvent;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void createFreshLevel(String worldName, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        // The stand-in generates no terrain: the dimensions are built, as the host does, and not used further.
        dimensions.apply(worldgenRegistries());
        Path worldDir = minecraft.getLevelSource().getBaseDir().resolve(worldName);
        IntegratedServer old = minecraft.getSingleplayerServer();
        if (old != null) old.stopServer();
        IntegratedServer server = new IntegratedServer(minecraft, worldDir, options.seed());
        minecraft.setSingleplayerServer(server);
        server.start();
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        GameProfile profile = minecraft.player == null ? null : minecraft.player.getGameProfile();
        if (profile != null) server.login(profile);
    }

    /** The new world's data registries: the noise settings and the biomes the stand-in knows. */
    private static HolderLookup.Provider worldgenRegistries() {
        MappedRegistry<NoiseGeneratorSettings> noise = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        noise.register(NoiseGeneratorSettings.OVERWORLD.identifier(), new NoiseGeneratorSettings(1.0, 1.0));
        noise.register(NoiseGeneratorSettings.AMPLIFIED.identifier(), new NoiseGeneratorSettings(1.0, 2.0));
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS.identifier(), new Biome());
        return new HolderLookup.Provider() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
                Object k = key;
                Registry<T> registry = k == Registries.NOISE_SETTINGS ? (Registry<T>) noise
                        : k == Registries.BIOME ? (Registry<T>) biomes : null;
                if (registry == null) return HolderLookup.Provider.super.lookupOrThrow(key);
                return () -> java.util.stream.StreamSupport.stream(registry.spliterator(), false).map(registry::wrapAsHolder);
            }
        };
    }
}
