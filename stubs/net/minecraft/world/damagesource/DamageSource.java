// Stand-in for Minecraft's DamageSource: the kind of damage (message id).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final String msgId;

    /**
     * The entities and position are dropped here; the game's DamageSource keeps them for its
     * entity and position getters.
     */
    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, Vec3 damageSourcePosition) {
        this.msgId = msgId;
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

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
