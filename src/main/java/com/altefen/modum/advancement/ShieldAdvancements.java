/*
 * Awards the mod's shield advancements to every player in the level within 96 blocks of a shield.
 * The block-position entry points use the block's center and pass into one Vec3-based method. That
 * method looks up the advancement on the server and grants its criterion to each qualifying
 * player.
 */
package com.altefen.modum.advancement;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class ShieldAdvancements {
    private static final ResourceLocation NARROW_ESCAPE = ResourceLocation.fromNamespaceAndPath("shieldgrid", "narrow_escape");
    private static final ResourceLocation EXPLOSION_STOPPER = ResourceLocation.fromNamespaceAndPath("shieldgrid", "explosion_stopper");
    private static final String CRITERION = "main";
    /**
     * Radius in blocks. It is compared as a squared distance, so no square root is taken for each
     * player.
     */
    private static final double AWARD_RANGE = 96.0D;

    private ShieldAdvancements() {
    }

    public static void grantNarrowEscape(ServerLevel level, BlockPos shieldPos) {
        awardNearbyPlayers(level, shieldPos, NARROW_ESCAPE);
    }

    public static void grantExplosionStopper(ServerLevel level, BlockPos shieldPos) {
        awardNearbyPlayers(level, shieldPos, EXPLOSION_STOPPER);
    }

    public static void grantExplosionStopper(ServerLevel level, Vec3 shieldCenter) {
        awardNearbyPlayers(level, shieldCenter, EXPLOSION_STOPPER);
    }

    private static void awardNearbyPlayers(ServerLevel level, BlockPos shieldPos, ResourceLocation advancementId) {
        awardNearbyPlayers(level, Vec3.atCenterOf(shieldPos), advancementId);
    }

    private static void awardNearbyPlayers(ServerLevel level, Vec3 center, ResourceLocation advancementId) {
        AdvancementHolder holder = level.getServer().getAdvancements().get(advancementId);
        // If the server has no advancement under this id, nobody is awarded and no error is
        // raised.
        if (holder == null) {
            return;
        }

        // 96 squared is 9216: a player 90 blocks away (8100) qualifies, and one at 100 blocks
        // (10000) does not. The distance is three-dimensional, so height counts too.
        double rangeSq = AWARD_RANGE * AWARD_RANGE;
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(center) <= rangeSq) {
                // Each awarded advancement must define a criterion with exactly this name.
                player.getAdvancements().award(holder, CRITERION);
            }
        }
    }
}
