// Stand-in for the host class net.minecraftforge.fml.loading.FMLEnvironment, not the real one: the
// stand-in always runs as a client with its integrated server.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    public static Dist dist = Dist.CLIENT;
}
