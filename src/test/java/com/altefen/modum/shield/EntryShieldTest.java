/*
 * Tests what happens when players, mobs and gliders cross into a running shield field. Strangers
 * and mobs are pushed back out and logged, while the owner, trusted names and allowed entry
 * classes pass. Elytra gliders pass once with damage, and the shock barrier upgrade hurts
 * intruders at most once a second. walkIn sets an entity 0.3 outside the field's east face and
 * moves it one tick west, so its x afterwards shows whether it got in. The shield and player
 * helpers come from ProjectileShieldTest, and each test builds at its own x and y.
 */
package com.altefen.modum.shield;

import static com.altefen.modum.shield.ProjectileShieldTest.buildShield;
import static com.altefen.modum.shield.ProjectileShieldTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.network.ShieldImpactPayload;
import com.altefen.modum.upgrade.ShieldUpgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class EntryShieldTest {
    /** Puts e just outside the east face at edgeX and walks it one step west; returns where it ends. */
    static double walkIn(Entity e, double edgeX, double y) {
        e.moveTo(edgeX + 0.3, y, 0.5);
        // At -0.5 per tick, an unhindered step from 0.3 outside would end about 0.2 inside, for
        // example 4205.3 to 4204.8, so an x below the edge means the entity entered.
        e.setDeltaMovement(-0.5, 0, 0);
        GameTestSupport.game().tick();
        return e.getX();
    }

    static KalkanBlockEntity shield(int x, int y, ServerPlayer owner) {
        return buildShield(owner, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), new BlockPos(x, y, 0), 20);
    }

    @Test
    void anUntrustedPlayerWalkingInIsShockedAndPushedOut() {
        KalkanBlockEntity shield = shield(4200, 0, player("entry_owner", 4240.5, 0, 0.5));
        ServerPlayer intruder = player("entry_intruder", 4230.5, 0, 0.5);
        // The packet count is recorded first so only packets sent during this walk are searched.
        int sent = PacketDistributor.SENT_TO_PLAYERS.size();

        // box x 4196..4205
        assertTrue(walkIn(intruder, 4205, 0) > 4205, "pushed out");
        assertTrue(intruder.getDeltaMovement().x > 0.5, "and away");
        assertTrue(intruder.hurtLog.isEmpty(), "no shock barrier: no damage");
        assertTrue(PacketDistributor.SENT_TO_PLAYERS.subList(sent, PacketDistributor.SENT_TO_PLAYERS.size()).stream()
                .anyMatch(s -> s.player() == intruder && s.payload() instanceof ShieldImpactPayload p && p.damage() == 0));
        // The first log entry records the push with type player and the intruder's name as detail.
        KalkanBlockEntity.ShieldLogEntry log = shield.getDamageLog().getFirst();
        assertEquals("player", log.type());
        assertEquals("entry_intruder", log.detail());
    }

    @Test
    void ownerTrustedAndEveryoneWhenAllowedPassWhileAStrangerInsideIsPushedOut() {
        ServerPlayer keeper = player("entry_keeper", 4230.5, 300, 0.5);
        KalkanBlockEntity shield = shield(4200, 300, keeper);
        ServerPlayer friend = player("entry_friend", 4230.5, 300, 0.5);
        ServerPlayer stranger = player("entry_stranger", 4230.5, 300, 0.5);

        assertTrue(walkIn(keeper, 4205, 300) < 4205, "owner");
        shield.addTrustedPlayer("Entry_Friend ");
        // The name was added with different case and a trailing space and still matches friend.
        assertTrue(walkIn(friend, 4205, 300) < 4205, "trusted, by name in any case");

        stranger.moveTo(4203.5, 300, 0.5);
        GameTestSupport.game().tick();
        // A stranger set inside at 4203.5 is found there and ends east of the face one tick later.
        assertTrue(stranger.getX() > 4205, "a stranger found inside is pushed out");
        GameTestSupport.game().tick(12);

        shield.setAllowPlayerEntry(true);
        assertTrue(walkIn(stranger, 4205, 300) < 4205, "player entry allowed");
    }

    @Test
    void mobsArePushedOutUnlessMobEntryIsAllowed() {
        KalkanBlockEntity shield = shield(4500, 0, player("entry_herder", 4540.5, 0, 0.5));
        Pig pig = new Pig(EntityType.PIG, GameTestSupport.level());
        GameTestSupport.level().addFreshEntity(pig);

        assertTrue(walkIn(pig, 4505, 0) > 4505);
        assertTrue(pig.getDeltaMovement().x > 0, "turned back");
        assertEquals("mob", shield.getDamageLog().getFirst().type());
        shield.setAllowMobEntry(true);
        // Once mob entry is allowed the pig walks in, and it is still inside 3 ticks later.
        assertTrue(walkIn(pig, 4505, 0) < 4505);
        GameTestSupport.game().tick(3);
        assertTrue(pig.getX() < 4505, "stays in");
        pig.discard();
    }

    @Test
    void anElytraGliderLosesHealthOnceAndIsMarkedAsInside() {
        KalkanBlockEntity shield = shield(4500, 300, player("entry_warden", 4540.5, 300, 0.5));
        ServerPlayer glider = player("entry_glider", 4530.5, 300, 0.5);
        glider.setFallFlying(true);

        assertTrue(walkIn(glider, 4505, 300) < 4505, "passes");
        // Passing costs the glider 5 health (20 to 15) as magic damage, logged as elytra.
        assertEquals(15.0F, glider.getHealth());
        assertEquals("magic", glider.hurtLog.getFirst().source().getMsgId());
        assertEquals("elytra", shield.getDamageLog().getFirst().type());
        // marked: landing inside does not shock or hurt again
        glider.setFallFlying(false);
        glider.setDeltaMovement(0, 0, 0);
        GameTestSupport.game().tick(15);
        assertTrue(glider.getX() < 4505);
        // After 15 ticks standing inside, the glider still has only that one hurt entry.
        assertEquals(1, glider.hurtLog.size());
    }

    @Test
    void theShockBarrierHurtsIntrudersAtMostOnceASecond() {
        ServerPlayer owner = player("entry_zapper", 4840.5, 0, 0.5);
        KalkanBlockEntity shield = shield(4800, 0, owner);
        owner.giveExperienceLevels(2000);
        for (int i = 0; i < 300 && shield.getRolledUpgrade() != ShieldUpgrade.SHOCK_BARRIER; i++) {
            // Rerolls until the shock barrier is the rolled upgrade, giving up after 300 tries.
            shield.rollUpgrade(owner);
        }
        shield.installRolledUpgrade(owner, 0);
        assertTrue(shield.hasUpgrade(ShieldUpgrade.SHOCK_BARRIER));

        ServerPlayer intruder = player("entry_zapped", 4830.5, 0, 0.5);
        walkIn(intruder, 4805, 0);
        // The shock costs the intruder 1 health, from 20 to 19.
        assertEquals(19.0F, intruder.getHealth());
        assertEquals("magic", intruder.hurtLog.getFirst().source().getMsgId());

        Pig pig = new Pig(EntityType.PIG, GameTestSupport.level());
        GameTestSupport.level().addFreshEntity(pig);
        for (int i = 0; i < 25; i++) {
            // Each attempt is one tick, so 25 attempts span 25 ticks, and the pig is pushed out on
            // every one.
            assertTrue(walkIn(pig, 4805, 0) > 4805);
        }
        // hurt on the first try and again 20 ticks later
        assertEquals(2, pig.hurtLog.size());
        assertEquals(1, intruder.hurtLog.size());
        pig.discard();
    }
}
