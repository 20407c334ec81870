// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundGameEventPacket, not the
// real one: a game event (such as rain starting or stopping) with its parameter.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<Object> {
    public static final Type START_RAINING = new Type(1);
    public static final Type STOP_RAINING = new Type(2);
    public static final Type RAIN_LEVEL_CHANGE = new Type(7);
    public static final Type THUNDER_LEVEL_CHANGE = new Type(8);

    public record Type(int id) {
    }
}
