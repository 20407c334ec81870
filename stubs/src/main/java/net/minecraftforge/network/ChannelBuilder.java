// Stand-in for the host class net.minecraftforge.network.ChannelBuilder, not the real one.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ChannelBuilder {
    private final Identifier name;
    private int protocolVersion;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        // Only stored; Forge disconnects peers with a mismatched channel version.
        this.protocolVersion = version;
        return this;
    }

    public SimpleChannel simpleChannel() {
        return new SimpleChannel(name, protocolVersion);
    }
}
