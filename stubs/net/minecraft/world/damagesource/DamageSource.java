// Stand-in for Minecraft's DamageSource: the kind of damage (message id) and who dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, Vec3 damageSourcePosition) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = damageSourcePosition;
    }

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this(msgId, directEntity, causingEntity, null);
    }

    public DamageSource(String msgId) {
        this(msgId, null, null, null);
    }

    public String getMsgId() {
        return msgId;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public boolean isDirect() {
        return directEntity == causingEntity;
    }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) {
            return damageSourcePosition;
        }
        return directEntity == null ? null : directEntity.position();
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
