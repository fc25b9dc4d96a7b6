/*
 * Checks projectiles against an active box shield. An arrow from outside is turned back at the
 * surface and shown as an impact on the client. Each kind of projectile costs the durability the
 * config gives it, by weapon power and distance from the centre. Projectiles leaving from inside
 * pass free. A shield emptied by a hit goes down, lets projectiles through, awards narrow_escape
 * to nearby players and comes back when its recharge ends. The static helpers buildShield, player,
 * fly and arrow are also used by ExplosionShieldTest.
 */
package com.altefen.modum.shield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.client.shield.ShieldDamageIndicatorManager;
import com.altefen.modum.client.shield.ShieldImpactEffect;
import com.altefen.modum.client.shield.ShieldImpactManager;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ProjectileShieldTest {
    static final ResourceLocation NARROW_ESCAPE = ResourceLocation.fromNamespaceAndPath("shieldgrid", "narrow_escape");

    /** Builds a box shield at c (GameTestSupport.build); ticks until it holds energy. */
    static KalkanBlockEntity buildShield(ServerPlayer owner, ItemLike controller, BlockPos c, int energy) {
        KalkanBlockEntity shield = GameTestSupport.build(owner, controller, c);
        // Ticks one at a time and stops as soon as the durability reaches energy, so tests that
        // assert exact values such as 97 or 72 count from the requested charge. The 4000-tick cap
        // turns a shield that never charges into a failed assertion instead of an endless loop.
        for (int i = 0; i < 4000 && shield.getDurability() < energy; i++) {
            GameTestSupport.game().tick();
        }
        assertTrue(shield.isShieldActive());
        return shield;
    }

    static ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = GameTestSupport.game().addPlayer(name);
        player.moveTo(x, y, z);
        return player;
    }

    /** Shoots p from start along dir, ticks, and discards it so it cannot fly into other areas. */
    static <T extends Projectile> T fly(T p, Vec3 start, Vec3 dir, int ticks) {
        p.setPos(start.x, start.y, start.z);
        // Projectiles here are made at 0,0,0; setting the previous position to start keeps the
        // first tick from seeing a move from the origin.
        p.setOldPosAndRot();
        // Speed 1.5 and no inaccuracy send every shot straight along dir, so repeated shots from
        // one point hit the same place.
        p.shoot(dir.x, dir.y, dir.z, 1.5F, 0.0F);
        GameTestSupport.level().addFreshEntity(p);
        GameTestSupport.game().tick(ticks);
        p.discard();
        // The discarded projectile is returned so callers can read where it ended and how it was
        // moving.
        return p;
    }

    static Arrow arrow(ItemStack bow) {
        // bow is the weapon the arrow counts as shot from; null means none, which the costs test
        // prices like a plain bow.
        return new Arrow(GameTestSupport.level(), 0, 0, 0, new ItemStack(Items.ARROW), bow);
    }

    @Test
    void arrowFromOutsideIsTurnedBackAtTheSurfaceAndCostsTheShield() {
        StandInLauncher game = GameTestSupport.clientGame();
        ServerLevel level = game.level();
        BlockPos c = new BlockPos(3000, 0, 0);
        ServerPlayer owner = player("proj_owner", 3000.5, 1, 0.5);
        KalkanBlockEntity shield = buildShield(owner, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), c, 100);
        Minecraft client = game.minecraft();
        // The watcher is the server player behind the client's own player, or a new one when the
        // client has none.
        ServerPlayer watcher = client.player == null ? game.addPlayer("proj_watcher")
                : (ServerPlayer) level.getPlayerByUUID(client.player.getUUID());
        Vec3 watcherHome = watcher.position();
        // It is put near the shield for the shot, since the checks below read the client's impact
        // and indicator managers. It is put back in finally so later tests find it where it was.
        watcher.moveTo(3020.5, 1, 0.5);
        try {
            // box of size 9 around the controller's centre: x from 2996 to 3005
            Arrow arrow = arrow(new ItemStack(Items.BOW));
            arrow.setPos(3008.5, 0.5, 0.5);
            arrow.setOldPosAndRot();
            arrow.shoot(-1, 0, 0, 1.5F, 0.0F);
            level.addFreshEntity(arrow);
            // Each of six ticks checks that the arrow never passed the face at 3005.
            for (int i = 0; i < 6; i++) {
                game.tick();
                assertTrue(arrow.getX() > 3005.0, "never inside: " + arrow.getX());
            }
            arrow.discard();
            assertTrue(arrow.getDeltaMovement().x > 0.0, "turned back");
            // hit 4.5 from the centre, falling off to 0 at 9/2+2=6: lerp(0.25, 2, 6) = 3
            assertEquals(97, shield.getDurability());

            ShieldImpactEffect impact = ShieldImpactManager.getActive().getLast();
            // The effect sits just outside the face at 3005 and carries the same 3 as the cost, as
            // does the damage indicator.
            assertEquals(3005.02, impact.position().x, 1.0E-6);
            assertEquals(3, impact.damage());
            assertEquals(3, ShieldDamageIndicatorManager.getActive().getLast().getDamage());
        } finally {
            watcher.moveTo(watcherHome);
        }
    }

    @Test
    void costsFollowTheConfigByKindPowerAndDistanceFromTheCentre() {
        ServerLevel level = GameTestSupport.level();
        BlockPos c = new BlockPos(3000, 300, 0);
        KalkanBlockEntity shield = buildShield(player("proj_costs", 3000.5, 301, 0.5),
                ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), c, 100);
        Vec3 face = new Vec3(3008.5, 300.5, 0.5);
        Vec3 west = new Vec3(-1, 0, 0);
        ItemStack powerBow = new ItemStack(Items.BOW);
        powerBow.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.POWER), 1);

        List<Entity> shots = List.of(
                arrow(new ItemStack(Items.BOW)),   // face centre: 3
                arrow(powerBow),                   // face centre, Power: lerp(0.25, 8, 12) = 9
                arrow(null),                       // no weapon: plain range, 3
                new ThrownTrident(level, 0, 0, 0, ItemStack.EMPTY),
                new ThrownEgg(level, 0, 0, 0),
                new ThrownPotion(level, 0, 0, 0),
                new LargeFireball(EntityType.FIREBALL, level));
        // costs lines up with shots by index, and each shot's toString names it when one fails.
        // These shots plus the corner one cost 73, under the 100 charged, so the shield stays up
        // throughout; costlier entries would need a larger charge.
        int[] costs = {3, 9, 3, 20, 1, 10, 25};
        for (int i = 0; i < costs.length; i++) {
            int before = shield.getDurability();
            // Every shot starts at face, 8 east of the centre, and flies west into the face at
            // 3005.
            fly((Projectile) shots.get(i), face, west, 5);
            assertEquals(costs[i], before - shield.getDurability(), shots.get(i).toString());
        }
        // near a corner the hit is over 6 from the centre: the minimum
        int before = shield.getDurability();
        // Hitting about 4.5 in x and about 3.7 in both y and z from the centre, the arrow is near
        // 6.9 away, past the 6 where the cost falls to its minimum.
        fly(arrow(new ItemStack(Items.BOW)), new Vec3(3008.5, 304.2, 4.2), west, 5);
        assertEquals(2, before - shield.getDurability());
    }

    @Test
    void arrowsFromInsideGoOutFree() {
        BlockPos c = new BlockPos(3300, 0, 0);
        ServerPlayer archer = player("proj_archer", 3300.5, 1, 0.5);
        // A charge of 30 suffices, as neither shot should cost anything.
        KalkanBlockEntity shield = buildShield(archer, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), c, 30);
        int before = shield.getDurability();

        Arrow owned = arrow(new ItemStack(Items.BOW));
        owned.setOwner(archer);
        // The owner stands inside, so the arrow leaves through the east face at 3305 and keeps
        // flying east.
        fly(owned, new Vec3(3302.5, 0.5, 0.5), new Vec3(1, 0, 0), 6);
        assertTrue(owned.getX() > 3306 && owned.getDeltaMovement().x > 0, "owner inside: out");

        // no owner, but it starts inside and moves away from the centre
        Arrow loose = fly(arrow(null), new Vec3(3300.5, 2.5, 0.5), new Vec3(0, 1, 0), 6);
        // Beyond y 5 and still climbing, the arrow has left through the top face.
        assertTrue(loose.getY() > 5 && loose.getDeltaMovement().y > 0, "started inside: out");
        assertEquals(before, shield.getDurability());
    }

    @Test
    void anEmptiedShieldGoesDownRechargesAndNearbyPlayersEarnNarrowEscape() {
        ServerLevel level = GameTestSupport.level();
        BlockPos c = new BlockPos(3300, 300, 0);
        // near is 50 blocks from the controller and far is 100, on either side of the 96-block
        // limit checked below.
        ServerPlayer near = player("proj_near", 3350.5, 301, 0.5);
        ServerPlayer far = player("proj_far", 3400.5, 301, 0.5);
        KalkanBlockEntity shield = buildShield(near, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), c, 15);
        // 15 is the charge buildShield stopped at, the base for the costs below.
        assertEquals(15, shield.getDurability());
        Vec3 face = new Vec3(3308.5, 300.5, 0.5);
        Vec3 west = new Vec3(-1, 0, 0);

        fly(new ThrownEgg(level, 0, 0, 0), face, west, 4);
        // The egg costs 1, leaving 14.
        assertEquals(14, shield.getDurability());
        assertFalse(near.getAdvancements().awarded.containsKey(NARROW_ESCAPE), "still 10 or more");

        fly(new ThrownTrident(level, 0, 0, 0, ItemStack.EMPTY), face, west, 4);
        // The trident costs 20, more than the 14 left; durability stops at 0 instead of going to
        // -6, and the shield goes down.
        assertEquals(0, shield.getDurability());
        assertFalse(level.getBlockState(c).getValue(KalkanBlock.ACTIVE));
        assertEquals(Set.of("main"), near.getAdvancements().awarded.get(NARROW_ESCAPE));
        assertFalse(far.getAdvancements().awarded.containsKey(NARROW_ESCAPE), "over 96 blocks away");
        long rechargeEnd = shield.getRechargeEndTick();
        // The recharge ends after now and no later than rechargeTicks from now.
        assertTrue(rechargeEnd > level.getGameTime() && rechargeEnd <= level.getGameTime() + shield.getRechargeTicks());

        // down: an arrow now flies through
        Arrow through = fly(arrow(new ItemStack(Items.BOW)), face, west, 6);
        // Below x 3301, the arrow has crossed the east face at 3305 and gone on into the box.
        assertTrue(through.getX() < 3301);

        // Ticks up to one before rechargeEnd, so the shield must still be down; two more ticks
        // take the time past it, when it must be up again.
        GameTestSupport.game().tick((int) (rechargeEnd - level.getGameTime()) - 1);
        assertFalse(shield.isShieldActive(), "not before the recharge ends");
        GameTestSupport.game().tick(2);
        assertTrue(shield.isShieldActive());
    }
}
