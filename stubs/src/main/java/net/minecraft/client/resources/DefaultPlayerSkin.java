// Stand-in for the host class net.minecraft.client.resources.DefaultPlayerSkin, not the real one: the
// built-in skins, one chosen for each player id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final PlayerSkin[] SKINS = new PlayerSkin[NAMES.length * 2];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            SKINS[i] = skin("slim", NAMES[i]);
            SKINS[NAMES.length + i] = skin("wide", NAMES[i]);
        }
    }

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        return SKINS[Math.floorMod(id.hashCode(), SKINS.length)];
    }

    private static PlayerSkin skin(String model, String name) {
        Identifier id = Identifier.withDefaultNamespace("entity/player/" + model + "/" + name);
        Identifier path = Identifier.withDefaultNamespace("textures/entity/player/" + model + "/" + name + ".png");
        // The PlayerSkin gets only the texture; the host's skins also carry their model type,
        // which here shows only in the path.
        return new PlayerSkin(new ClientAsset.ResourceTexture(id, path));
    }
}
