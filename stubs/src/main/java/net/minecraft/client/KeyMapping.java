// Stand-in for the host class net.minecraft.client.KeyMapping, not the real one: a named binding to one
// key, with Forge's isActiveAndMatches.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final Category category;
    private final InputConstants.Key key;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.category = category;
        this.key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** Forge: whether this binding is bound to the given key (no conflict contexts or modifiers in the stand-in). */
    public boolean isActiveAndMatches(InputConstants.Key key) {
        return key != null && key.getValue() != -1 && this.key.equals(key);
    }

    private int clickCount;

    /** A press of the key while no screen is open, as the keyboard handler reports it. */
    public void click() {
        clickCount++;
    }

    /** Whether a press is waiting; takes one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static final Category INVENTORY = new Category(Identifier.withDefaultNamespace("inventory"));
    }
}
