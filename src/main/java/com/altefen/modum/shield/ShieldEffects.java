/*
 * Announces a shield hit to nearby clients and plays a hit sound at the same point. The hit
 * position is pushed slightly outward along the face normal. It is then sent together with the
 * face, normal, damage, remaining energy ratio and a color taken from the shield that owns the
 * hit.
 */
package com.altefen.modum.shield;

import com.altefen.modum.ModSounds;
import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.network.ShieldImpactPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ShieldEffects {
    private ShieldEffects() {
    }

    public static void spawnImpact(ServerLevel level, ShieldZone.ShieldHit hit, int damage, float energyRatio) {
        Vec3 normal = hit.outwardNormal();
        // The 0.02 offset along the outward normal places the effect just outside the shield
        // surface instead of exactly on it.
        Vec3 effectPos = hit.hitPosition().add(normal.scale(0.02D));
        // With no excluded player, every player within 96 blocks of the effect point receives the
        // payload.
        PacketDistributor.sendToPlayersNear(
                level,
                null,
                effectPos.x,
                effectPos.y,
                effectPos.z,
                96.0D,
                new ShieldImpactPayload(
                        effectPos.x,
                        effectPos.y,
                        effectPos.z,
                        hit.face().get3DDataValue(),
                        normal.x,
                        normal.y,
                        normal.z,
                        damage,
                        energyRatio,
                        resolveEffectColor(level, hit)
                )
        );

        // Volume steps with damage: 100 or more gives 0.75, 35 to 99 gives 0.5, and anything lower
        // gives 0.35. Pitch drops to 0.65 when energy is at or below a quarter; otherwise it
        // varies randomly from 0.95 to 1.05.
        level.playSound(
                null,
                BlockPos.containing(effectPos),
                ModSounds.KALKAN_HIT.get(),
                SoundSource.BLOCKS,
                damage >= 100 ? 0.75F : damage >= 35 ? 0.5F : 0.35F,
                energyRatio <= 0.25F ? 0.65F : 0.95F + level.random.nextFloat() * 0.1F
        );
    }

    /**
     * Uses the first active shield within 2 blocks that contains the hit or whose boundary lies
     * within 2 blocks of it. Held block entities are checked before the source position is looked
     * up in the level. A matching shield with no resolvable owner falls through to the next
     * shield, and the default color is used when none resolves.
     */
    private static int resolveEffectColor(ServerLevel level, ShieldZone.ShieldHit hit) {
        for (ActiveShield shield : ShieldRegistry.getActiveNear(level, hit.hitPosition(), 2.0D)) {
            if (!shield.contains(hit.hitPosition()) && shield.distanceToBoundary(hit.hitPosition()) > 2.0D) {
                continue;
            }

            KalkanBlockEntity source = shield.sourceBlockEntity();
            if (source != null) {
                return source.getEffectColorRgb();
            }
            DirectionalShieldControllerBlockEntity directionalSource = shield.directionalSourceBlockEntity();
            if (directionalSource != null) {
                return directionalSource.getEffectColorRgb();
            }
            if (level.getBlockEntity(shield.sourcePos()) instanceof KalkanBlockEntity blockEntity) {
                return blockEntity.getEffectColorRgb();
            }
            if (level.getBlockEntity(shield.sourcePos()) instanceof DirectionalShieldControllerBlockEntity directionalShield) {
                return directionalShield.getEffectColorRgb();
            }
        }

        return KalkanBlockEntity.DEFAULT_EFFECT_COLOR;
    }
}
