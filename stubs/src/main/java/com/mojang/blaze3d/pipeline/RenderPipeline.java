// Stand-in for the host class com.mojang.blaze3d.pipeline.RenderPipeline, not the real one: only a named
// pipeline; the stand-in draws no shaders.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;

    public RenderPipeline(Identifier location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
