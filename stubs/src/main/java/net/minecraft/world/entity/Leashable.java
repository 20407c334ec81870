// Stand-in for the host interface net.minecraft.world.entity.Leashable, not the real one: an entity that can
// be held on a lead.
package net.minecraft.world.entity;

public interface Leashable {
    /** The entity holding the lead, or null when not leashed. */
    Entity getLeashHolder();
}
