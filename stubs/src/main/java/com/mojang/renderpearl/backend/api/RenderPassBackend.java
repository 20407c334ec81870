// Stand-in for the host interface com.mojang.renderpearl.backend.api.RenderPassBackend, not the real one:
// the graphics side of a render pass.
package com.mojang.renderpearl.backend.api;

public interface RenderPassBackend {
    void enableScissor(int x, int y, int width, int height);

    void disableScissor();
}
