// Stand-in for the host interface com.mojang.renderpearl.api.commands.RenderPass, not the real one: a pass
// that draws into an area and may clip to a scissor rectangle.
package com.mojang.renderpearl.api.commands;

public interface RenderPass {
    void enableScissor(int x, int y, int width, int height);

    void disableScissor();

    /** The pixel area a pass draws into. */
    record RenderArea(int x, int y, int width, int height) {
    }
}
