// Stand-in for the host class net.minecraft.client.gui.screens.LevelLoadingScreen, not the real one: the
// screen shown while a level loads.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.empty());
    }
}
