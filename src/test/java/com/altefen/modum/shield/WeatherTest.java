/*
 * Checks that a lightning bolt spawned inside an active shield is refused, one outside its box
 * still lands, and one inside lands again once redstone turns the shield off.
 */
package com.altefen.modum.shield;

import static com.altefen.modum.GameTestSupport.game;
import static com.altefen.modum.GameTestSupport.build;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.ShieldGridMod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class WeatherTest {
    /**
     * Returns whether the level accepted the bolt; false means it never entered the world.
     */
    static boolean strike(ServerLevel level, Vec3 at) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        bolt.setPos(at);
        return level.addFreshEntity(bolt);
    }

    @Test
    void lightningInsideAnActiveShieldIsStoppedAndOutsideStrikes() {
        ServerLevel level = game().level();
        BlockPos c = new BlockPos(2900, 65, 0);
        build(game().addPlayer("WeatherOwner"), ShieldGridMod.SHIELD_CONTROLLER.get(), c);
        game().tick(25);
        AABB box = ShieldRegistry.getActive(level, c).bounds();

        assertFalse(strike(level, new Vec3(c.getX() + 3.5, c.getY() + 3, c.getZ() + 0.5)));
        // Two blocks past the box's east edge, at controller height.
        assertTrue(strike(level, new Vec3(box.maxX + 2, c.getY(), c.getZ())));

        // switched off by redstone, it no longer stops lightning
        level.setRedstonePower(c.above(), 15);
        game().tick(1);
        assertTrue(strike(level, new Vec3(c.getX() + 3.5, c.getY() + 3, c.getZ() + 0.5)));
        // Power is cleared after the check, leaving the controller free to turn back on.
        level.setRedstonePower(c.above(), 0);
    }
}
