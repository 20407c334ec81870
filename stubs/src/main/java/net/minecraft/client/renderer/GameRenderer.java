// Stand-in for the host class net.minecraft.client.renderer.GameRenderer, not the real one: holds the main
// render target (the stand-in renders no world).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final RenderTarget mainRenderTarget;

    public GameRenderer(RenderTarget mainRenderTarget) {
        this.mainRenderTarget = mainRenderTarget;
    }
}
