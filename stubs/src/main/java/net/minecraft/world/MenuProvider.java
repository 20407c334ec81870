// Stand-in for the host interface net.minecraft.world.MenuProvider, not the real one: what a player opens
// (a menu and its title).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
