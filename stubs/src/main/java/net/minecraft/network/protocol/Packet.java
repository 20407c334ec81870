// Stand-in for the host interface net.minecraft.network.protocol.Packet, not the real one: a vanilla
// message sent to a player's connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
