/*
 * Starts a new single-player world for a published online match. The world seed string is decoded
 * into generation parameters, and a free folder name is picked in the saves directory. The match
 * payload is written into that folder through OnlineFreshWorldPayloadStore before the client is
 * asked to create the level, so the file is already in place when the world's server starts. The
 * overworld generator is then rebuilt from the decoded parameters, using amplified or normal noise
 * settings, a single fixed biome, or rescaled biome noise.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.world.WorldRegenerationManager;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.slf4j.Logger;

public final class OnlineFreshWorldLaunchManager {
   private static final Logger LOGGER = LogUtils.getLogger();

   private OnlineFreshWorldLaunchManager() {
   }

   /**
    * Returns true once level creation has been handed to the client without throwing. matchId and
    * settingsSeed may be null, but worldSeed and cardSeed must be non-blank. The generation
    * parameters come from decoding worldSeed, not settingsSeed.
    */
   public static boolean launchPublishedMatch(Minecraft client, String matchId, String settingsSeed, String worldSeed, String cardSeed) {
      if (client != null && worldSeed != null && !worldSeed.isBlank() && cardSeed != null && !cardSeed.isBlank()) {
         WorldRegenerationManager.ParsedSettingsSeed parsed = WorldRegenerationManager.decodeSettingsSeed(worldSeed);
         // A world seed that can't be decoded stops here, before any folder or file is created.
         if (parsed == null) {
            return false;
         } else {
            String worldName = uniqueWorldName(client, matchId);
            Path savesRoot = client.getLevelSource().getBaseDir();
            // The payload has to be in the world folder before createFreshLevel runs; if writing
            // it fails, no world is created.
            if (!OnlineFreshWorldPayloadStore.write(
               savesRoot, worldName, new OnlineFreshWorldPayloadStore.Payload(matchId, settingsSeed, worldSeed, cardSeed)
            )) {
               return false;
            } else {
               LevelSettings levelSettings = new LevelSettings(
                  "JamieBingo Online",
                  GameType.SURVIVAL,
                  new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false),
                  true,
                  WorldDataConfiguration.DEFAULT
               );
               // Uses the decoded numeric seed; the two flags turn structure generation on and the
               // bonus chest off.
               WorldOptions worldOptions = new WorldOptions(parsed.seed(), true, false);

               try {
                  client.gui.setScreen(null);
                  // The dimensions function gets the registry provider during world creation and
                  // rebuilds the overworld generator from parsed.
                  client.createWorldOpenFlows().createFreshLevel(worldName, levelSettings, worldOptions, provider -> buildWorldDimensions(provider, parsed), null);
                  return true;
               } catch (Throwable t) {
                  LOGGER.error("[JamieBingo] Failed launching fresh online world {}", worldName, t);
                  return false;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Tries base, then base-1, base-2 and so on until no file or folder of that name exists. If
    * "JamieBingoOnline-abc" and "JamieBingoOnline-abc-1" both exist, the result is
    * "JamieBingoOnline-abc-2".
    */
   private static String uniqueWorldName(Minecraft client, String matchId) {
      String base = "JamieBingoOnline-" + sanitize(matchId == null ? "match" : matchId);
      Path savesRoot = client.getLevelSource().getBaseDir();
      String candidate = base;

      for (int i = 1; savesRoot.resolve(candidate).toFile().exists(); candidate = base + "-" + i++) {
      }

      return candidate;
   }

   /**
    * Replaces each character other than ASCII letters, digits, dot, underscore and hyphen with an
    * underscore, then cuts to 48 characters, so "ab c/1" becomes "ab_c_1". Spaces are already
    * replaced, so only empty input reaches the blank check.
    */
   private static String sanitize(String value) {
      String safe = value == null ? "match" : value.replaceAll("[^A-Za-z0-9._-]", "_");
      if (safe.isBlank()) {
         return "match";
      } else {
         return safe.length() > 48 ? safe.substring(0, 48) : safe;
      }
   }

   /**
    * Starts from the normal preset and replaces only the overworld generator. If the normal
    * overworld is missing or not noise-based, the preset is returned unchanged.
    */
   private static WorldDimensions buildWorldDimensions(HolderLookup.Provider provider, WorldRegenerationManager.ParsedSettingsSeed parsed) {
      WorldDimensions dims = WorldPresets.createNormalWorldDimensions(provider);
      if (parsed == null) {
         return dims;
      } else {
         LevelStem overworld = WorldPresets.getNormalOverworld(provider);
         if (overworld == null) {
            return dims;
         } else {
            ChunkGenerator generator = overworld.generator();
            if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
               return dims;
            } else {
               // Amplified settings for world type mode 1, and the standard overworld settings for
               // every other mode.
               Holder<NoiseGeneratorSettings> settings = pickNoiseSettings(provider, parsed);
               if (settings == null) {
                  settings = noise.generatorSettings();
               }

               BiomeSource biomeSource = noise.getBiomeSource();
               // Mode 4 is a single-biome world; modes 3 and 5 or small biomes shrink the biome noise.
               if (parsed.worldTypeMode() == 4) {
                  // A fixed biome keeps the chosen noise settings as they are; because this is an
                  // if/else, smallBiomes has no effect in mode 4.
                  biomeSource = new FixedBiomeSource(resolveSingleBiome(provider, parsed.singleBiomeId()));
               } else if (parsed.worldTypeMode() == 3 || parsed.worldTypeMode() == 5 || parsed.smallBiomes()) {
                  // The scaling takes the biome size in blocks and the hilliness percent from the
                  // decoded seed. It is applied on top of whichever settings were picked above,
                  // amplified included.
                  settings = WorldRegenerationManager.scaleBiomeNoiseLikeTinyBiomesForOnline(settings, parsed.biomeSizeBlocks(), parsed.terrainHillinessPercent());
               }

               // A new generator is built because the biome source and the settings may both have
               // changed; the preset's generator object is not modified.
               ChunkGenerator replacement = new NoiseBasedChunkGenerator(biomeSource, settings);
               return dims.replaceOverworldGenerator(provider, replacement);
            }
         }
      }
   }

   /**
    * getOrThrow raises an exception for an absent registry entry instead of returning null.
    */
   private static Holder<NoiseGeneratorSettings> pickNoiseSettings(HolderLookup.Provider provider, WorldRegenerationManager.ParsedSettingsSeed parsed) {
      HolderGetter<NoiseGeneratorSettings> settings = provider.lookupOrThrow(Registries.NOISE_SETTINGS);

      ResourceKey<NoiseGeneratorSettings> settingsKey = switch (parsed.worldTypeMode()) {
         case 1 -> NoiseGeneratorSettings.AMPLIFIED;
         default -> NoiseGeneratorSettings.OVERWORLD;
      };
      return settings.getOrThrow(settingsKey);
   }

   /**
    * A null or blank id means plains. An id that can't be parsed, or that is not in the biome
    * registry, also falls back to plains.
    */
   private static Holder<Biome> resolveSingleBiome(HolderLookup.Provider provider, String rawBiomeId) {
      HolderGetter<Biome> biomes = provider.lookupOrThrow(Registries.BIOME);

      try {
         String value = rawBiomeId != null && !rawBiomeId.isBlank() ? rawBiomeId : "minecraft:plains";
         Identifier biomeId = Identifier.parse(value);
         return biomes.getOrThrow(ResourceKey.create(Registries.BIOME, biomeId));
      } catch (Throwable ignored) {
         return biomes.getOrThrow(Biomes.PLAINS);
      }
   }

   /**
    * Any reflection failure is wrapped in one IllegalStateException, with the original failure as
    * its cause.
    */
   private static GameRules createGameRules() {
      try {
         return new GameRules(resolveFeatureFlagSet());
      } catch (Throwable t) {
         throw new IllegalStateException("Unable to create GameRules for online fresh world", t);
      }
   }

   /**
    * Looks in FeatureFlags first for a static field of type FeatureFlagSet with a non-null value,
    * then for a static no-argument method that returns one. When several match, the winner depends
    * on the order reflection lists members, which Java does not specify.
    */
   private static FeatureFlagSet resolveFeatureFlagSet() throws Exception {
      Class<?> flagsClass = Class.forName("net.minecraft.world.flag.FeatureFlags");
      Class<?> flagSetClass = Class.forName("net.minecraft.world.flag.FeatureFlagSet");

      for (Field field : flagsClass.getDeclaredFields()) {
         if (Modifier.isStatic(field.getModifiers()) && flagSetClass.isAssignableFrom(field.getType())) {
            field.setAccessible(true);
            Object value = field.get(null);
            if (value != null) {
               return (FeatureFlagSet)value;
            }
         }
      }

      for (Method method : flagsClass.getDeclaredMethods()) {
         if (Modifier.isStatic(method.getModifiers())
            && method.getParameterCount() == 0
            && flagSetClass.isAssignableFrom(method.getReturnType())) {
            method.setAccessible(true);
            Object value = method.invoke(null);
            if (value != null) {
               return (FeatureFlagSet)value;
            }
         }
      }

      throw new IllegalStateException("Unable to resolve FeatureFlagSet");
   }
}
