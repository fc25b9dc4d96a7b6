// Stand-in for Minecraft's DamageSources: factory for the damage sources a level hands out.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;

public class DamageSources {
    private final DamageSource generic = new DamageSource("generic");
    private final DamageSource magic = new DamageSource("magic");
    private final DamageSource fall = new DamageSource("fall");
    private final DamageSource inFire = new DamageSource("inFire");
    private final DamageSource onFire = new DamageSource("onFire");
    private final DamageSource lightningBolt = new DamageSource("lightningBolt");
    private final DamageSource fellOutOfWorld = new DamageSource("outOfWorld");

    public DamageSource generic() {
        return generic;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource fall() {
        return fall;
    }

    public DamageSource inFire() {
        return inFire;
    }

    public DamageSource onFire() {
        return onFire;
    }

    public DamageSource lightningBolt() {
        return lightningBolt;
    }

    public DamageSource fellOutOfWorld() {
        return fellOutOfWorld;
    }

    public DamageSource indirectMagic(Entity direct, Entity causing) {
        return new DamageSource("indirectMagic", direct, causing);
    }

    public DamageSource mobAttack(Entity attacker) {
        return new DamageSource("mob", attacker, attacker);
    }

    public DamageSource playerAttack(Entity player) {
        return new DamageSource("player", player, player);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource("arrow", arrow, owner);
    }

    public DamageSource trident(Entity trident, Entity owner) {
        return new DamageSource("trident", trident, owner);
    }

    public DamageSource thrown(Entity projectile, Entity owner) {
        return new DamageSource("thrown", projectile, owner);
    }

    public DamageSource fireball(Entity fireball, Entity owner) {
        return new DamageSource(owner == null ? "onFire" : "fireball", fireball, owner);
    }

    public DamageSource witherSkull(Entity skull, Entity owner) {
        return new DamageSource("witherSkull", skull, owner);
    }

    public DamageSource explosion(Explosion explosion) {
        return explosion(explosion.getDirectSourceEntity(), explosion.getIndirectSourceEntity());
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource(causing != null && direct != null ? "explosion.player" : "explosion", direct, causing);
    }
}
