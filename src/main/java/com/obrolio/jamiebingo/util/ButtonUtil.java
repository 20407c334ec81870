package com.obrolio.jamiebingo.util;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class ButtonUtil {
    private ButtonUtil() {}

    /** A button builder with the label and the press action (a lambda, or a Consumer of the button). */
    public static Button.Builder builder(Component message, Consumer<Button> onPress) {
        return Button.builder(message, onPress::accept);
    }
}
