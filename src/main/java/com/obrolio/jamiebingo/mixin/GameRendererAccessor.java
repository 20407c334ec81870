/*
 * Exposes the game renderer's mainRenderTarget field for reading and for replacement; the @Mutable
 * marker on the setter is what lets it assign to that final field.
 */
package com.obrolio.jamiebingo.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and replaces the game renderer's main render target. */
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Accessor("mainRenderTarget")
    RenderTarget jamiebingo$getMainRenderTarget();

    @Mutable
    @Accessor("mainRenderTarget")
    void jamiebingo$setMainRenderTarget(RenderTarget target);
}
