// Stand-in for the host interface net.minecraft.core.RegistryAccess, not the real one.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
