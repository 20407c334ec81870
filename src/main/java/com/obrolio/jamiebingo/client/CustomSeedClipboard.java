/*
 * requested stamps the time a seed was asked for. receive copies the seed only if a request came
 * within the last 60 seconds, and consumes that request, so each request copies at most once. It
 * then reads the clipboard back to choose a success or failure overlay message.
 */
package com.obrolio.jamiebingo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Copies a requested custom card seed to the clipboard when the server sends it. */
public final class CustomSeedClipboard {
    /**
     * A value of 0 means no pending request.
     */
    private static long requestedAt;

    private CustomSeedClipboard() {
    }

    public static void requested() {
        requestedAt = System.nanoTime();
    }

    public static void receive(String seed) {
        // 60_000_000_000 nanoseconds is 60 seconds; the request is cleared before the null checks,
        // so a blank seed still uses it up.
        if (requestedAt == 0L || System.nanoTime() - requestedAt > 60_000_000_000L) return;
        requestedAt = 0L;

        Minecraft mc = ClientMinecraftUtil.getMinecraft();
        if (mc == null || seed == null || seed.isBlank()) return;

        mc.keyboardHandler.setClipboard(seed);
        if (mc.player != null) {
            // Comparing with the clipboard's content detects a copy that didn't take.
            mc.player.sendOverlayMessage(Component.literal(seed.equals(mc.keyboardHandler.getClipboard())
                    ? "Custom card seed copied to clipboard."
                    : "Clipboard copy failed; click the seed in chat to copy it."));
        }
    }
}
