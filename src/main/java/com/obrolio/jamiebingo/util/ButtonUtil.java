package com.obrolio.jamiebingo.util;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class ButtonUtil {
    private ButtonUtil() {}

    /** A button builder with the label and the press action. */
    public static Button.Builder builder(Component message, Button.OnPress onPress) {
        return Button.builder(message, onPress);
    }
}
