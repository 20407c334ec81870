package com.obrolio.jamiebingo.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.frontend.FrontendRenderPass;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clamps scissor rectangles to the render pass area. The top-left corner is clamped and the
 * exclusive edges are computed in 64-bit arithmetic so a fully outside region cannot underflow
 * into a huge width or height; an empty result disables the scissor.
 */
@Mixin(FrontendRenderPass.class)
public abstract class RenderPassScissorGuardMixin {
    @Shadow @Final private RenderPassBackend backend;
    @Shadow @Final private RenderPass.RenderArea renderArea;

    @Inject(method = "enableScissor(IIII)V", at = @At("HEAD"), cancellable = true)
    private void jamiebingo$clampScissorToRenderArea(int x, int y, int width, int height, CallbackInfo ci) {
        // With no render area there is nothing to clamp, and vanilla runs unchanged.
        if (renderArea == null) return;

        // A negative size counts as zero. Long sums avoid int overflow; for example, x =
        // 2,000,000,000 plus width = 500,000,000 stays positive.
        long requestedRight = (long) x + Math.max(0, width);
        long requestedBottom = (long) y + Math.max(0, height);
        int areaLeft = renderArea.x();
        int areaTop = renderArea.y();
        int areaRight = areaLeft + renderArea.width();
        int areaBottom = areaTop + renderArea.height();

        // Each edge is clamped into the area. For example, with an area 0..100 wide, x = 150 and
        // width 20 give left = right = 100, so the width is 0 and the scissor is disabled.
        int left = (int) Math.max(areaLeft, Math.min((long) areaRight, (long) x));
        int top = (int) Math.max(areaTop, Math.min((long) areaBottom, (long) y));
        int right = (int) Math.max(areaLeft, Math.min(areaRight, requestedRight));
        int bottom = (int) Math.max(areaTop, Math.min(areaBottom, requestedBottom));

        int clippedWidth = Math.max(0, right - left);
        int clippedHeight = Math.max(0, bottom - top);
        if (clippedWidth > 0 && clippedHeight > 0) {
            backend.enableScissor(left, top, clippedWidth, clippedHeight);
        } else {
            backend.disableScissor();
        }
        // Always cancels once an area exists, so the unclamped call never reaches the backend.
        ci.cancel();
    }
}
