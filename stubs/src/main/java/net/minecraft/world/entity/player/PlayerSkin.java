// Stand-in for the host record net.minecraft.world.entity.player.PlayerSkin, not the real one: only the
// body texture.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body) {
}
