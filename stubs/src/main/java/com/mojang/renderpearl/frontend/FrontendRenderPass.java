// Stand-in for the host class com.mojang.renderpearl.frontend.FrontendRenderPass, not the real one: a render
// pass over an area that hands scissor calls to its backend unchanged.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

public class FrontendRenderPass implements RenderPass {
    private final RenderPassBackend backend;
    private final RenderPass.RenderArea renderArea;

    public FrontendRenderPass(RenderPassBackend backend, RenderPass.RenderArea renderArea) {
        this.backend = backend;
        this.renderArea = renderArea;
    }

    @Override
    public void enableScissor(int x, int y, int width, int height) {
        backend.enableScissor(x, y, width, height);
    }

    @Override
    public void disableScissor() {
        backend.disableScissor();
    }
}
