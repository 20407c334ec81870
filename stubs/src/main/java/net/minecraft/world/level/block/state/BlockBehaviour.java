// Stand-in for the host class net.minecraft.world.level.block.state.BlockBehaviour, not the real one.
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
    private BlockBehaviour() {}

    public static class Properties {
        private ResourceKey<Block> id;
        private float destroyTime;
        private float explosionResistance;

        public static Properties of() {
            return new Properties();
        }

        /**
         * Copies only destroy time and explosion resistance, the only settings this stub has; the
         * game's full copy takes over many more settings.
         */
        public static Properties ofFullCopy(Block block) {
            Properties copy = new Properties();
            copy.destroyTime = block.properties().destroyTime;
            copy.explosionResistance = block.properties().explosionResistance;
            return copy;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public float explosionResistance() {
            return explosionResistance;
        }
    }
}
