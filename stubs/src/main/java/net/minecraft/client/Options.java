// Stand-in for the host class net.minecraft.client.Options, not the real one: the settings the mod reads
// (the inventory key, E by default, the key mappings and whether the game pauses when its window loses focus).
package net.minecraft.client;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, KeyMapping.Category.INVENTORY);
    public KeyMapping[] keyMappings = {keyInventory};
    public boolean pauseOnLostFocus = true;
}
