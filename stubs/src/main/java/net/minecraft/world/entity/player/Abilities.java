// Stand-in for the host class net.minecraft.world.entity.player.Abilities, not the real one: what a player
// may do, and whether it is flying.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
}
