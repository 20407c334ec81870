/*
 * Runs a task only when the running Forge distribution matches the requested side. The supplier is
 * called only on a match, so the task is created only there. Null arguments or a null task do
 * nothing.
 */
package com.obrolio.jamiebingo.util;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DistExecutor {
    private DistExecutor() {}

    public static void unsafeRunWhenOn(Dist dist, Supplier<? extends Runnable> taskSupplier) {
        if (dist == null || taskSupplier == null) return;
        if (FMLEnvironment.dist != dist) return;
        Runnable task = taskSupplier.get();
        if (task != null) task.run();
    }
}
