// Stand-in for the host class net.minecraft.world.level.LevelSettings, not the real one: the settings a
// new world is created with (name, game mode, difficulty, commands, data packs).
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings,
        boolean allowCommands, WorldDataConfiguration dataConfiguration) {

    public record DifficultySettings(Difficulty difficulty, boolean hardcore, boolean locked) {
    }
}
