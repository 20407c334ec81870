// Stand-in for the host class net.minecraft.server.Bootstrap, not the real one: fills the vanilla
// block and item registries before any mod loads.
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Blocks.AIR.defaultBlockState();
        Items.AIR.getDefaultMaxStackSize();
    }
}
