// Stand-in for the host record net.minecraft.server.players.NameAndId, not the real one: a player's id and
// name.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
