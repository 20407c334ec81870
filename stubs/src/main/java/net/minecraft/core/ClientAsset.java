// Stand-in for the host interface net.minecraft.core.ClientAsset, not the real one: an asset the client
// draws, named by its texture path.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
