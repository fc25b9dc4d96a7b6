/*
 * Handles explosion events on the server so that active shields stop blasts from reaching the
 * blocks and non-player entities they protect. On detonation it removes protected blocks and
 * entities from the affected lists, remembers the first hit point for each shield, and then
 * charges each hit shield once. It also shows the impact and, when the source is primed TNT,
 * grants an advancement. On knockback it zeroes the push on a protected non-player entity and
 * damages the protecting shield. Both paths decide protection with impactFromExplosion, which only
 * protects against blasts centered outside the shield.
 */
package com.altefen.modum.shield;

import com.altefen.modum.advancement.ShieldAdvancements;
import com.altefen.modum.compat.sable.SableExplosionCompat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;

public class ShieldExplosionHandler {

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // Only the server side changes the affected lists and the shield state.
        if (level.isClientSide()) {
            return;
        }

        Vec3 explosionPos = event.getExplosion().center();

        List<ActiveShield> nearbyShields = ShieldLocator.findNearby(level, explosionPos);
        if (nearbyShields.isEmpty()) {
            return;
        }

        // LinkedHashMap keeps shields in the order they were first hit. putIfAbsent keeps only the
        // first hit point per shield, so each shield is charged once per explosion no matter how
        // many targets it covers.
        Map<ActiveShield, ShieldZone.ShieldHit> impactedShields = new LinkedHashMap<>();

        // A block is removed from the blast as soon as any nearby shield protects any of its
        // candidate world centers.
        event.getAffectedBlocks().removeIf(blockPos -> isBlockProtectedFromExplosion(
                level,
                blockPos,
                explosionPos,
                nearbyShields,
                impactedShields
        ));

        event.getAffectedEntities().removeIf(entity -> {
            // Players always stay in the affected list, so shields do not shield them from this
            // blast.
            if (entity instanceof Player) {
                return false;
            }

            Vec3 entityPos = entity.position();
            for (ActiveShield shield : nearbyShields) {
                Optional<ShieldZone.ShieldHit> hit = impactFromExplosion(shield, explosionPos, entityPos);
                if (hit.isPresent()) {
                    impactedShields.putIfAbsent(shield, hit.get());
                    return true;
                }
            }

            return false;
        });

        if (level instanceof ServerLevel serverLevel) {
            // Applies only when the direct source is primed TNT and at least one shield was hit.
            // The advancement is then granted once per hit shield, at that shield's center.
            boolean tntBlocked = event.getExplosion().getDirectSourceEntity() instanceof PrimedTnt && !impactedShields.isEmpty();
            for (var entry : impactedShields.entrySet()) {
                ActiveShield shield = entry.getKey();
                ShieldZone.ShieldHit hit = entry.getValue();
                // Damage is computed from each shield's own center, so for TNT a nearer shield
                // pays more.
                int damage = ShieldDurability.explosionDamage(event.getExplosion(), shield);
                ShieldDurabilityService.DamageResult result = ShieldDurabilityService.applyDamage(serverLevel, shield, damage);
                // The effect uses the amount and ratio returned by the owning block entity rather
                // than the computed damage.
                ShieldEffects.spawnImpact(serverLevel, hit, result.damage(), result.remainingRatio());
                if (tntBlocked) {
                    ShieldAdvancements.grantExplosionStopper(serverLevel, shield.center());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onExplosionKnockback(ExplosionKnockbackEvent event) {
        Level level = event.getLevel();
        if (level.isClientSide()) {
            return;
        }

        Entity entity = event.getAffectedEntity();
        if (entity instanceof Player) {
            return;
        }

        Vec3 explosionPos = event.getExplosion().center();
        Vec3 entityPos = entity.position();

        // Shields here come from findActiveNearby around the entity. The first shield that
        // protects the entity zeroes its push, takes damage and ends the loop.
        for (ActiveShield shield : ShieldLocator.findActiveNearby(level, entityPos)) {
            if (isPositionProtectedFromExplosion(shield, explosionPos, entityPos)) {
                event.setKnockbackVelocity(Vec3.ZERO);
                if (level instanceof ServerLevel serverLevel) {
                    impactFromExplosion(shield, explosionPos, entityPos).ifPresent(hit -> {
                        int damage = ShieldDurability.explosionDamage(event.getExplosion(), shield);
                        ShieldDurabilityService.DamageResult result = ShieldDurabilityService.applyDamage(serverLevel, shield, damage);
                        ShieldEffects.spawnImpact(serverLevel, hit, result.damage(), result.remainingRatio());
                    });
                }
                return;
            }
        }
    }

    private static boolean isBlockProtectedFromExplosion(
            Level level,
            BlockPos blockPos,
            Vec3 explosionPos,
            List<ActiveShield> nearbyShields,
            Map<ActiveShield, ShieldZone.ShieldHit> impactedShields
    ) {
        // The compat layer can give several world centers for one block position, and protection
        // at any one of them is enough.
        for (Vec3 blockCenter : SableExplosionCompat.possibleWorldCenters(level, blockPos)) {
            for (ActiveShield shield : nearbyShields) {
                Optional<ShieldZone.ShieldHit> hit = impactFromExplosion(shield, explosionPos, blockCenter);
                if (hit.isPresent()) {
                    impactedShields.putIfAbsent(shield, hit.get());
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isPositionProtectedFromExplosion(ActiveShield shield, Vec3 explosionPos, Vec3 protectedPos) {
        return impactFromExplosion(shield, explosionPos, protectedPos).isPresent();
    }

    // A hit where the blast path crosses the shield boundary, or at the outside impact point if the target is inside;
    // none for a blast inside the shield.
    private static Optional<ShieldZone.ShieldHit> impactFromExplosion(ActiveShield shield, Vec3 explosionPos, Vec3 protectedPos) {
        if (shield.contains(explosionPos)) {
            return Optional.empty();
        }
        Optional<ShieldZone.ShieldHit> hit = shield.tryBlockEntry(explosionPos, protectedPos);
        if (hit.isPresent()) {
            return hit;
        }

        return shield.contains(protectedPos)
                ? shield.impactFromOutside(explosionPos)
                : Optional.empty();
    }
}
