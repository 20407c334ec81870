// Stand-in for the host class net.minecraft.world.damagesource.DamageSource, not the real one: the entity
// that dealt the damage and the entity that caused it (a shooter for a projectile).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Entity directEntity, Entity causingEntity) {
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The kind of damage, as death messages name it. */
    private String msgId = "generic";

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this(directEntity, causingEntity);
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }
}
