// Stand-in for the host class net.minecraft.world.effect.MobEffect, not the real one: a kind of status
// effect, known by its registry id.
package net.minecraft.world.effect;

public class MobEffect {
}
