/*
 * Draws the world-transfer overlay on top of the level loading screen while ClientStartCountdown
 * reports a pending world transfer. After each render of that screen it first marks the loading
 * screen as seen, then draws through ClientStartCountdownRenderer at the screen's size. Other
 * screens, and frames with no pending transfer, are left untouched.
 */
package com.obrolio.jamiebingo.client;

import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jamiebingo", value = Dist.CLIENT)
public final class ClientStartTransitionEvents {
    private ClientStartTransitionEvents() {
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof LevelLoadingScreen)) {
            return;
        }
        if (!ClientStartCountdown.isWorldTransferPending()) {
            return;
        }
        ClientStartCountdown.markLoadingScreenSeen();
        ClientStartCountdownRenderer.renderWorldTransfer(event.getGuiGraphics(), event.getScreen().width, event.getScreen().height);
    }
}
