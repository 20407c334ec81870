package com.obrolio.jamiebingo.menu;

import com.obrolio.jamiebingo.bingo.WinCondition;

/**
 * The controller settings as they stand before a game starts. A "random" flag means the setting
 * is rolled at the start, so the plain value beside it is not final yet.
 */
public record ControllerSettingsSnapshot(WinCondition win,
                                         boolean hostileMobsEnabled,
                                         boolean randomHostileMobs,
                                         boolean hungerEnabled,
                                         boolean randomHunger,
                                         boolean rtpEnabled,
                                         boolean randomRtp,
                                         boolean pvpEnabled,
                                         boolean randomPvp,
                                         boolean hardcoreEnabled,
                                         boolean randomHardcore,
                                         int effectsInterval,
                                         int daylightMode,
                                         int starterKitMode) {
}
