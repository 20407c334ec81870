// Stand-in for the external matchmaking service, not the real one: builds a match definition
// (definitionJson and its settings lines) from the two players' queue preferences.
package standin.matchserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Each setting flips 50/50 between the players' choices; if the chosen side picked Rand (or
 * "random", or -1 for the world ints), the setting is randomised. Everything is drawn from a Random
 * seeded with the match seed, so a definition can be rebuilt from its seed and preferences.
 */
final class MatchDefinition {
    final String win;
    final int cardSize;
    final JsonObject json = new JsonObject();
    final JsonArray settingsLines = new JsonArray();

    private MatchDefinition(String win, int cardSize) {
        this.win = win;
        this.cardSize = cardSize;
    }

    /** Preferences are the queue-join objects ("controllerPreferences", "worldPreferences"); null counts as empty. */
    static MatchDefinition build(long matchSeed, int playerCount, List<JsonObject> controllers, List<JsonObject> worlds) {
        Random rng = new Random(matchSeed);

        JsonObject winSide = pick(rng, controllers);
        String win = upper(MatchRegistry.str(winSide, "win", "FULL"));
        if (!win.equals("FULL") && !win.equals("LINE") && !win.equals("BLIND")) {
            // RANDOM, and anything unknown, becomes one of the modes a random game can roll.
            String[] modes = {"FULL", "LINE", "BLIND"};
            win = modes[rng.nextInt(modes.length)];
        }
        boolean blind = win.equals("BLIND");

        JsonObject sizeSide = pick(rng, controllers);
        int cardSize = MatchRegistry.bool(sizeSide, "randomCardSize") ? 3 + rng.nextInt(5) : integer(sizeSide, "cardSize", 5);
        cardSize = Math.max(1, Math.min(10, cardSize <= 0 ? 5 : cardSize));

        MatchDefinition def = new MatchDefinition(win, cardSize);
        String cardDifficulty = difficulty(rng, pick(rng, controllers), "cardDifficulty");
        String gameDifficulty = difficulty(rng, pick(rng, controllers), "gameDifficulty");
        boolean hostileMobs = mode(rng, controllers, "hostileMobs");
        boolean hunger = mode(rng, controllers, "hunger");
        boolean naturalRegen = mode(rng, controllers, "naturalRegen");
        boolean keepInventory = mode(rng, controllers, "keepInventory");
        boolean hardcore = mode(rng, controllers, "hardcore");
        boolean draft = mode(rng, controllers, "draft") && !blind;
        boolean rerolls = mode(rng, controllers, "rerolls") && !blind;

        int worldType = integer(pick(rng, worlds), "worldTypeMode", 0);
        if (worldType < 0) {
            int[] types = {0, 1, 3};
            worldType = types[rng.nextInt(types.length)];
        }
        if (worldType != 1 && worldType != 3) {
            worldType = 0;
        }
        boolean surfaceCaveBiomes = mode(rng, worlds, "surfaceCaveBiomes");
        int portals = integer(pick(rng, worlds), "prelitPortalsMode", 0);
        portals = portals < 0 ? rng.nextInt(4) : Math.min(3, portals);

        JsonObject j = def.json;
        j.addProperty("matchSeed", matchSeed);
        j.addProperty("win", win);
        j.addProperty("cardSize", cardSize);
        j.addProperty("cardDifficulty", cardDifficulty);
        j.addProperty("gameDifficulty", gameDifficulty);
        // Effects, RTP, team chest, mines, power slot and fake rerolls are never played online.
        j.addProperty("effectsEnabled", false);
        j.addProperty("rtpEnabled", false);
        j.addProperty("hostileMobsEnabled", hostileMobs);
        j.addProperty("hungerEnabled", hunger);
        j.addProperty("naturalRegenEnabled", naturalRegen);
        j.addProperty("keepInventoryEnabled", keepInventory);
        j.addProperty("hardcoreEnabled", hardcore);
        j.addProperty("teamChestEnabled", false);
        j.addProperty("minesEnabled", false);
        j.addProperty("powerSlotEnabled", false);
        j.addProperty("draftEnabled", draft);
        j.addProperty("rerollsEnabled", rerolls);
        j.addProperty("fakeRerollsEnabled", false);
        j.addProperty("playerCount", playerCount);
        j.addProperty("worldTypeMode", worldType);
        j.addProperty("surfaceCaveBiomes", surfaceCaveBiomes);
        j.addProperty("prelitPortalsMode", portals);

        JsonArray lines = def.settingsLines;
        lines.add("Mode: " + capitalize(win));
        lines.add("Card Size: " + cardSize);
        lines.add("Card Difficulty: " + capitalize(cardDifficulty));
        lines.add("Game Difficulty: " + capitalize(gameDifficulty));
        lines.add("Hostile Mobs: " + onOff(hostileMobs));
        lines.add("Hunger: " + onOff(hunger));
        lines.add("Natural Regen: " + onOff(naturalRegen));
        lines.add("Keep Inventory: " + onOff(keepInventory));
        lines.add("Hardcore: " + onOff(hardcore));
        lines.add("Draft: " + onOff(draft));
        lines.add("Rerolls: " + onOff(rerolls));
        lines.add("World Type: " + (worldType == 1 ? "Amplified" : worldType == 3 ? "Custom" : "Normal"));
        lines.add("Surface Cave Biomes: " + onOff(surfaceCaveBiomes));
        lines.add("Prelit Portals: " + switch (portals) {
            case 1 -> "Nether";
            case 2 -> "End";
            case 3 -> "Both";
            default -> "Off";
        });
        j.add("settingsLines", lines.deepCopy());
        return def;
    }

    private static JsonObject pick(Random rng, List<JsonObject> sides) {
        if (sides.isEmpty()) {
            return new JsonObject();
        }
        JsonObject side = sides.get(rng.nextInt(sides.size()));
        return side == null ? new JsonObject() : side;
    }

    /** A mode key ("OFF"/"ON"/"RAND") from a randomly chosen side; RAND or unknown flips a coin. */
    private static boolean mode(Random rng, List<JsonObject> sides, String key) {
        String value = upper(MatchRegistry.str(pick(rng, sides), key, "RAND"));
        return switch (value) {
            case "ON" -> true;
            case "OFF" -> false;
            default -> rng.nextBoolean();
        };
    }

    private static String difficulty(Random rng, JsonObject side, String key) {
        String value = MatchRegistry.str(side, key, "normal").trim().toLowerCase(Locale.ROOT);
        if (value.equals("random")) {
            String[] all = {"easy", "normal", "hard"};
            return all[rng.nextInt(all.length)];
        }
        return value.equals("easy") || value.equals("hard") ? value : "normal";
    }

    private static int integer(JsonObject obj, String key, int fallback) {
        JsonElement e = obj.get(key);
        try {
            return e == null || !e.isJsonPrimitive() ? fallback : e.getAsInt();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static String upper(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
    }

    private static String capitalize(String s) {
        String lower = s.toLowerCase(Locale.ROOT);
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private static String onOff(boolean on) {
        return on ? "On" : "Off";
    }
}
