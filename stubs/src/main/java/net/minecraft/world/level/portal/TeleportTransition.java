// Stand-in for the host record net.minecraft.world.level.portal.TeleportTransition, not the real one: where
// a teleport goes and what runs after it. The stand-in has no sound and no chunk tickets, so the portal
// sound and portal ticket steps do nothing.
package net.minecraft.world.level.portal;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        Set<Relative> relatives, PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> {};
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = entity -> {};
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> {};

    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}
