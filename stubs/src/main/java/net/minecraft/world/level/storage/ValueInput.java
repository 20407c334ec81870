// Stand-in for the host interface net.minecraft.world.level.storage.ValueInput, not the real one: the
// saved values an entity loads from.
package net.minecraft.world.level.storage;

public interface ValueInput {
    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    String getStringOr(String key, String fallback);
}
