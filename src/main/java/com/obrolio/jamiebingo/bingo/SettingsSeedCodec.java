package com.obrolio.jamiebingo.bingo;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.NbtUtil;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/**
 * The game settings of a BingoGameData (card, modes and gameplay rules; not the world settings,
 * which travel in the world settings seed) as a tag, and as a settings seed text ("JBS1-" and the
 * packed tag). The fields are stored under their own names, as BingoGameData saves them.
 */
public final class SettingsSeedCodec {
    private static final String PREFIX = "JBS1-";
    private static final List<String> FIELDS = List.of(
            "size", "difficulty", "composition", "questPercent", "categoryLogicEnabled", "rarityLogicEnabled",
            "itemColorVariantsSeparate", "winCondition", "teamSyncEnabled", "hideGoalDetailsInChat",
            "minesEnabled", "mineAmount", "mineTimeSeconds", "powerSlotEnabled", "powerSlotIntervalSeconds",
            "casinoMode", "rerollsPerPlayer", "randomRerollsIntent", "fakeRerollsEnabled", "fakeRerollsPerPlayer",
            "teamChestEnabled", "randomWinConditionIntent", "randomSizeIntent", "randomDifficultyIntent",
            "randomEffectsArmed", "randomEffectsIntervalIntent", "randomEffectsIntervalSeconds", "randomEffectsEnabled",
            "rtpEnabled", "randomRtpIntent", "pvpEnabled", "randomPvpIntent", "adventureMode", "hostileMobsEnabled",
            "randomHostileMobsIntent", "hungerEnabled", "randomHungerIntent", "keepInventoryEnabled",
            "randomKeepInventoryIntent", "hardcoreEnabled", "randomHardcoreIntent", "daylightMode",
            "randomDaylightIntent", "bingoStartDelaySeconds", "countdownEnabled", "countdownMinutes", "rushEnabled",
            "rushSeconds", "allowLateJoin", "registerMode", "shuffleEnabled", "randomShuffleIntent", "starterKitMode");

    private SettingsSeedCodec() {
    }

    /** The game settings of data. The server is not needed for them. */
    public static CompoundTag createSettingsTag(BingoGameData data, MinecraftServer server) {
        CompoundTag all = data.saveFields();
        CompoundTag settings = new CompoundTag();
        for (String name : FIELDS) {
            Tag value = all.get(name);
            if (value != null) {
                NbtUtil.putTag(settings, name, value);
            }
        }
        return settings;
    }

    /** Sets the settings found in the tag on data; settings missing from it keep their value. */
    public static void applySettingsTag(BingoGameData data, CompoundTag settings) {
        if (data == null || settings == null) {
            return;
        }
        CompoundTag root = new CompoundTag();
        NbtUtil.putTag(root, "Fields", settings);
        BingoGameData parsed = BingoGameData.load(root);
        for (String name : FIELDS) {
            if (!settings.contains(name)) {
                continue;
            }
            try {
                Field field = BingoGameData.class.getField(name);
                field.set(data, field.get(parsed));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unknown setting " + name, e);
            }
        }
    }

    public static String encode(BingoGameData data, MinecraftServer server) {
        return PREFIX + CardSeedCodec.toText(createSettingsTag(data, server));
    }

    /** The settings seed of the settings inside a card seed, or "" when the card seed does not decode. */
    public static String fromCardSeed(String cardSeed) {
        CardSeedCodec.SeedData seed = CardSeedCodec.decode(cardSeed);
        return seed == null ? "" : PREFIX + CardSeedCodec.toText(seed.settings());
    }
}
