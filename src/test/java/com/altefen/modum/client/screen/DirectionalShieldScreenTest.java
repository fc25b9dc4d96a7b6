/*
 * Drives the directional shield controller screen through a running client. Each test raises a
 * wall with GameTestSupport.wall at x 6000 and its own z, so walls do not overlap. The test opens
 * the screen by right-clicking the controller, then reads drawn strings and clicks widgets.
 * Together the tests check what the wall does to leaves, arrows and a zombie, and how the screen
 * shows and changes the controller.
 */
package com.altefen.modum.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class DirectionalShieldScreenTest {
    /**
     * Panel corner when a 300 by 178 screen is centred in a 427 by 240 window: (427 - 300) / 2 =
     * 63 and (240 - 178) / 2 = 31. clickAt positions are offsets from this corner.
     */
    private static final int LEFT = (427 - 300) / 2;
    private static final int TOP = (240 - 178) / 2;

    private static void open(ServerPlayer player, BlockPos controller) {
        // Three blocks north keeps the player well inside the menu's 8-block limit for the
        // right-click that follows.
        ScreenSupport.standAt(player, controller.offset(0, 0, -3));
        GameTestSupport.use(player, controller);
        assertInstanceOf(DirectionalShieldScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void wallRisesEastAndItsScreenTurnsOnLeafBreaking() {
        ServerPlayer player = ScreenSupport.player();
        ServerLevel level = GameTestSupport.game().level();
        BlockPos controller = new BlockPos(6000, 65, 0);
        DirectionalShieldControllerBlockEntity wall = GameTestSupport.wall(player, controller);
        BlockPos leaf = controller.offset(4, 1, 0); // on the wall plane, 3 blocks past the projector
        level.setBlockAndUpdate(leaf, Blocks.OAK_LEAVES.defaultBlockState());

        open(player, controller);
        List<String> drawn = ScreenSupport.drawn();
        assertTrue(drawn.containsAll(List.of("Owner: " + player.getGameProfile().getName(),
                "Energy: " + wall.getEnergy() + " / 500", "Wall active", "Projectors: 1", "Direction: east",
                "Wall size: 7x7")), drawn.toString());
        // With leaf breaking still off, ten ticks must leave the leaf, so its later removal can
        // only come from the toggle.
        GameTestSupport.game().tick(10);
        assertTrue(level.getBlockState(leaf).is(Blocks.OAK_LEAVES), "leaf breaking is off");
        ScreenSupport.click("Leaf breaking: off");
        GameTestSupport.game().tick(10);
        assertTrue(level.getBlockState(leaf).isAir());
    }

    @Test
    void rechargingWallWithItsProjectorRemovedShowsNoCountdown() {
        ServerPlayer player = ScreenSupport.player();
        BlockPos controller = new BlockPos(6000, 65, 20);
        DirectionalShieldControllerBlockEntity wall = GameTestSupport.wall(player, controller);
        // Damage far above the 500 energy capacity empties the wall. One tick then lets it start
        // recharging, so the screen shows a countdown.
        wall.applyDamage(10_000);
        GameTestSupport.game().tick(1);
        open(player, controller);
        assertTrue(ScreenSupport.drawn().stream().anyMatch(s -> s.startsWith("Recharging: ")));

        // without the battery nothing else sends the controller to the client
        player.level().removeBlock(controller.west(), false);
        // With the projector gone too, the redrawn screen must report zero projectors and drop the
        // countdown. Two ticks give the update time to reach the client.
        player.level().removeBlock(controller.east(), false);
        GameTestSupport.game().tick(2);
        List<String> drawn = ScreenSupport.drawn();
        assertTrue(drawn.contains("Projectors: 0"), drawn.toString());
        assertTrue(drawn.stream().noneMatch(s -> s.startsWith("Recharging: ")), drawn.toString());
    }

    @Test
    void wallTurnsBackArrowsAndKeepsOutMobsFromItsFrontAndTheScreenManagesIt() {
        ServerPlayer player = ScreenSupport.player();
        StandInLauncher game = GameTestSupport.game();
        ServerLevel level = game.level();
        BlockPos controller = new BlockPos(6000, 65, 40);
        DirectionalShieldControllerBlockEntity wall = GameTestSupport.wall(player, controller);
        // The wall plane is the centre of the block at x + 4, and arrows and the zombie are placed
        // relative to it.
        double plane = controller.getX() + 4.5;
        int energy = wall.getEnergy();

        // an arrow flying west at the wall's face is turned back and costs energy
        Arrow arrow = new Arrow(level, plane + 4, 66, controller.getZ() + 0.5, new ItemStack(Items.ARROW), null);
        arrow.setDeltaMovement(new Vec3(-1.5, 0, 0));
        level.addFreshEntity(arrow);
        game.tick(4);
        assertTrue(arrow.getDeltaMovement().x > 0 && arrow.getX() > plane, "arrow at " + arrow.getX());
        assertTrue(wall.getEnergy() < energy);
        // from behind the wall an arrow passes
        Arrow behind = new Arrow(level, plane - 2, 66, controller.getZ() + 0.5, new ItemStack(Items.ARROW), null);
        behind.setDeltaMovement(new Vec3(1.5, 0, 0));
        level.addFreshEntity(behind);
        game.tick(3);
        assertTrue(behind.getX() > plane + 2);

        // a zombie walking in from the front is kept out until mob entry is turned on in the screen
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setPos(plane + 2, 65, controller.getZ() + 0.5);
        level.addFreshEntity(zombie);
        // The westward push is set again every tick. Ten ticks at 0.4 would carry the zombie about
        // 4 blocks, from plane + 2 to well past the plane, if nothing held it back.
        for (int i = 0; i < 10; i++) {
            zombie.setDeltaMovement(new Vec3(-0.4, 0, 0));
            game.tick();
        }
        assertTrue(zombie.getX() > plane, "zombie at " + zombie.getX());
        open(player, controller);
        ScreenSupport.drawn();
        ScreenSupport.click("Mob entry: off");
        for (int i = 0; i < 10; i++) {
            zombie.setDeltaMovement(new Vec3(-0.4, 0, 0));
            game.tick();
        }
        assertTrue(zombie.getX() < plane, "zombie at " + zombie.getX());

        // colour and upgrades through the screen
        ScreenSupport.clickAt(LEFT + 176 + 5, TOP + 122 + 5);
        assertEquals("screen.shieldgrid.effect_color.blue", wall.getEffectColorTranslationKey());
        // Six levels pay for the roll and then the install, leaving exactly zero.
        player.experienceLevel = 6;
        ScreenSupport.click("Roll upgrade");
        assertNotNull(wall.getRolledUpgrade());
        ScreenSupport.drawn();
        // Upgrade slots are 24 pixels apart from offset 196, 58, so adding 24 targets slot index
        // 1.
        ScreenSupport.clickAt(LEFT + 196 + 24 + 5, TOP + 58 + 5);
        assertNotNull(wall.getUpgradeInSlot(1));
        assertEquals(0, player.experienceLevel);
    }
}
