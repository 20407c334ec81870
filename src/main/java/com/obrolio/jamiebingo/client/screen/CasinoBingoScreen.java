package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.util.ComponentUtil;

import net.minecraft.client.gui.screens.Screen;

/**
 * The casino Bingo screen that the online screens hand over to while ClientCasinoState is active.
 * This form is only the screen itself; its draft and reroll board comes with the split draft and
 * reroll work.
 */
public class CasinoBingoScreen extends Screen {
    public CasinoBingoScreen() {
        super(ComponentUtil.literal("Casino Bingo"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
