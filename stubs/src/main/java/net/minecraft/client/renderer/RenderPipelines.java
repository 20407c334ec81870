// Stand-in for the host class net.minecraft.client.renderer.RenderPipelines, not the real one: the GUI
// pipeline the mod passes to blit.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED =
            new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured"));

    private RenderPipelines() {
    }
}
