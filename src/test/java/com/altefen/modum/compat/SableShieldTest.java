/*
 * Tests a shield controller built on a Sable sub-level. The ship helper creates a sub-level plot
 * with a stone deck, and at builds a pose that puts the centre of a local anchor block at a world
 * point, turned by a yaw. Each test sets a pose before building the shield at the plot position of
 * the controller. The tests check that the active field sits at the world position rather than in
 * the plot, turns back arrows, spares deck blocks inside it from explosions, follows moves and
 * turns, fits the hull shape mode, breaks leaves while recharging, and is shown and later dropped
 * on the client.
 */
package com.altefen.modum.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.compat.sable.SableKalkanBlockEntity;
import com.altefen.modum.shield.ActiveShield;
import com.altefen.modum.shield.ShieldRegistry;
import com.altefen.modum.shield.VoxelHullShieldShape;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

class SableShieldTest {
    // A sub-level whose plot (x 0..15 from corner) has a stone deck at y+0 and the shield blocks on it at y+1.
    static ServerSubLevel ship(ServerLevel level, BlockPos corner) {
        ServerSubLevel subLevel = ServerSubLevelContainer.getContainer(level)
                .createSubLevel(corner, corner.offset(15, 8, 15));
        // The deck covers x 0..12 and z 4..10 of the plot, so around a controller at plot x 6, z 7
        // it reaches 6 blocks either way along x and 3 along z.
        for (int x = 0; x <= 12; x++) {
            for (int z = 4; z <= 10; z++) {
                // Deck blocks are set at plot coordinates; the pose then decides where they sit in
                // the world.
                level.setBlock(corner.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        return subLevel;
    }

    static Pose3d at(Vec3 world, BlockPos localAnchor, double yawDegrees) {
        // The anchor is the block centre, so anchoring the controller at (3900.5, 100.5, 3007.5)
        // with yaw 0 puts the controller's centre exactly on that world point.
        return new Pose3d(world, new Quaterniond().rotateY(Math.toRadians(yawDegrees)), Vec3.atCenterOf(localAnchor));
    }

    @Test
    void shieldOnSubLevelRegistersAtWorldPositionTurnsBackArrowsFollowsItAndSparesItsBlocks() {
        StandInLauncher game = GameTestSupport.game();
        ServerLevel level = game.level();
        BlockPos corner = new BlockPos(3600, 70, 3000);
        ServerSubLevel subLevel = ship(level, corner);
        BlockPos controller = corner.offset(6, 1, 7);
        subLevel.setPose(at(new Vec3(3900.5, 100.5, 3007.5), controller, 0));
        KalkanBlockEntity shield = CompatShields.build(game.addPlayer("Sailor"), controller, 100);
        assertTrue(shield instanceof SableKalkanBlockEntity);
        game.tick(2);

        ActiveShield active = ShieldRegistry.getActive(level, controller);
        // The registry is looked up by the controller's plot position, but the field centre it
        // returns is in world space.
        assertEquals(new Vec3(3900.5, 100.5, 3007.5), active.center());
        // No active field covers the controller's plot-space centre, so the field exists only at
        // its world position.
        assertTrue(ShieldRegistry.getActive(level).stream().noneMatch(s -> s.contains(Vec3.atCenterOf(controller))));

        // at rest, an arrow flying at the field is turned back at its face and costs the shield
        Arrow arrow = new Arrow(level, 3908.5, 100.5, 3007.5, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        // The arrow starts 8 blocks east of the centre and flies west; it must stay east of x 3905
        // for six ticks, so it is turned back before it can get in.
        arrow.shoot(-1, 0, 0, 1.5F, 0.0F);
        level.addFreshEntity(arrow);
        for (int i = 0; i < 6; i++) {
            game.tick();
            assertTrue(arrow.getX() > 3905.0, "never inside: " + arrow.getX());
        }
        arrow.discard();
        int durability = shield.getDurability();
        // Turning the arrow back costs energy, so durability falls below the starting 100.
        assertTrue(durability < 100);

        // an explosion just outside the field: the deck block inside it is spared, the one outside is not
        level.explode(null, 3894.0, 99.5, 3007.5, 3.0F, Level.ExplosionInteraction.TNT);
        // With yaw 0, plot x 1 maps to world x 3895.5 (centre 3900.5 minus 5), which lies outside
        // the field and is blown away. Plot x 2 maps to 3896.5 inside the field and is spared.
        assertTrue(level.getBlockState(corner.offset(1, 0, 7)).isAir());
        assertFalse(level.getBlockState(corner.offset(2, 0, 7)).isAir());
        // Absorbing the blast costs energy on top of the arrow's cost.
        assertTrue(shield.getDurability() < durability);

        // moved and turned a quarter: the field follows
        subLevel.setPose(at(new Vec3(3920.5, 100.5, 3007.5), corner, 90));
        // The anchor is now the plot corner, so the controller's offset (6, 1, 7) turned a quarter
        // about Y becomes (7, 1, -6). That gives x 3920.5 + 7 = 3927.5 and z 3007.5 - 6 = 3001.5.
        game.tick(1);
        Vec3 moved = ShieldRegistry.getActive(level, controller).center();
        assertEquals(3927.5, moved.x, 1e-6);
        assertEquals(3001.5, moved.z, 1e-6);
    }

    @Test
    void hullModeFieldFitsTheSubLevelBlocks() {
        StandInLauncher game = GameTestSupport.game();
        ServerLevel level = game.level();
        BlockPos corner = new BlockPos(4200, 70, 3000);
        ServerSubLevel subLevel = ship(level, corner);
        BlockPos controller = corner.offset(6, 1, 7);
        subLevel.setPose(at(new Vec3(4500.5, 100.5, 3007.5), controller, 0));
        // The "hull" shape mode, carried in the controller item's data, should make the field a
        // VoxelHullShieldShape fitted to the sub-level's blocks.
        CompatShields.build(game.addPlayer("Shipwright"), controller, 100, "hull");
        game.tick(2);

        ActiveShield active = ShieldRegistry.getActive(level, controller);
        assertTrue(active.shape() instanceof VoxelHullShieldShape);
        // the deck reaches 4 out along x and z; above the shield blocks the field ends 2 blocks up (a box reaches 4)
        assertTrue(active.contains(new Vec3(4504.5, 100.5, 3007.5)));
        assertTrue(active.contains(new Vec3(4500.5, 102.5, 3007.5)));
        // A point 3.5 above the centre is outside the hull, and so is one 4 below the centre,
        // under the deck.
        assertFalse(active.contains(new Vec3(4500.5, 104.0, 3007.5)));
        assertFalse(active.contains(new Vec3(4500.5, 96.5, 3007.5)));

        // an arrow clipping a corner of the field while flying away from its middle is turned back at the side face
        Arrow arrow = new Arrow(level, 4502.5, 100.5, 3013.3, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        // Starting 5.8 south of the centre and moving east and north, the arrow only clips the
        // field's corner. After one tick its z velocity must be positive, pushed back south.
        arrow.setDeltaMovement(3.3, 0, -1.8);
        level.addFreshEntity(arrow);
        game.tick();
        assertTrue(arrow.getDeltaMovement().z > 0, "turned back: " + arrow.position());
        arrow.discard();
    }

    @Test
    void shipShieldBreaksLeavesAtItsFieldAndStillRecharges() {
        StandInLauncher game = GameTestSupport.game();
        ServerLevel level = game.level();
        BlockPos corner = new BlockPos(5400, 70, 3000);
        ServerSubLevel subLevel = ship(level, corner);
        BlockPos controller = corner.offset(6, 1, 7);
        subLevel.setPose(at(new Vec3(5700.5, 100.5, 3007.5), controller, 0));
        KalkanBlockEntity shield = CompatShields.build(game.addPlayer("Forester"), controller, 50);
        // This allows the field to remove leaves it touches.
        shield.setAllowLeafBreaking(true);
        BlockPos leaf = new BlockPos(5704, 100, 3007); // at the field's edge
        level.setBlock(leaf, Blocks.OAK_LEAVES.defaultBlockState(), 3);
        game.tick(5);
        assertTrue(level.getBlockState(leaf).isAir());

        // leaves that keep meeting the field cost nothing and do not hold back its recharge
        int start = shield.getDurability();
        for (int i = 0; i < 4; i++) {
            level.setBlock(leaf, Blocks.OAK_LEAVES.defaultBlockState(), 3);
            game.tick(5);
        }
        // Durability must still rise over these 20 ticks, so leaf contact does not hold off
        // regeneration the way a hit's idle delay does.
        assertTrue(shield.getDurability() > start, "recharged: " + start + " -> " + shield.getDurability());
    }

    @Test
    void clientShowsTheShieldAtTheMovedPosition() {
        // clientGame also runs a client, whose level is read through game.minecraft().level after
        // game.frame().
        StandInLauncher game = GameTestSupport.clientGame();
        ServerLevel level = game.level();
        BlockPos corner = new BlockPos(4800, 70, 3000);
        ServerSubLevel subLevel = ship(level, corner);
        BlockPos controller = corner.offset(6, 1, 7);
        subLevel.setPose(at(new Vec3(5100.5, 100.5, 3007.5), controller, 0));
        CompatShields.build(game.addPlayer("Lookout"), controller, 100);
        game.tick(2);
        game.frame();
        ClientLevel clientLevel = game.minecraft().level;
        // The client registry is keyed by the same plot position and reports the same world centre
        // as the server.
        assertEquals(new Vec3(5100.5, 100.5, 3007.5), ShieldRegistry.getActive(clientLevel, controller).center());

        subLevel.setPose(at(new Vec3(5110.5, 104.5, 3007.5), controller, 0));
        game.tick(1);
        game.frame();
        // After a move of 10 along x and 4 up, one tick and one frame show the new centre.
        assertEquals(new Vec3(5110.5, 104.5, 3007.5), ShieldRegistry.getActive(clientLevel, controller).center());
        // at rest a tick later, a frame between ticks shows it where it is
        game.tick(1);
        game.minecraft().frame(0.5F);
        assertEquals(new Vec3(5110.5, 104.5, 3007.5), ShieldRegistry.getActive(clientLevel, controller).center());

        // the sub-level gone, the client drops the shield it showed for it
        ServerSubLevelContainer.getContainer(level).removeSubLevel(subLevel);
        game.tick(1);
        game.frame();
        // Once the sub-level is removed, a tick and a frame later the client has no active field
        // under the controller's position.
        assertNull(ShieldRegistry.getActive(clientLevel, controller));
    }
}
