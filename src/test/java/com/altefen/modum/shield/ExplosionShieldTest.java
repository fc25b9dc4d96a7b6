/*
 * Checks how an active shield handles explosions. Blocks and non-player mobs inside its box are
 * spared from a blast outside it, while players are still hurt and pushed. Each blast costs
 * durability by its source: TNT by distance from the centre, a creeper, a charged creeper, or a
 * default amount for anything else. Only a stopped TNT blast earns the explosion_stopper
 * advancement. Shields and players come from ProjectileShieldTest's helpers, and all tests act on
 * one shared level, so each test works at its own coordinates and discards its pigs. The config
 * test rewrites shieldgrid-server.toml and restores it in finally.
 */
package com.altefen.modum.shield;

import static com.altefen.modum.shield.ProjectileShieldTest.buildShield;
import static com.altefen.modum.shield.ProjectileShieldTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.KalkanBlockEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ExplosionShieldTest {
    static final ResourceLocation STOPPER = ResourceLocation.fromNamespaceAndPath("shieldgrid", "explosion_stopper");

    /**
     * Adds a pig to the shared level at the given spot; each test discards its pigs at the end so
     * no later test in the same level finds them.
     */
    static Pig pig(double x, double y, double z) {
        Pig pig = new Pig(EntityType.PIG, GameTestSupport.level());
        pig.moveTo(x, y, z);
        GameTestSupport.level().addFreshEntity(pig);
        return pig;
    }

    /** Primes TNT with a one-tick fuse at x (y 0, z 0.5) and lets it go off. */
    static void tnt(double x) {
        PrimedTnt tnt = new PrimedTnt(GameTestSupport.level(), x, 0, 0.5, null);
        // With a fuse of 1, the single tick below is enough for the blast, so callers can assert
        // right after tnt returns.
        tnt.setFuse(1);
        GameTestSupport.level().addFreshEntity(tnt);
        GameTestSupport.game().tick();
    }

    @Test
    void tntOutsideAnActiveShieldSparesWhatIsBehindItButNotPlayers() {
        ServerLevel level = GameTestSupport.level();
        BlockPos c = new BlockPos(3600, 0, 0);
        // The owner stands inside the box about 4.9 from the blast at 3607, within the entity
        // reach of 8, which is why the later check expects them hurt.
        ServerPlayer owner = player("blast_owner", 3602.5, 0, 2.5);
        KalkanBlockEntity shield = buildShield(owner, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), c, 100);
        shield.setAllowMobEntry(true);
        // box x 3596..3605; the blast at 3607 reaches blocks within 4 and entities within 8
        BlockPos inside = new BlockPos(3604, 0, 0);
        BlockPos outside = new BlockPos(3606, 0, 0);
        // The stone at 3604 is about 2.5 from the blast, within its block reach, so only the
        // shield keeps it. withTheShieldOffEverythingIsHit uses the same offsets and sees it
        // destroyed, while the stone at 3606 lies outside the box and goes.
        level.setBlock(inside, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(outside, Blocks.STONE.defaultBlockState(), 3);
        // The sheltered pig is in the box 3.5 from the blast; the exposed one is 2.5 beyond the
        // blast on the far side, outside the box.
        Pig sheltered = pig(3603.5, 0, 0.5);
        Pig exposed = pig(3609.5, 0, 0.5);

        tnt(3607.0);

        assertTrue(level.getBlockState(inside).is(Blocks.STONE));
        assertTrue(level.getBlockState(outside).isAir());
        assertTrue(sheltered.hurtLog.isEmpty());
        assertFalse(exposed.hurtLog.isEmpty());
        assertFalse(owner.hurtLog.isEmpty(), "players are not spared");
        // 6.5 from the centre, past tnt_close_distance 4: far range 4+4.5+6, lerp(1-6.5/14.5, 20, 35) = 28
        assertEquals(72, shield.getDurability());
        // The owner gets the advancement with its one criterion, named main.
        assertEquals(Set.of("main"), owner.getAdvancements().awarded.get(STOPPER));
        sheltered.discard();
        exposed.discard();
    }

    @Test
    void sourcesCostTheirAmountsAndProtectedMobsGetNoKnockback() throws Exception {
        StandInLauncher game = GameTestSupport.game();
        ServerLevel level = game.level();
        BlockPos c = new BlockPos(3600, 300, 0);
        ServerPlayer owner = player("blast_grid", 3610.5, 300, 2.5);
        // diamond grid: size 22, box x 3589..3612
        KalkanBlockEntity shield = buildShield(owner, ShieldGridMod.DIAMOND_SHIELD_GRID_ITEM.get(), c, 170);
        shield.setAllowMobEntry(true);
        level.setBlock(new BlockPos(3611, 300, 0), Blocks.STONE.defaultBlockState(), 3);
        // The creeper is never added to the level; it only serves as the blast's source, so the
        // shield can price the blast as a creeper's.
        Creeper creeper = new Creeper(EntityType.CREEPER, level);

        int before = shield.getDurability();
        // The blast centre at 3613.5 is outside the box, 13 from the centre at 3600.5; a power-3
        // creeper blast costs 40.
        level.explode(creeper, 3613.5, 300.5, 0.5, 3.0F, Level.ExplosionInteraction.MOB);
        assertEquals(40, before - shield.getDurability());
        // Powered, the same creeper's power-6 blast is priced as a charged creeper's: 75.
        creeper.setPowered(true);
        before = shield.getDurability();
        level.explode(creeper, 3613.5, 300.5, 0.5, 6.0F, Level.ExplosionInteraction.MOB);
        assertEquals(75, before - shield.getDurability());
        // The stone at 3611 is inside the box, 2.5 from both blasts, and is kept.
        assertTrue(level.getBlockState(new BlockPos(3611, 300, 0)).is(Blocks.STONE));
        assertFalse(owner.getAdvancements().awarded.containsKey(STOPPER), "only TNT earns it");

        // a far blast finds no shield near its centre, so it hurts the mob, but the knockback is cancelled
        Pig pig = pig(3610.5, 300, 0.5);
        before = shield.getDurability();
        // Power 21 reaches entities within 42, twice the power as with TNT's 4 and 8 above, so the
        // pig 41 away is still caught. With no source entity, the blast falls under the default
        // amount of 1.
        level.explode(null, 3651.5, 300.5, 0.5, 21.0F, Level.ExplosionInteraction.NONE);
        assertFalse(pig.hurtLog.isEmpty());
        assertEquals(Vec3.ZERO, pig.getDeltaMovement());
        // The owner is pushed toward negative x, away from the blast to the east, since player
        // knockback is not cancelled.
        assertTrue(owner.getDeltaMovement().x < 0, "players still pushed");
        assertEquals(1, before - shield.getDurability(), "unlisted source: default amount");
        pig.discard();

        // TNT within tnt_close_distance of the centre costs tnt_close
        Path file = game.runDir.resolve("shieldgrid-server.toml");
        // The file's text is kept so finally can write it back; the other tests assume the
        // defaults, such as the close distance of 4 used in the first test.
        String defaults = Files.readString(file);
        try {
            // The file then holds only tnt_close_distance. At 14, the blast at 3613.5, which is 13
            // from the centre, counts as close.
            Files.writeString(file, "[explosions]\ntnt_close_distance = 14.0\n");
            game.reloadConfigs();
            // Never added to the level, this TNT only marks the blast as a TNT one.
            PrimedTnt tnt = new PrimedTnt(level, 3613.5, 300, 0.5, null);
            before = shield.getDurability();
            level.explode(tnt, 3613.5, 300.5, 0.5, 4.0F, Level.ExplosionInteraction.TNT);
            assertEquals(50, before - shield.getDurability());
        } finally {
            // Writing back the defaults and reloading keeps the first test's cost of 28 and other
            // TNT pricing as before, whatever this test's outcome.
            Files.writeString(file, defaults);
            game.reloadConfigs();
        }
    }

    @Test
    void aDirectionalWallStopsNeitherABlastBesideItNorOneAtItsFace() {
        ServerLevel level = GameTestSupport.level();
        BlockPos c = new BlockPos(3600, 0, 600);
        ServerPlayer owner = player("blast_wall", 3590.5, 0, 600.5);
        GameTestSupport.wall(owner, c).setAllowMobEntry(true);
        // the wall faces east in the plane x 3604.5, z 597..604, y -3..4
        BlockPos behind = new BlockPos(3603, 0, 600);
        level.setBlock(behind, Blocks.STONE.defaultBlockState(), 3);
        // The blast at 3606.5 is 2 in front of the face and 3 from the stone at 3603 behind it,
        // within a power-4 blast's block reach.
        level.explode(null, 3606.5, 0.5, 600.5, 4.0F, Level.ExplosionInteraction.TNT);
        assertTrue(level.getBlockState(behind).is(Blocks.STONE), "a blast in front spares what is behind");

        // the pig stands in the wall's field
        Pig pig = pig(3604.8, 0, 600.5);

        // This blast is at the pig's x but 6 blocks away along z, past the wall's edge at 604, so
        // its way to the pig does not cross the face.
        level.explode(null, 3604.8, 0.5, 606.5, 4.0F, Level.ExplosionInteraction.NONE);
        assertFalse(pig.hurtLog.isEmpty(), "the blast beside the wall does not pass through it");

        BlockPos onFace = new BlockPos(3604, 0, 602);
        level.setBlock(onFace, Blocks.STONE.defaultBlockState(), 3);
        // The blast centre lies in the field itself, about 2 from the stone at 3604, 0, 602.
        level.explode(null, 3604.8, 0.5, 600.5, 3.0F, Level.ExplosionInteraction.TNT);
        assertTrue(level.getBlockState(onFace).isAir(), "a blast inside the field is not stopped by it");
        pig.discard();
    }

    @Test
    void withTheShieldOffEverythingIsHit() {
        ServerLevel level = GameTestSupport.level();
        BlockPos c = new BlockPos(3900, 0, 0);
        ServerPlayer owner = player("blast_off", 3902.5, 0, 2.5);
        // A charge of 20 is enough here, as the test expects the switched-off shield to spend
        // none.
        KalkanBlockEntity shield = buildShield(owner, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), c, 20);
        shield.setAllowMobEntry(true);
        BlockPos inside = new BlockPos(3904, 0, 0);
        level.setBlock(inside, Blocks.STONE.defaultBlockState(), 3);
        Pig pig = pig(3903.5, 0, 0.5);
        // Power 15 on the block south of the controller switches the shield off within the tick
        // below; the other tests power the block above it instead.
        level.setRedstonePower(c.south(), 15);
        GameTestSupport.game().tick();
        assertFalse(shield.isShieldActive());
        int before = shield.getDurability();

        // These are the same offsets from the controller as in the first test, 3907 against 3900,
        // so any difference in outcome comes from the shield being off.
        tnt(3907.0);

        assertTrue(level.getBlockState(inside).isAir());
        assertFalse(pig.hurtLog.isEmpty());
        assertEquals(before, shield.getDurability());
        assertFalse(owner.getAdvancements().awarded.containsKey(STOPPER));
        pig.discard();
    }
}
