/*
 * Checks that a shield turns back a Create Big Cannons shell, slows it and loses energy for it. An
 * arrow in the same world keeps full speed when turned back. The shell is a minimal subclass of
 * the cannon mod's projectile base.
 */
package com.altefen.modum.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.block.entity.KalkanBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

class CannonShellTest {
    // A shell type as Create Big Cannons defines its concrete shells.
    static final class Shell extends AbstractCannonProjectile {
        /**
         * A 0.8 by 0.8 misc entity type under the cannon mod's shell name, from which the test's
         * shell is made.
         */
        static final EntityType<Shell> TYPE = EntityType.Builder.<Shell>of(Shell::new, MobCategory.MISC)
                .sized(0.8F, 0.8F).build("createbigcannons:ap_shell");

        Shell(EntityType<Shell> type, Level level) {
            super(type, level);
        }
    }

    @Test
    void cannonShellIsTurnedBackSlowedAndCostsTheShieldEnergy() {
        StandInLauncher game = GameTestSupport.game();
        ServerLevel level = game.level();
        BlockPos pos = new BlockPos(3300, 80, 3000);
        // CompatShields builds the shield at pos with the value 100, and two ticks turn it on.
        KalkanBlockEntity shield = CompatShields.build(game.addPlayer("Gunner"), pos, 100);
        game.tick(2);
        assertTrue(shield.isShieldActive());
        int before = shield.getDurability();

        Shell shell = new Shell(Shell.TYPE, level);
        // The shell starts 11.5 blocks west of the shield block's centre and flies east at speed
        // 2.
        shell.setPos(pos.getX() - 11.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        shell.shoot(1, 0, 0, 2.0F, 0.0F);
        level.addFreshEntity(shell);
        game.tick(8);

        Vec3 motion = shell.getDeltaMovement();
        assertTrue(motion.x < 0, "turned back: " + motion);
        // Speed falls from 2 to about 1.2, that is to 60 percent, while the arrow below keeps its
        // full 2.
        assertEquals(1.2, motion.length(), 0.05);
        assertEquals(-90.0F, shell.getYRot(), 5.0F);
        assertTrue(shell.getX() < pos.getX() - 4.5);
        // Each shell hit takes exactly 50 energy from the shield.
        assertEquals(before - 50, shield.getDurability());

        // with the cannon mod loaded, an arrow still follows the vanilla rules: turned back at full speed
        Arrow arrow = new Arrow(EntityType.ARROW, level);
        // The arrow starts 11.5 blocks north and flies south at speed 2; after 8 ticks it moves
        // north with its speed still near 2.
        arrow.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() - 11.5);
        arrow.shoot(0, 0, 1, 2.0F, 0.0F);
        level.addFreshEntity(arrow);
        game.tick(8);
        assertTrue(arrow.getDeltaMovement().z < 0);
        assertEquals(2.0, arrow.getDeltaMovement().length(), 0.05);
    }
}
