// Stand-in for the host class com.mojang.blaze3d.pipeline.RenderTarget, not the real one: a drawing
// surface's size (nothing is drawn on it).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
