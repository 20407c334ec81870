// Stand-in for the host class net.minecraft.world.level.storage.loot.LootParams, not the real one: the
// level and the context values a loot roll is made with.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextMap;

public class LootParams {
    private final ServerLevel level;
    private final ContextMap contextMap;

    public LootParams(ServerLevel level, ContextMap contextMap) {
        this.level = level;
        this.contextMap = contextMap;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ContextMap contextMap() {
        return contextMap;
    }
}
