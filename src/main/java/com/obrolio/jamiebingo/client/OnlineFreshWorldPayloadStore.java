/*
 * Passes the online match identifiers from the client to the world's server through a JSON file in
 * the world folder. The client writes the payload into the saves directory before the world
 * exists. Once the world is running, the server calls consume, which reads the file and deletes
 * it, so each payload is returned at most once.
 */
package com.obrolio.jamiebingo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class OnlineFreshWorldPayloadStore {
   private static final Logger LOGGER = LogUtils.getLogger();
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   private static final String FILE_NAME = "jamiebingo_online_match.json";

   private OnlineFreshWorldPayloadStore() {
   }

   /**
    * Returns null when savesRoot is null or the world name is null or blank, and write then
    * reports false.
    */
   public static Path payloadPath(Path savesRoot, String worldName) {
      return savesRoot != null && worldName != null && !worldName.isBlank() ? savesRoot.resolve(worldName).resolve(FILE_NAME) : null;
   }

   public static Path payloadPathForWorldRoot(Path worldRoot) {
      return worldRoot == null ? null : worldRoot.resolve(FILE_NAME);
   }

   public static boolean write(Path savesRoot, String worldName, Payload payload) {
      return write(payloadPath(savesRoot, worldName), payload);
   }

   public static boolean writeWorldRoot(Path worldRoot, Payload payload) {
      return write(payloadPathForWorldRoot(worldRoot), payload);
   }

   /**
    * Creates the world folder if needed and replaces any existing payload file. Only I/O errors
    * are caught and logged; a null target or payload returns false with no log entry.
    */
   private static boolean write(Path target, Payload payload) {
      if (target != null && payload != null) {
         try {
            Files.createDirectories(target.getParent());

            try (Writer writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
               GSON.toJson(payload, writer);
            }

            return true;
         } catch (IOException e) {
            LOGGER.error("[JamieBingo] Failed writing online fresh-world payload {}", target, e);
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Reads from the running server's world root. Returns null when there is no server or no file,
    * or when the file can't be read or parsed. The file is deleted whether parsing succeeds or
    * fails.
    */
   public static Payload consume(MinecraftServer server) {
      if (server == null) {
         return null;
      } else {
         Path worldRoot = server.getWorldPath(LevelResource.ROOT);
         if (worldRoot == null) {
            return null;
         } else {
            Path file = worldRoot.resolve(FILE_NAME);
            if (!Files.exists(file)) {
               return null;
            } else {
               try {
                  try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                     Payload payload = GSON.fromJson(reader, Payload.class);
                     // The delete sits inside the try, so a failed delete is logged and the method
                     // returns null even though the payload parsed.
                     Files.deleteIfExists(file);
                     return payload;
                  }
               } catch (IOException | JsonSyntaxException e) {
                  LOGGER.error("[JamieBingo] Failed consuming online fresh-world payload {}", file, e);

                  // Removing a file that can't be parsed means the next consume call will not try
                  // it again.
                  try {
                     Files.deleteIfExists(file);
                  } catch (IOException ignored) {
                  }

                  return null;
               }
            }
         }
      }
   }

   /**
    * Gson writes and reads this record by its component names, so renaming a component changes the
    * JSON keys, and older files would read that field as null.
    */
   public record Payload(String matchId, String settingsSeed, String worldSeed, String cardSeed) {
   }
}
