// Stand-in for the host class net.minecraft.client.multiplayer.PlayerInfo, not the real one: a tab-list
// entry, with the player's profile and skin (the stand-in has no skin server, so the default skin).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        this.skin = DefaultPlayerSkin.get(profile.id());
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
