/*
 * Saves the online controller's game preferences to one text file in the Forge config directory
 * and reads them back, one value per line in a fixed order of 23 lines. save writes the values in
 * that order, and load reads each line by its index with a fallback for each field, so the two
 * methods must change together when a field is added or moved. Every value passes through the
 * PreferenceSnapshot compact constructor, whether it was loaded, defaulted or built by a caller.
 * That constructor clamps ranges and forces several modes OFF, so the stored values are always in
 * their sanitized form.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.WinCondition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class OnlineControllerSettingsStore {
   /**
    * Resolved once when the class loads; save and load share this one path.
    */
   private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("jamiebingo_online_controller_preferences_v2.txt");

   private OnlineControllerSettingsStore() {
   }

   /**
    * A null snapshot is saved as the defaults. The record constructor has already replaced nulls
    * and unknown strings, so none of the name() calls or string arguments below can be null.
    */
   public static void save(PreferenceSnapshot snapshot) {
      PreferenceSnapshot safe = snapshot == null ? defaultSnapshot() : snapshot;
      // The team chest slot is always persisted as OFF.
      String blob = String.join(
         "\n",
         safe.win().name(),
         Boolean.toString(safe.randomCardSize()),
         Integer.toString(safe.cardSize()),
         safe.categoryLogic().name(),
         safe.rarityLogic().name(),
         safe.itemColorVariants().name(),
         safe.cardDifficulty(),
         safe.gameDifficulty(),
         safe.effects().name(),
         safe.rtp().name(),
         safe.pvp().name(),
         safe.hostileMobs().name(),
         safe.hunger().name(),
         safe.naturalRegen().name(),
         safe.keepInventory().name(),
         safe.hardcore().name(),
         safe.countdown().name(),
         PreferenceMode.OFF.name(),
         safe.mines().name(),
         safe.powerSlot().name(),
         safe.draft().name(),
         safe.rerolls().name(),
         safe.fakeRerolls().name()
      );

      // Write failures, including an unwritable config directory, are swallowed, so the caller
      // gets no signal that the preferences were not stored.
      try {
         Files.createDirectories(CONFIG_PATH.getParent());
         Files.writeString(CONFIG_PATH, blob, StandardCharsets.UTF_8);
      } catch (IOException ignored) {
      }
   }

   /**
    * Returns the defaults when the file is missing, has fewer than 23 lines, or anything throws
    * while reading. A single unreadable line falls back only for its own field.
    */
   public static PreferenceSnapshot load() {
      if (!Files.exists(CONFIG_PATH)) {
         return defaultSnapshot();
      } else {
         try {
            String raw = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            // \R matches \n, \r\n and other line breaks. The limit -1 keeps trailing empty
            // entries, so an empty last value still counts toward the 23.
            String[] lines = raw.split("\\R", -1);
            // A file from save has exactly 23 lines. Extra entries, such as a 24th empty one from
            // a trailing newline, are ignored.
            if (lines.length < 23) {
               return defaultSnapshot();
            } else {
               WinCondition win = parseWin(lines[0]);
               boolean randomCardSize = Boolean.parseBoolean(lines[1].trim());
               // Falls back to 5 when the text is not a number; the constructor then clamps it, so
               // "12" becomes 10 and "0" becomes 5.
               int cardSize = parseInt(lines[2], 5);
               PreferenceMode categoryLogic = PreferenceMode.parse(lines[3], PreferenceMode.ON);
               PreferenceMode rarityLogic = PreferenceMode.parse(lines[4], PreferenceMode.ON);
               // The fallback here is RAND, while defaultSnapshot uses OFF for this field, so a
               // bad line and a missing file give different values.
               PreferenceMode itemColorVariants = PreferenceMode.parse(lines[5], PreferenceMode.RAND);
               String safeCard = normalizeCardDifficulty(lines[6]);
               String safeGame = normalizeGameDifficulty(lines[7]);
               // effects and rtp are parsed, but the constructor overwrites them with OFF. It does
               // the same to mines, powerSlot and fakeRerolls below.
               PreferenceMode effects = PreferenceMode.parse(lines[8], PreferenceMode.RAND);
               PreferenceMode rtp = PreferenceMode.parse(lines[9], PreferenceMode.RAND);
               PreferenceMode pvp = PreferenceMode.parse(lines[10], PreferenceMode.RAND);
               PreferenceMode hostileMobs = PreferenceMode.parse(lines[11], PreferenceMode.RAND);
               PreferenceMode hunger = PreferenceMode.parse(lines[12], PreferenceMode.RAND);
               PreferenceMode naturalRegen = PreferenceMode.parse(lines[13], PreferenceMode.RAND);
               PreferenceMode keepInventory = PreferenceMode.parse(lines[14], PreferenceMode.RAND);
               PreferenceMode hardcore = PreferenceMode.parse(lines[15], PreferenceMode.RAND);
               PreferenceMode countdown = PreferenceMode.parse(lines[16], PreferenceMode.RAND);
               // lines[17] is never read; the team chest is fixed to OFF whatever the file holds.
               PreferenceMode teamChest = PreferenceMode.OFF;
               PreferenceMode mines = PreferenceMode.parse(lines[18], PreferenceMode.RAND);
               PreferenceMode powerSlot = PreferenceMode.parse(lines[19], PreferenceMode.RAND);
               PreferenceMode draft = PreferenceMode.parse(lines[20], PreferenceMode.RAND);
               PreferenceMode rerolls = PreferenceMode.parse(lines[21], PreferenceMode.RAND);
               PreferenceMode fakeRerolls = PreferenceMode.parse(lines[22], PreferenceMode.RAND);
               return new PreferenceSnapshot(win, randomCardSize, cardSize, categoryLogic, rarityLogic, itemColorVariants, safeCard, safeGame, effects, rtp, pvp, hostileMobs, hunger, naturalRegen, keepInventory, hardcore, countdown, teamChest, mines, powerSlot, draft, rerolls, fakeRerolls);
            }
         } catch (Throwable ignored) {
            return defaultSnapshot();
         }
      }
   }

   /**
    * Used when no usable file exists. It still goes through the constructor, so effects, rtp,
    * teamChest, mines, powerSlot and fakeRerolls come out OFF despite the RAND arguments.
    */
   public static PreferenceSnapshot defaultSnapshot() {
      return new PreferenceSnapshot(
         WinCondition.FULL,
         false,
         5,
         PreferenceMode.ON,
         PreferenceMode.ON,
         PreferenceMode.OFF,
         "normal",
         "normal",
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND,
         PreferenceMode.RAND
      );
   }

   /**
    * Matches the constant name after trimming and upper-casing, so " line " gives LINE. Blank or
    * unknown names give FULL, and sanitizeWin then narrows the accepted constants.
    */
   private static WinCondition parseWin(String raw) {
      if (raw == null || raw.isBlank()) {
         return WinCondition.FULL;
      } else {
         try {
            return sanitizeWin(WinCondition.valueOf(raw.trim().toUpperCase()));
         } catch (IllegalArgumentException ignored) {
            return WinCondition.FULL;
         }
      }
   }

   /**
    * Keeps only RANDOM, FULL, LINE and BLIND; null and any other WinCondition constant become
    * FULL.
    */
   private static WinCondition sanitizeWin(WinCondition value) {
      if (value == null) {
         return WinCondition.FULL;
      } else {
         return switch (value) {
            case RANDOM, FULL, LINE, BLIND -> value;
            default -> WinCondition.FULL;
         };
      }
   }

   /**
    * Catching Throwable covers a null raw, which throws when trimmed, as well as non-numeric text.
    */
   private static int parseInt(String raw, int fallback) {
      try {
         return Integer.parseInt(raw.trim());
      } catch (Throwable ignored) {
         return fallback;
      }
   }

   /**
    * Accepts only easy, normal, hard or random after trimming and lower-casing; anything else,
    * including null and empty text, becomes normal. The game difficulty version below follows the
    * same rules.
    */
   private static String normalizeCardDifficulty(String value) {
      String safe = value == null ? "normal" : value.trim().toLowerCase();
      return switch (safe) {
         case "easy", "normal", "hard", "random" -> safe;
         default -> "normal";
      };
   }

   private static String normalizeGameDifficulty(String value) {
      String safe = value == null ? "normal" : value.trim().toLowerCase();
      return switch (safe) {
         case "easy", "normal", "hard", "random" -> safe;
         default -> "normal";
      };
   }

   public enum PreferenceMode {
      OFF,
      ON,
      RAND;

      /**
       * Cycles in declaration order and wraps around: OFF goes to ON, ON to RAND, and RAND back to
       * OFF. Reordering the constants changes this cycle.
       */
      public PreferenceMode next() {
         PreferenceMode[] vals = values();
         return vals[(this.ordinal() + 1) % vals.length];
      }

      /**
       * Matches the constant name case-insensitively after trimming, so "rand" or " On " parse.
       * Null, blank or unrecognised text returns the given fallback.
       */
      public static PreferenceMode parse(
         String raw, PreferenceMode fallback
      ) {
         if (raw != null && !raw.isBlank()) {
            for (PreferenceMode mode : values()) {
               if (mode.name().equalsIgnoreCase(raw.trim())) {
                  return mode;
               }
            }

            return fallback;
         } else {
            return fallback;
         }
      }
   }

   /**
    * Holds all 23 preferences, in the same order as the stored lines.
    */
   public record PreferenceSnapshot(
      WinCondition win,
      boolean randomCardSize,
      int cardSize,
      PreferenceMode categoryLogic,
      PreferenceMode rarityLogic,
      PreferenceMode itemColorVariants,
      String cardDifficulty,
      String gameDifficulty,
      PreferenceMode effects,
      PreferenceMode rtp,
      PreferenceMode pvp,
      PreferenceMode hostileMobs,
      PreferenceMode hunger,
      PreferenceMode naturalRegen,
      PreferenceMode keepInventory,
      PreferenceMode hardcore,
      PreferenceMode countdown,
      PreferenceMode teamChest,
      PreferenceMode mines,
      PreferenceMode powerSlot,
      PreferenceMode draft,
      PreferenceMode rerolls,
      PreferenceMode fakeRerolls
   ) {
      /**
       * Every snapshot, including those from load and defaultSnapshot, is built here, so this is
       * the one place where values are made valid. A non-positive cardSize becomes 5 and the
       * result is clamped to 1..10. effects, rtp, teamChest, mines, powerSlot and fakeRerolls are
       * always OFF whatever is passed.
       */
      public PreferenceSnapshot {
         win = sanitizeWin(win);
         // Computed after sanitizeWin, so a null win has already become FULL and is never treated
         // as blind.
         boolean blind = win == WinCondition.BLIND;
         cardSize = Math.max(1, Math.min(10, cardSize > 0 ? cardSize : 5));
         categoryLogic = categoryLogic == null ? PreferenceMode.ON : categoryLogic;
         rarityLogic = rarityLogic == null ? PreferenceMode.ON : rarityLogic;
         itemColorVariants =
            itemColorVariants == null ? PreferenceMode.RAND : itemColorVariants;
         cardDifficulty = normalizeCardDifficulty(cardDifficulty);
         gameDifficulty = normalizeGameDifficulty(gameDifficulty);
         effects = PreferenceMode.OFF;
         rtp = PreferenceMode.OFF;
         pvp = pvp == null ? PreferenceMode.RAND : pvp;
         hostileMobs = hostileMobs == null ? PreferenceMode.RAND : hostileMobs;
         hunger = hunger == null ? PreferenceMode.RAND : hunger;
         naturalRegen = naturalRegen == null ? PreferenceMode.RAND : naturalRegen;
         keepInventory = keepInventory == null ? PreferenceMode.RAND : keepInventory;
         hardcore = hardcore == null ? PreferenceMode.RAND : hardcore;
         // With a BLIND win condition, countdown, draft and rerolls are forced OFF; otherwise a
         // null falls back to RAND.
         countdown = blind
            ? PreferenceMode.OFF
            : (countdown == null ? PreferenceMode.RAND : countdown);
         teamChest = PreferenceMode.OFF;
         mines = PreferenceMode.OFF;
         powerSlot = PreferenceMode.OFF;
         draft = blind ? PreferenceMode.OFF : (draft == null ? PreferenceMode.RAND : draft);
         rerolls = blind
            ? PreferenceMode.OFF
            : (rerolls == null ? PreferenceMode.RAND : rerolls);
         fakeRerolls = PreferenceMode.OFF;
      }
   }
}
