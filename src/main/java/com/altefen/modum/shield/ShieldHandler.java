/*
 * Enforces shield zones on the server against players, non-player mobs and fast entities
 * (projectiles, primed TNT and whatever CreateBigCannonsCompat.isCannonProjectile accepts). Three
 * tick hooks pass each entity's movement segment to handleShieldCrossing. That method acts at the
 * first shield hit found along the path, and if there is none it checks whether the entity is
 * already inside a shield. enforcePlayersForMovingShield is a second entry point: it sweeps the
 * entities around one shield whose center may have moved since its last call. Players are shocked
 * and pushed, mobs are moved outside, and fast entities are reflected and damage shield
 * durability. Static maps keyed by entity UUID and shield source position carry cooldowns,
 * intruder marks and exit permits between ticks, each with an expiry tick.
 */
package com.altefen.modum.shield;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.compat.createbigcannons.CreateBigCannonsCompat;
import com.altefen.modum.upgrade.ShieldUpgrade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ShieldHandler {

    /**
     * Magic damage dealt by handleElytraPassage each time a gliding player is handled at a shield
     * boundary. No cooldown applies to it.
     */
    private static final float ELYTRA_PASS_DAMAGE = 5.0f;
    /**
     * Magic damage per shock. It applies only when the shield's source has the SHOCK_BARRIER
     * upgrade, and at most once per SHOCK_BARRIER_DAMAGE_COOLDOWN_TICKS for each entity.
     */
    private static final float SHOCK_BARRIER_DAMAGE = 1.0f;
    /**
     * Soft-block particles appear only on game ticks divisible by this value, e.g. ticks 100, 110
     * and 120, so a mob pressed against a shield does not spawn particles every tick.
     */
    private static final int SOFT_BLOCK_EFFECT_INTERVAL_TICKS = 10;
    /**
     * The tick counts below are added to the level's game time to form expiry stamps in the
     * matching maps. For example, a player shield hit at tick 1000 blocks further player hits
     * until tick 1010.
     */
    private static final int PLAYER_SHOCK_EFFECT_COOLDOWN_TICKS = 5;
    private static final int PLAYER_SHIELD_HIT_COOLDOWN_TICKS = 10;
    private static final int PLAYER_SHOCK_PUSH_TICKS = 8;
    private static final int PLAYER_PINCH_ESCAPE_TICKS = 10;
    private static final int SHOCK_BARRIER_DAMAGE_COOLDOWN_TICKS = 20;
    /**
     * An intruder entry lasts this long after its last refresh. Until then, a pushed entity is
     * re-checked by shouldContinueMovingShieldPush even when its own movement no longer crosses
     * the boundary.
     */
    private static final int MOVING_SHIELD_INTRUDER_TICKS = 14;
    private static final int ENTITY_SHIELD_HIT_COOLDOWN_TICKS = 6;
    /**
     * Lifetime of a projectile exit permit. The permit is re-granted on each check while the owner
     * stays inside or while a projectile that started inside keeps moving away.
     */
    private static final int PROJECTILE_EXIT_PERMIT_TICKS = 30;
    /**
     * Distance past the hit point, along the outward normal, where findSafeOutsidePosition starts
     * looking. Players are placed farther out than other entities.
     */
    private static final double PLAYER_BLOCK_OFFSET = 0.62d;
    private static final double ENTITY_BLOCK_OFFSET = 0.46d;
    /**
     * Inflation of the scan box around a moving shield. It is also the distance from the boundary
     * past which a lingering intruder entry is dropped.
     */
    private static final double MOVING_SHIELD_PLAYER_SCAN_MARGIN = 1.5d;
    /**
     * Compared with a squared distance: a center that moved less than 0.01 blocks between calls
     * counts as not moved.
     */
    private static final double MOVING_SHIELD_POSITION_EPSILON_SQR = 0.0001d;
    /**
     * Padding on both boxes in the directional overlap test. It is also how far behind the
     * blocking plane a point may sit and still count as on the blocked side.
     */
    private static final double DIRECTIONAL_ENTITY_CONTACT_MARGIN = 0.12d;
    /**
     * Two horizontal push directions whose dot product is at or below this value count as
     * opposing. -0.45 means roughly 117 degrees apart or more.
     */
    private static final double PINCH_OPPOSING_PUSH_DOT = -0.45d;
    private static final double PLAYER_SHOCK_PUSH_SPEED = 0.82d;
    /**
     * Upward velocity given to a push whose normal is purely horizontal, so the player gets a
     * small hop instead of sliding along the ground.
     */
    private static final double PLAYER_SHOCK_UP_BOOST = 0.08d;
    private static final double PLAYER_PINCH_ESCAPE_UP_SPEED = 0.58d;
    /**
     * Searched outer-first: every vertical offset is tried at one horizontal distance before the
     * next, larger distance is tried. The nearest free spot along the normal therefore wins.
     */
    private static final double[] SAFE_POSITION_EXTRA_OFFSETS = new double[] { 0.0d, 0.35d, 0.75d, 1.25d, 2.0d, 3.0d, 4.0d, 5.0d };
    private static final double[] SAFE_POSITION_VERTICAL_OFFSETS = new double[] { 0.0d, 0.35d, 0.75d, 1.15d, -0.35d };
    /**
     * Pinch escapes try every side offset at the lowest lift before climbing to the next lift.
     * Side offsets alternate between the two sides, moving outward from center.
     */
    private static final double[] PINCH_ESCAPE_VERTICAL_OFFSETS = new double[] { 0.45d, 0.9d, 1.35d, 1.9d, 2.6d, 3.5d };
    private static final double[] PINCH_ESCAPE_SIDE_OFFSETS = new double[] { 0.0d, 0.35d, -0.35d, 0.75d, -0.75d, 1.25d, -1.25d };

    /**
     * Player UUID to the source positions of shields the player entered while gliding. Marked
     * players are not shocked by those shields until they leave.
     */
    private static final Map<UUID, Set<BlockPos>> ELYTRA_INTRUDERS = new HashMap<>();
    /**
     * Active shock push for each player, read by applyPendingPlayerShock each tick and by the
     * pinch check when a second shield pushes.
     */
    private static final Map<UUID, PlayerShockState> PLAYER_SHOCKS = new HashMap<>();
    /**
     * Player UUID to the first tick at which another shock particle burst may spawn.
     */
    private static final Map<UUID, Long> PLAYER_SHOCK_EFFECT_COOLDOWNS = new HashMap<>();
    /**
     * One cooldown per player, shared by all shields: a shock from any shield blocks shocks from
     * every shield until the stored tick.
     */
    private static final Map<UUID, Long> PLAYER_SHIELD_HIT_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> SHOCK_BARRIER_DAMAGE_COOLDOWNS = new HashMap<>();
    /**
     * Last state seen for each moving shield, keyed by source position.
     * enforcePlayersForMovingShield uses it to detect movement and entities swept by that
     * movement.
     */
    private static final Map<BlockPos, MovingShieldState> MOVING_SHIELD_STATES = new HashMap<>();
    /**
     * Entity UUID to shield source position to expiry tick. Only enforcePlayersForMovingShield
     * uses these entries, to keep pushing entities a moving shield caught.
     */
    private static final Map<UUID, Map<BlockPos, Long>> MOVING_SHIELD_INTRUDERS = new HashMap<>();
    /**
     * Per-entity, per-shield cooldown that limits how often deflections deal durability damage.
     */
    private static final Map<UUID, Map<BlockPos, Long>> ENTITY_SHIELD_HIT_COOLDOWNS = new HashMap<>();
    /**
     * Entity UUID to shield source position to expiry tick, for projectiles allowed to leave a
     * shield from the inside.
     */
    private static final Map<UUID, Map<BlockPos, Long>> PROJECTILE_EXIT_PERMITS = new HashMap<>();

    /**
     * Runs before a fast entity moves. It tests the segment from its position to position plus
     * velocity, so a hit can reflect the entity before a single large step carries it through the
     * wall.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Client-side copies are skipped, because every map and effect here belongs to the server.
        if (entity.level().isClientSide()) {
            return;
        }

        if (!shouldCheckFastShield(entity)) {
            return;
        }

        handleShieldCrossing(entity, entity.position(), entity.position().add(entity.getDeltaMovement()));
    }

    /**
     * Runs after non-player living entities move. It tests the segment from last tick's position
     * to the new one. Players are left to onPlayerTickPost, which also does their shock and glider
     * bookkeeping.
     */
    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide() || !(entity instanceof LivingEntity) || entity instanceof Player) {
            return;
        }
        handleShieldCrossing(entity, new Vec3(entity.xOld, entity.yOld, entity.zOld), entity.position());
    }

    /**
     * Runs crossing handling first, so a shock started this tick is stored before
     * applyPendingPlayerShock reapplies its velocity. Glider marks are pruned last, against the
     * final position.
     */
    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        Player eventPlayer = event.getEntity();
        if (eventPlayer.level().isClientSide() || !(eventPlayer instanceof ServerPlayer player)) {
            return;
        }

        Vec3 from = new Vec3(player.xOld, player.yOld, player.zOld);
        Vec3 to = player.position();
        handleShieldCrossing(player, from, to);
        applyPendingPlayerShock(player);
        cleanupElytraIntruderState(player);
    }

    /**
     * Sweeps one moving shield in three passes: players, then other living entities, then
     * non-living fast entities in the scan box. A full sweep is skipped only when all of these
     * hold: a previous state exists, the center moved at most 0.01 blocks, the shape is not
     * directional, and no intruder entry for this source is still live. The state is stored on
     * both paths, so lastSeenGameTime stays fresh and cleanup runs each call.
     */
    public static void enforcePlayersForMovingShield(ServerLevel level, ActiveShield shield) {
        long gameTime = level.getGameTime();
        BlockPos sourcePos = shield.sourcePos();
        MovingShieldState previousState = MOVING_SHIELD_STATES.get(sourcePos);
        boolean shouldScan = previousState == null
                || previousState.center().distanceToSqr(shield.center()) > MOVING_SHIELD_POSITION_EPSILON_SQR
                || isDirectionalShield(shield)
                || hasMovingShieldIntruders(sourcePos, gameTime);
        if (!shouldScan) {
            MOVING_SHIELD_STATES.put(sourcePos, new MovingShieldState(shield.center(), shield.size(), shield.shape(), gameTime));
            cleanupMovingShieldStates(gameTime);
            return;
        }

        // The scan box also covers the previous bounds, so an entity the shield swept over while
        // moving from its old to its new place is still found.
        AABB scanBounds = shield.bounds().inflate(MOVING_SHIELD_PLAYER_SCAN_MARGIN);
        if (previousState != null) {
            scanBounds = combineBounds(scanBounds, previousState.bounds().inflate(MOVING_SHIELD_PLAYER_SCAN_MARGIN));
        }

        for (ServerPlayer player : level.players()) {
            if (!scanBounds.intersects(player.getBoundingBox())) {
                continue;
            }

            Vec3 from = new Vec3(player.xOld, player.yOld, player.zOld);
            Vec3 to = player.position();
            boolean movingContact = isMovingShieldContact(previousState, shield, from, to, player);
            boolean repeatPush = shouldContinueMovingShieldPush(level, player, shield, to, gameTime);
            // A gliding player never becomes a pushed intruder, and any pending entry for this
            // shield is dropped.
            if (!player.isFallFlying() && (movingContact || repeatPush)) {
                rememberMovingShieldIntruder(player, shield, gameTime);
            } else if (player.isFallFlying()) {
                clearMovingShieldIntruder(player, shield);
            }

            // Called even without contact, so an ordinary entry crossing is still handled. Inside
            // checks run only when contact or a continuing push forces them.
            handlePlayerAgainstSingleShield(player, shield, from, to, movingContact || repeatPush);
        }

        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, scanBounds, candidate -> !(candidate instanceof Player))) {
            Vec3 from = new Vec3(entity.xOld, entity.yOld, entity.zOld);
            Vec3 to = entity.position();
            boolean movingContact = isMovingShieldContact(previousState, shield, from, to, entity);
            boolean repeatPush = shouldContinueMovingShieldPush(level, entity, shield, to, gameTime);
            if (movingContact || repeatPush) {
                rememberMovingShieldIntruder(entity, shield, gameTime);
            }
            handleLivingEntityAgainstSingleShield(entity, shield, from, to, movingContact || repeatPush);
        }

        // Only non-living fast entities reach this pass, and they are handled only on contact.
        // Projectiles holding an exit permit are skipped and lose any intruder entry.
        for (Entity entity : level.getEntitiesOfClass(Entity.class, scanBounds, candidate -> !(candidate instanceof LivingEntity) && shouldCheckFastShield(candidate))) {
            Vec3 from = new Vec3(entity.xOld, entity.yOld, entity.zOld);
            Vec3 to = entity.position();
            if (shouldAllowProjectileExit(level, previousState, shield, from, to, entity)) {
                clearMovingShieldIntruder(entity, shield);
                continue;
            }
            boolean movingContact = isMovingShieldContact(previousState, shield, from, to, entity);
            if (movingContact) {
                handleEntityAgainstSingleShield(entity, shield, from, to, true);
            }
        }

        // Stored after all passes, so the next call compares against this tick's center and
        // bounds.
        MOVING_SHIELD_STATES.put(sourcePos, new MovingShieldState(shield.center(), shield.size(), shield.shape(), gameTime));
        cleanupMovingShieldStates(gameTime);
    }

    /**
     * The first shield along the path that yields an entry hit and cannot be bypassed decides the
     * outcome, and the method returns. Only one shield acts per call. Only when no shield produced
     * a hit do the inside checks run, so an entity that was just blocked is not shocked a second
     * time in the same call.
     */
    private static void handleShieldCrossing(Entity entity, Vec3 from, Vec3 to) {
        Level level = entity.level();

        // Segments shorter than 0.001 blocks (squared length 1e-6) skip the path search and fall
        // straight to the inside checks.
        if (from.distanceToSqr(to) >= 1.0E-6d) {
            for (ActiveShield shield : ShieldLocator.findActiveNearbyAlongPath(level, from, to)) {
                // The null previous state means only the shield's current shape is consulted.
                if (shouldAllowProjectileExit(level, null, shield, from, to, entity)) {
                    continue;
                }
                Optional<ShieldZone.ShieldHit> hit = shield.tryBlockEntry(from, to);
                if (hit.isEmpty()) {
                    continue;
                }

                if (shouldBypassShield(entity, shield)) {
                    continue;
                }

                if (entity instanceof Player player) {
                    handlePlayerShieldHit(player, shield, hit.get(), from, to);
                } else {
                    ShieldZone.ShieldHit shieldHit = hit.get();
                    // Fast entities are reflected and damage the shield. Any other entity reaching
                    // this branch is a non-player living entity from onEntityTickPost: it is
                    // reflected, shocked and logged.
                    if (damagesShield(entity)) {
                        deflectAndDamageShield(entity, shield, shieldHit, level);
                    } else {
                        deflectEntity(entity, shieldHit);
                        if (entity instanceof LivingEntity livingEntity) {
                            applyShockBarrierDamage(livingEntity, shield);
                            recordShieldLog(level, shield, "mob", livingEntity.getName().getString(), 0);
                        }
                        spawnSoftBlockEffect(level, shieldHit);
                    }
                }
                return;
            }
        }

        // Catches a fast entity that is already inside a shield, where no entry crossing exists.
        if (shouldCheckFastShield(entity)) {
            handleUnauthorizedFastEntityInside(entity, from, to);
        }

        if (entity instanceof Player player) {
            handleUnauthorizedWalkingInside(player, from, to);
        } else if (entity instanceof LivingEntity livingEntity) {
            handleUnauthorizedLivingInside(livingEntity, from, to);
        }
    }

    /**
     * Handles a moving shield against one player. An entry crossing always produces a shock.
     * Otherwise a shock happens only when forceInsideCheck is true and the player is inside or
     * touching a directional shield. Gliders already marked as intruders are left alone, and
     * cooldown blocks repeat shocks.
     */
    private static void handlePlayerAgainstSingleShield(ServerPlayer player, ActiveShield shield, Vec3 from, Vec3 to, boolean forceInsideCheck) {
        if (shouldBypassShield(player, shield)) {
            return;
        }

        if (from.distanceToSqr(to) >= 1.0E-6d) {
            Optional<ShieldZone.ShieldHit> hit = shield.tryBlockEntry(from, to);
            if (hit.isPresent()) {
                handlePlayerShieldHit(player, shield, hit.get(), from, to);
                return;
            }
        }

        if (!forceInsideCheck) {
            return;
        }

        if (!shield.contains(to) && !isDirectionalEntityContact(shield, player, from, to)) {
            return;
        }

        if (isElytraIntruder(player, shield)) {
            return;
        }

        // The cooldown check also arms the cooldown when it returns false, so it stays the last
        // check before the shock is applied.
        if (isPlayerShieldHitCoolingDown(player)) {
            return;
        }

        ShieldZone.ShieldHit exitHit = contactExitHit(shield, from, to);
        // A glider caught by the shield is marked, so later ticks skip it while it stays inside.
        // It takes the passage damage instead of being pushed.
        if (player.isFallFlying()) {
            markElytraIntruder(player, shield);
            handleElytraPassage(player, exitHit, player.level());
            recordShieldLog(player.level(), shield, "elytra", player.getGameProfile().getName(), 0);
            return;
        }

        applyShockBarrierDamage(player, shield);
        shockPushPlayerAway(player, shield, exitHit);
        spawnPlayerShockEffect(player, player.level(), exitHit);
        recordShieldLog(player.level(), shield, "player", player.getGameProfile().getName(), 0);
    }

    /**
     * Handles a moving shield against a mob. A mob is moved outside without reflection, and it has
     * no cooldown or glider handling. An entry crossing and a forced inside contact are handled
     * the same way.
     */
    private static void handleLivingEntityAgainstSingleShield(LivingEntity entity, ActiveShield shield, Vec3 from, Vec3 to, boolean forceInsideCheck) {
        if (shouldBypassShield(entity, shield)) {
            return;
        }

        if (from.distanceToSqr(to) >= 1.0E-6d) {
            Optional<ShieldZone.ShieldHit> hit = shield.tryBlockEntry(from, to);
            if (hit.isPresent()) {
                moveOutside(entity, hit.get());
                applyShockBarrierDamage(entity, shield);
                spawnSoftBlockEffect(entity.level(), hit.get());
                recordShieldLog(entity.level(), shield, "mob", entity.getName().getString(), 0);
                return;
            }
        }

        if (forceInsideCheck && (shield.contains(to) || isDirectionalEntityContact(shield, entity, from, to))) {
            ShieldZone.ShieldHit exitHit = contactExitHit(shield, from, to);
            moveOutside(entity, exitHit);
            applyShockBarrierDamage(entity, shield);
            spawnSoftBlockEffect(entity.level(), exitHit);
            recordShieldLog(entity.level(), shield, "mob", entity.getName().getString(), 0);
        }
    }

    /**
     * Every contact reflects the entity. Durability damage is rate-limited inside
     * deflectAndDamageShield by the entity's per-shield cooldown.
     */
    private static void handleEntityAgainstSingleShield(Entity entity, ActiveShield shield, Vec3 from, Vec3 to, boolean forceInsideCheck) {
        if (from.distanceToSqr(to) >= 1.0E-6d) {
            Optional<ShieldZone.ShieldHit> hit = shield.tryBlockEntry(from, to);
            if (hit.isPresent()) {
                deflectAndDamageShield(entity, shield, hit.get(), entity.level());
                return;
            }
        }

        if (forceInsideCheck && (shield.contains(to) || isDirectionalEntityContact(shield, entity, from, to))) {
            deflectAndDamageShield(entity, shield, contactExitHit(shield, from, to), entity.level());
        }
    }

    /**
     * Contact counts in any of three cases: the entity crossed the boundary this tick, it touches
     * a directional shield, or it was outside the previous shape and is inside the current one.
     * The last case catches a shield that moved over an entity standing still.
     */
    private static boolean isMovingShieldContact(MovingShieldState previousState, ActiveShield shield, Vec3 from, Vec3 to, Entity entity) {
        if (shouldBypassShield(entity, shield)) {
            return false;
        }

        // A projectile that started inside the current or the previous shape never counts as a
        // contact, so shots fired from inside can leave.
        if (entity instanceof Projectile && (shield.contains(from) || previousState != null && previousState.contains(from))) {
            return false;
        }

        if (from.distanceToSqr(to) >= 1.0E-6d && shield.tryBlockEntry(from, to).isPresent()) {
            return true;
        }

        if (isDirectionalEntityContact(shield, entity, from, to)) {
            return true;
        }

        return previousState != null && !previousState.contains(from) && shield.contains(to);
    }

    /**
     * Returns true when a projectile may pass from inside to outside. That holds when its owner is
     * inside either shape, when it started inside and is moving away, or when it still holds a
     * permit and is moving away or within 2.5 blocks of the boundary. The first two cases renew
     * the 30-tick permit. A false result clears the permit. Entities that are not Projectile get
     * false without touching the map.
     */
    private static boolean shouldAllowProjectileExit(Level level, MovingShieldState previousState, ActiveShield shield, Vec3 from, Vec3 to, Entity entity) {
        if (!(entity instanceof Projectile projectile)) {
            return false;
        }

        long gameTime = level.getGameTime();
        boolean projectileStartedInside = shield.contains(from) || previousState != null && previousState.contains(from);
        Entity owner = projectile.getOwner();
        boolean ownerInside = owner != null
                && (shield.contains(owner.position()) || previousState != null && previousState.contains(owner.position()));
        boolean permitted = isProjectileExitPermitted(entity, shield, gameTime);
        boolean movingAway = isMovingAwayFromShield(shield, from, to);

        if (ownerInside) {
            rememberProjectileExitPermit(entity, shield, gameTime);
            return true;
        }

        if (projectileStartedInside && movingAway) {
            rememberProjectileExitPermit(entity, shield, gameTime);
            return true;
        }

        // A permit alone does not renew itself. Once the owner leaves and the projectile is
        // outside, the permit lapses at its expiry tick.
        if (permitted && (movingAway || shield.distanceToBoundary(to) <= 2.5d)) {
            return true;
        }

        clearProjectileExitPermit(entity, shield);
        return false;
    }

    /**
     * Compares squared distances to the center with 0.05 of slack: going from 16.00 to 15.97 still
     * counts as moving away. A segment under 0.001 blocks always counts as moving away.
     */
    private static boolean isMovingAwayFromShield(ActiveShield shield, Vec3 from, Vec3 to) {
        Vec3 motion = to.subtract(from);
        if (motion.lengthSqr() < 1.0E-6d) {
            return true;
        }

        return to.distanceToSqr(shield.center()) >= from.distanceToSqr(shield.center()) - 0.05d;
    }

    /**
     * Keeps pushing a remembered intruder while it stays inside or touches a directional shield,
     * and refreshes its expiry each time. Once it is more than 1.5 blocks past the boundary its
     * entry is dropped. Between those two cases the entry is left to expire on its own.
     */
    private static boolean shouldContinueMovingShieldPush(ServerLevel level, Entity entity, ActiveShield shield, Vec3 position, long gameTime) {
        if (shouldBypassShield(entity, shield)) {
            clearMovingShieldIntruder(entity, shield);
            return false;
        }

        if (!isMovingShieldIntruder(entity, shield, gameTime)) {
            return false;
        }

        // The same position is passed as both ends, so the directional test uses only the entity's
        // current box.
        if (shield.contains(position) || isDirectionalEntityContact(shield, entity, position, position)) {
            rememberMovingShieldIntruder(entity, shield, gameTime);
            return true;
        }

        if (shield.distanceToBoundary(position) > MOVING_SHIELD_PLAYER_SCAN_MARGIN) {
            clearMovingShieldIntruder(entity, shield);
        }

        return false;
    }

    /**
     * Applies only to directional shapes. The entity's box is widened to cover both last tick's
     * and this tick's placement, and it must overlap the shield bounds with 0.12 of padding on
     * each. After that, either endpoint must be on the blocked side or inside the shape.
     */
    private static boolean isDirectionalEntityContact(ActiveShield shield, Entity entity, Vec3 from, Vec3 to) {
        if (!isDirectionalShield(shield)) {
            return false;
        }

        AABB currentBox = entity.getBoundingBox();
        AABB sweptBox = currentBox;
        // from minus to moves the current box back to where it sat last tick.
        Vec3 previousOffset = from.subtract(to);
        if (previousOffset.lengthSqr() > 1.0E-6d) {
            sweptBox = combineBounds(currentBox, currentBox.move(previousOffset));
        }

        if (!shield.bounds().inflate(DIRECTIONAL_ENTITY_CONTACT_MARGIN).intersects(sweptBox.inflate(DIRECTIONAL_ENTITY_CONTACT_MARGIN))) {
            return false;
        }

        return isOnBlockedDirectionalSide(shield, from)
                || isOnBlockedDirectionalSide(shield, to)
                || shield.contains(from)
                || shield.contains(to);
    }

    private static boolean isDirectionalShield(ActiveShield shield) {
        ShieldShape shape = shield.shape();
        return shape instanceof DirectionalShieldShape || shape instanceof OrientedDirectionalShieldShape;
    }

    /**
     * Signed distance from the plane of the nearest exit hit, measured along its outward normal. A
     * point 0.1 blocks behind the plane gives -0.1 and counts; a point 0.2 blocks behind does not.
     */
    private static boolean isOnBlockedDirectionalSide(ActiveShield shield, Vec3 position) {
        ShieldZone.ShieldHit hit = shield.nearestExitHit(position);
        return position.subtract(hit.hitPosition()).dot(hit.outwardNormal()) >= -DIRECTIONAL_ENTITY_CONTACT_MARGIN;
    }

    /**
     * The exit point is taken from the boundary hit nearest the entity's end position.
     */
    private static ShieldZone.ShieldHit contactExitHit(ActiveShield shield, Vec3 from, Vec3 to) {
        return shield.nearestExitHit(to);
    }

    /**
     * A check that arms the cooldown when it passes. If no cooldown is active, it stores now + 10
     * and returns false, so a second call in the same tick returns true.
     */
    private static boolean isPlayerShieldHitCoolingDown(Player player) {
        Level level = player.level();
        long gameTime = level.getGameTime();
        UUID playerId = player.getUUID();
        Long nextAllowed = PLAYER_SHIELD_HIT_COOLDOWNS.get(playerId);
        if (nextAllowed != null && gameTime < nextAllowed) {
            return true;
        }

        PLAYER_SHIELD_HIT_COOLDOWNS.put(playerId, gameTime + PLAYER_SHIELD_HIT_COOLDOWN_TICKS);
        return false;
    }

    /**
     * A hit while leaving (inside to outside) only clears the glider mark. Gliders are marked only
     * when the segment goes from outside to inside, but they take passage damage on every hit.
     * Walking players who are neither marked nor cooling down are shocked.
     */
    private static void handlePlayerShieldHit(Player player, ActiveShield shield, ShieldZone.ShieldHit hit, Vec3 from, Vec3 to) {
        Level level = player.level();
        boolean wasInside = shield.contains(from);
        boolean isInside = shield.contains(to);

        if (wasInside && !isInside) {
            clearElytraIntruder(player, shield);
            return;
        }

        if (player.isFallFlying()) {
            if (!wasInside && isInside) {
                markElytraIntruder(player, shield);
            }
            handleElytraPassage(player, hit, level);
            recordShieldLog(level, shield, "elytra", player.getGameProfile().getName(), 0);
            return;
        }

        if (isElytraIntruder(player, shield)) {
            return;
        }

        if (isPlayerShieldHitCoolingDown(player)) {
            return;
        }

        applyShockBarrierDamage(player, shield);
        shockPushPlayerAway(player, shield, hit);
        spawnPlayerShockEffect(player, level, hit);
        recordShieldLog(level, shield, "player", player.getGameProfile().getName(), 0);
    }

    /**
     * Acts on the first nearby shield that contains the player, or that the player touches on a
     * directional side, and that the player cannot bypass. Marked gliders skip only that shield.
     * An active cooldown ends the whole search.
     */
    private static void handleUnauthorizedWalkingInside(Player player, Vec3 from, Vec3 position) {
        Level level = player.level();
        for (ActiveShield shield : ShieldLocator.findNearby(level, position)) {
            if (!shield.contains(position) && !isDirectionalEntityContact(shield, player, from, position) || shouldBypassShield(player, shield)) {
                continue;
            }
            if (isElytraIntruder(player, shield)) {
                continue;
            }
            if (isPlayerShieldHitCoolingDown(player)) {
                return;
            }

            boolean cameFromOutside = !shield.contains(from);
            ShieldZone.ShieldHit exitHit = contactExitHit(shield, from, position);
            // A glider already inside at the previous position, and not marked, is not treated as
            // a passage and gets the walking shock.
            if (player.isFallFlying() && cameFromOutside) {
                markElytraIntruder(player, shield);
                handleElytraPassage(player, exitHit, level);
                recordShieldLog(level, shield, "elytra", player.getGameProfile().getName(), 0);
                return;
            }

            applyShockBarrierDamage(player, shield);
            shockPushPlayerAway(player, shield, exitHit);
            spawnPlayerShockEffect(player, level, exitHit);
            recordShieldLog(level, shield, "player", player.getGameProfile().getName(), 0);
            return;
        }
    }

    /**
     * Moves the mob out of the first nearby shield that contains or touches it and that it cannot
     * bypass. The shock and log happen once per call, because of the return.
     */
    private static void handleUnauthorizedLivingInside(LivingEntity entity, Vec3 from, Vec3 position) {
        Level level = entity.level();
        for (ActiveShield shield : ShieldLocator.findNearby(level, position)) {
            if (!shield.contains(position) && !isDirectionalEntityContact(shield, entity, from, position) || shouldBypassShield(entity, shield)) {
                continue;
            }

            ShieldZone.ShieldHit exitHit = contactExitHit(shield, from, position);
            moveOutside(entity, exitHit);
            applyShockBarrierDamage(entity, shield);
            spawnSoftBlockEffect(level, exitHit);
            recordShieldLog(level, shield, "mob", entity.getName().getString(), 0);
            return;
        }
    }

    /**
     * Unlike the living checks, only real containment counts here; directional side contact is
     * ignored. Projectiles with an exit permit are skipped before the entity is reflected.
     */
    private static void handleUnauthorizedFastEntityInside(Entity entity, Vec3 from, Vec3 position) {
        Level level = entity.level();
        for (ActiveShield shield : ShieldLocator.findNearby(level, position)) {
            if (!shield.contains(position) || shouldBypassShield(entity, shield)) {
                continue;
            }
            if (shouldAllowProjectileExit(level, null, shield, from, position, entity)) {
                continue;
            }

            deflectAndDamageShield(entity, shield, contactExitHit(shield, from, position), level);
            return;
        }
    }

    private static boolean shouldCheckFastShield(Entity entity) {
        return entity instanceof Projectile || entity instanceof PrimedTnt || CreateBigCannonsCompat.isCannonProjectile(entity);
    }

    /**
     * A Kalkan source is checked first and decides alone when present. Otherwise the directional
     * controller decides. Players pass by canEntityPass or allowsPlayerEntry, and other living
     * entities pass by allowsMobEntry. Non-living entities, and shields with neither source found,
     * never bypass.
     */
    private static boolean shouldBypassShield(Entity entity, ActiveShield shield) {
        KalkanBlockEntity source = resolveSource(entity.level(), shield);
        if (source != null) {
            if (entity instanceof Player player) {
                return source.canEntityPass(player) || source.allowsPlayerEntry();
            }
            return entity instanceof LivingEntity && source.allowsMobEntry();
        }

        DirectionalShieldControllerBlockEntity directionalSource = resolveDirectionalSource(entity.level(), shield);
        if (directionalSource == null) {
            return false;
        }

        if (entity instanceof Player player) {
            return directionalSource.canEntityPass(player) || directionalSource.allowsPlayerEntry();
        }

        return entity instanceof LivingEntity && directionalSource.allowsMobEntry();
    }

    /**
     * Prefers the block entity cached on the shield while it is not removed. Otherwise it looks up
     * the block entity at sourcePos, and returns null when neither is a KalkanBlockEntity.
     */
    private static KalkanBlockEntity resolveSource(Level level, ActiveShield shield) {
        KalkanBlockEntity source = shield.sourceBlockEntity();
        if (source != null && !source.isRemoved()) {
            return source;
        }

        if (level.getBlockEntity(shield.sourcePos()) instanceof KalkanBlockEntity blockEntity) {
            return blockEntity;
        }

        return null;
    }

    /**
     * Either source type having SHOCK_BARRIER is enough. The cooldown is per entity and shared by
     * all shields: damage at tick 500 blocks further shock damage until tick 520.
     */
    private static void applyShockBarrierDamage(Entity entity, ActiveShield shield) {
        if (!(entity instanceof LivingEntity livingEntity) || !(entity.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        KalkanBlockEntity source = resolveSource(entity.level(), shield);
        DirectionalShieldControllerBlockEntity directionalSource = resolveDirectionalSource(entity.level(), shield);
        if ((source == null || !source.hasUpgrade(ShieldUpgrade.SHOCK_BARRIER))
                && (directionalSource == null || !directionalSource.hasUpgrade(ShieldUpgrade.SHOCK_BARRIER))) {
            return;
        }

        UUID entityId = entity.getUUID();
        long now = serverLevel.getGameTime();
        long nextAllowed = SHOCK_BARRIER_DAMAGE_COOLDOWNS.getOrDefault(entityId, 0L);
        if (now < nextAllowed) {
            return;
        }

        // Expired entries are pruned only when damage is about to apply, which keeps the map from
        // growing with entities that are gone.
        SHOCK_BARRIER_DAMAGE_COOLDOWNS.values().removeIf(nextAllowedTick -> nextAllowedTick <= now);
        SHOCK_BARRIER_DAMAGE_COOLDOWNS.put(entityId, now + SHOCK_BARRIER_DAMAGE_COOLDOWN_TICKS);
        livingEntity.hurt(serverLevel.damageSources().magic(), SHOCK_BARRIER_DAMAGE);
    }

    /**
     * Only Kalkan sources keep a log; hits on directional controllers are not recorded here.
     */
    private static void recordShieldLog(Level level, ActiveShield shield, String type, String detail, int damage) {
        KalkanBlockEntity source = resolveSource(level, shield);
        if (source != null) {
            source.addShieldLog(type, detail, damage);
        }
    }

    private static DirectionalShieldControllerBlockEntity resolveDirectionalSource(Level level, ActiveShield shield) {
        DirectionalShieldControllerBlockEntity source = shield.directionalSourceBlockEntity();
        if (source != null && !source.isRemoved()) {
            return source;
        }

        if (level.getBlockEntity(shield.sourcePos()) instanceof DirectionalShieldControllerBlockEntity blockEntity) {
            return blockEntity;
        }

        return null;
    }

    private static boolean damagesShield(Entity entity) {
        return entity instanceof Projectile || entity instanceof PrimedTnt || CreateBigCannonsCompat.isCannonProjectile(entity);
    }

    /**
     * The impact effect receives 5 and a ratio of 1.0, the same values as a full-health impact.
     * Damage is applied only on a server level.
     */
    private static void handleElytraPassage(Player player, ShieldZone.ShieldHit hit, Level level) {
        if (level instanceof ServerLevel serverLevel) {
            ShieldEffects.spawnImpact(serverLevel, hit, 5, 1.0f);
            player.hurt(serverLevel.damageSources().magic(), ELYTRA_PASS_DAMAGE);
        }
    }

    /**
     * If the player is pinched between opposing pushes from different shields, the pinch escape
     * runs instead. Otherwise the player is teleported to a free spot past the hit and launched
     * along the normal. A normal of (1,0,0) gives velocity (0.82, 0.08, 0); a normal of (0,1,0)
     * gives (0, 0.82, 0). The push is recorded for 8 ticks so applyPendingPlayerShock keeps
     * reapplying it.
     */
    private static void shockPushPlayerAway(Player player, ActiveShield shield, ShieldZone.ShieldHit hit) {
        if (resolveOpposingShieldPush(player, shield, hit)) {
            return;
        }

        Level level = player.level();
        Vec3 normal = hit.outwardNormal();
        Vec3 safePosition = findSafeOutsidePosition(player, hit, PLAYER_BLOCK_OFFSET);
        double yPush = normal.y == 0.0d ? PLAYER_SHOCK_UP_BOOST : normal.y * PLAYER_SHOCK_PUSH_SPEED;
        Vec3 pushVelocity = new Vec3(
                normal.x * PLAYER_SHOCK_PUSH_SPEED,
                yPush,
                normal.z * PLAYER_SHOCK_PUSH_SPEED
        );

        // Clearing fallDistance stops the launch from causing fall damage. hurtMarked makes the
        // server send the new velocity to the client.
        player.fallDistance = 0.0f;
        player.hurtMarked = true;

        // A server player is moved through its connection so the client accepts the new position.
        // Other Player instances are simply repositioned.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.connection.teleport(
                    safePosition.x,
                    safePosition.y,
                    safePosition.z,
                    serverPlayer.getYRot(),
                    serverPlayer.getXRot()
            );
        } else {
            player.setPos(safePosition.x, safePosition.y, safePosition.z);
        }

        player.setDeltaMovement(pushVelocity);
        player.hurtMarked = true;
        PLAYER_SHOCKS.put(
                player.getUUID(),
                new PlayerShockState(pushVelocity, level.getGameTime() + PLAYER_SHOCK_PUSH_TICKS, shield.sourcePos())
        );
    }

    /**
     * A pinch means the player is still within a push from a different shield, and the new hit's
     * horizontal normal opposes the old push (dot at most -0.45). An old push east with a new
     * normal west gives dot -1, which is a pinch; perpendicular pushes give 0, which is not. The
     * player is then lifted out with mostly upward velocity for 10 ticks, and the method returns
     * true.
     */
    private static boolean resolveOpposingShieldPush(Player player, ActiveShield shield, ShieldZone.ShieldHit hit) {
        PlayerShockState shockState = PLAYER_SHOCKS.get(player.getUUID());
        if (shockState == null || shockState.sourcePos().equals(shield.sourcePos())) {
            return false;
        }

        Level level = player.level();
        if (level.getGameTime() > shockState.untilGameTime()) {
            PLAYER_SHOCKS.remove(player.getUUID());
            return false;
        }

        Vec3 currentDirection = horizontalDirection(shockState.velocity());
        Vec3 nextDirection = horizontalDirection(hit.outwardNormal());
        // A push or normal with no horizontal part cannot form a pinch.
        if (currentDirection.lengthSqr() <= 1.0E-6d || nextDirection.lengthSqr() <= 1.0E-6d) {
            return false;
        }

        if (currentDirection.dot(nextDirection) > PINCH_OPPOSING_PUSH_DOT) {
            return false;
        }

        Vec3 escapePosition = findPinchEscapePosition(player, hit, currentDirection);
        Vec3 escapeVelocity = new Vec3(
                currentDirection.x * 0.18d,
                PLAYER_PINCH_ESCAPE_UP_SPEED,
                currentDirection.z * 0.18d
        );

        player.fallDistance = 0.0f;
        player.hurtMarked = true;

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.connection.teleport(
                    escapePosition.x,
                    escapePosition.y,
                    escapePosition.z,
                    serverPlayer.getYRot(),
                    serverPlayer.getXRot()
            );
        } else {
            player.setPos(escapePosition.x, escapePosition.y, escapePosition.z);
        }

        player.setDeltaMovement(escapeVelocity);
        player.hurtMarked = true;
        PLAYER_SHOCKS.put(
                player.getUUID(),
                new PlayerShockState(escapeVelocity, level.getGameTime() + PLAYER_PINCH_ESCAPE_TICKS, shield.sourcePos())
        );
        return true;
    }

    /**
     * The side axis is the old push direction turned 90 degrees in the horizontal plane: a push of
     * (1,0,0) gives side (0,0,1). The first candidate is 0.45 blocks above the current position.
     * If no candidate fits, points above the hit point are tried, and finally the player stays
     * where they are.
     */
    private static Vec3 findPinchEscapePosition(Entity entity, ShieldZone.ShieldHit hit, Vec3 currentDirection) {
        Vec3 currentPosition = entity.position();
        Vec3 sideDirection = new Vec3(-currentDirection.z, 0.0d, currentDirection.x);
        if (sideDirection.lengthSqr() <= 1.0E-6d) {
            sideDirection = horizontalDirection(hit.outwardNormal());
        }

        for (double verticalOffset : PINCH_ESCAPE_VERTICAL_OFFSETS) {
            for (double sideOffset : PINCH_ESCAPE_SIDE_OFFSETS) {
                Vec3 candidate = currentPosition.add(sideDirection.scale(sideOffset)).add(0.0d, verticalOffset, 0.0d);
                if (canFitAt(entity, candidate)) {
                    return candidate;
                }
            }
        }

        for (double verticalOffset : PINCH_ESCAPE_VERTICAL_OFFSETS) {
            Vec3 candidate = hit.hitPosition().add(0.0d, verticalOffset, 0.0d);
            if (canFitAt(entity, candidate)) {
                return candidate;
            }
        }

        return currentPosition;
    }

    /**
     * Drops the vertical part and normalizes. A horizontal part under 0.001 in length gives the
     * zero vector, which callers treat as no direction.
     */
    private static Vec3 horizontalDirection(Vec3 vector) {
        Vec3 horizontal = new Vec3(vector.x, 0.0d, vector.z);
        if (horizontal.lengthSqr() <= 1.0E-6d) {
            return Vec3.ZERO;
        }
        return horizontal.normalize();
    }

    /**
     * While the push window lasts, horizontal motion is replaced by the stored push and vertical
     * motion keeps the larger of the two. A stored 0.08 overrides a fall of -0.3 but not a jump of
     * 0.42. Starting to glide cancels the push.
     */
    private static void applyPendingPlayerShock(ServerPlayer player) {
        PlayerShockState shockState = PLAYER_SHOCKS.get(player.getUUID());
        if (shockState == null) {
            return;
        }

        if (player.isFallFlying() || player.level().getGameTime() > shockState.untilGameTime()) {
            PLAYER_SHOCKS.remove(player.getUUID());
            return;
        }

        Vec3 currentMotion = player.getDeltaMovement();
        Vec3 shockMotion = shockState.velocity();
        // Overwriting every tick stops the player's own input from steering back into the shield
        // during the push window.
        player.setDeltaMovement(shockMotion.x, Math.max(currentMotion.y, shockMotion.y), shockMotion.z);
        player.fallDistance = 0.0f;
        player.hurtMarked = true;
    }

    /**
     * At most one burst every 5 ticks per player, however many shocks land.
     */
    private static void spawnPlayerShockEffect(Player player, Level level, ShieldZone.ShieldHit hit) {
        if (level instanceof ServerLevel serverLevel) {
            long gameTime = serverLevel.getGameTime();
            UUID playerId = player.getUUID();
            long nextAllowed = PLAYER_SHOCK_EFFECT_COOLDOWNS.getOrDefault(playerId, 0L);
            if (gameTime < nextAllowed) {
                return;
            }

            PLAYER_SHOCK_EFFECT_COOLDOWNS.put(playerId, gameTime + PLAYER_SHOCK_EFFECT_COOLDOWN_TICKS);
            ShieldEffects.spawnImpact(serverLevel, hit, 0, 1.0f);
        }
    }

    private static void spawnSoftBlockEffect(Level level, ShieldZone.ShieldHit hit) {
        if (level instanceof ServerLevel serverLevel && serverLevel.getGameTime() % SOFT_BLOCK_EFFECT_INTERVAL_TICKS == 0L) {
            ShieldEffects.spawnImpact(serverLevel, hit, 0, 1.0f);
        }
    }

    /**
     * Reflects velocity with r = v - 2(v·n)n and then applies the compat multiplier. With v =
     * (0,0,-1) and n = (0,0,1), dot is -1 and r = (0,0,1). The entity is moved outside before the
     * new velocity is set.
     */
    private static void deflectEntity(Entity entity, ShieldZone.ShieldHit hit) {
        Vec3 motion = entity.getDeltaMovement();
        Vec3 normal = hit.outwardNormal();
        double dot = motion.dot(normal);

        Vec3 reflected = motion.subtract(normal.scale(2.0 * dot))
                .scale(CreateBigCannonsCompat.deflectionVelocityMultiplier(entity));

        moveOutside(entity, hit);
        entity.setDeltaMovement(reflected);
        entity.hurtMarked = true;
        CreateBigCannonsCompat.afterDeflect(entity, reflected);
    }

    /**
     * Always reflects the entity. Durability damage follows only on a server level and when this
     * entity's per-shield cooldown has run out. The cooldown is read before reflecting because the
     * check arms it for 6 ticks.
     */
    private static void deflectAndDamageShield(Entity entity, ActiveShield shield, ShieldZone.ShieldHit hit, Level level) {
        ServerLevel serverLevel = null;
        boolean coolingDown = false;
        if (level instanceof ServerLevel resolvedServerLevel) {
            serverLevel = resolvedServerLevel;
            coolingDown = isEntityShieldHitCoolingDown(resolvedServerLevel, entity, shield);
        }

        deflectEntity(entity, hit);

        if (serverLevel == null || coolingDown) {
            return;
        }

        // The applied damage and remaining ratio returned by the durability service drive the
        // impact effect, so the particles follow the shield's state after the hit.
        int damage = ShieldDurability.projectileDamage(entity, hit.hitPosition(), shield, level);
        ShieldDurabilityService.DamageResult result = ShieldDurabilityService.applyDamage(serverLevel, shield, damage);
        ShieldEffects.spawnImpact(serverLevel, hit, result.damage(), result.remainingRatio());
    }

    /**
     * Repositions the entity without changing its velocity; callers that reflect set the velocity
     * afterwards.
     */
    private static void moveOutside(Entity entity, ShieldZone.ShieldHit hit) {
        Vec3 safePosition = findSafeOutsidePosition(entity, hit, ENTITY_BLOCK_OFFSET);
        entity.setPos(safePosition.x, safePosition.y, safePosition.z);
        entity.hurtMarked = true;
    }

    /**
     * The first pass tries 40 candidates, 8 distances by 5 heights, starting from the hit point.
     * The second pass repeats them from the entity's current position. If nothing fits, the
     * entity's current position is returned, so the entity is not moved. With base 0.62 the first
     * candidate is the hit point plus 0.62 times the normal.
     */
    private static Vec3 findSafeOutsidePosition(Entity entity, ShieldZone.ShieldHit hit, double baseOffset) {
        Vec3 normal = hit.outwardNormal();
        for (double extraOffset : SAFE_POSITION_EXTRA_OFFSETS) {
            for (double verticalOffset : SAFE_POSITION_VERTICAL_OFFSETS) {
                Vec3 candidate = hit.hitPosition()
                        .add(normal.scale(baseOffset + extraOffset))
                        .add(0.0d, verticalOffset, 0.0d);

                if (canFitAt(entity, candidate)) {
                    return candidate;
                }
            }
        }

        Vec3 currentPosition = entity.position();
        for (double extraOffset : SAFE_POSITION_EXTRA_OFFSETS) {
            for (double verticalOffset : SAFE_POSITION_VERTICAL_OFFSETS) {
                Vec3 candidate = currentPosition
                        .add(normal.scale(baseOffset + extraOffset))
                        .add(0.0d, verticalOffset, 0.0d);

                if (canFitAt(entity, candidate)) {
                    return candidate;
                }
            }
        }

        return currentPosition;
    }

    /**
     * Moves the entity's current box by the offset to the candidate and asks the level whether
     * that box is free of collisions.
     */
    private static boolean canFitAt(Entity entity, Vec3 position) {
        Vec3 delta = position.subtract(entity.position());
        AABB movedBounds = entity.getBoundingBox().move(delta);
        return entity.level().noCollision(entity, movedBounds);
    }

    /**
     * Dropping the moving-shield intruder entry first stops a continuing push from acting on a
     * player the shield now treats as a glider passing through.
     */
    private static void markElytraIntruder(Player player, ActiveShield shield) {
        clearMovingShieldIntruder(player, shield);
        ELYTRA_INTRUDERS.computeIfAbsent(player.getUUID(), uuid -> new HashSet<>()).add(shield.sourcePos());
    }

    private static boolean isElytraIntruder(Player player, ActiveShield shield) {
        Set<BlockPos> shields = ELYTRA_INTRUDERS.get(player.getUUID());
        return shields != null && shields.contains(shield.sourcePos());
    }

    private static void clearElytraIntruder(Player player, ActiveShield shield) {
        Set<BlockPos> shields = ELYTRA_INTRUDERS.get(player.getUUID());
        if (shields == null) {
            return;
        }

        shields.remove(shield.sourcePos());
        if (shields.isEmpty()) {
            ELYTRA_INTRUDERS.remove(player.getUUID());
        }
    }

    /**
     * Runs every player post-tick. It drops each marked shield the player is no longer inside,
     * including shields no longer found near the player.
     */
    private static void cleanupElytraIntruderState(Player player) {
        Set<BlockPos> shields = ELYTRA_INTRUDERS.get(player.getUUID());
        if (shields == null || shields.isEmpty()) {
            return;
        }

        Iterator<BlockPos> iterator = shields.iterator();
        while (iterator.hasNext()) {
            BlockPos sourcePos = iterator.next();
            if (!isPlayerStillInsideTrackedShield(player, sourcePos)) {
                iterator.remove();
            }
        }

        if (shields.isEmpty()) {
            ELYTRA_INTRUDERS.remove(player.getUUID());
        }
    }

    /**
     * Matches nearby shields by source position. A shield that is not found counts as not inside.
     */
    private static boolean isPlayerStillInsideTrackedShield(Player player, BlockPos sourcePos) {
        Level level = player.level();
        Vec3 position = player.position();

        for (ActiveShield shield : ShieldLocator.findNearby(level, position)) {
            if (!shield.sourcePos().equals(sourcePos)) {
                continue;
            }

            return shield.contains(position);
        }

        return false;
    }

    /**
     * Smallest box that holds both inputs.
     */
    private static AABB combineBounds(AABB first, AABB second) {
        return new AABB(
                Math.min(first.minX, second.minX),
                Math.min(first.minY, second.minY),
                Math.min(first.minZ, second.minZ),
                Math.max(first.maxX, second.maxX),
                Math.max(first.maxY, second.maxY),
                Math.max(first.maxZ, second.maxZ)
        );
    }

    /**
     * Drops moving-shield states not seen for more than 40 ticks and every expiry entry already
     * before now. It also prunes the player hit cooldowns, which happens only when a moving shield
     * is enforced.
     */
    private static void cleanupMovingShieldStates(long gameTime) {
        Iterator<Map.Entry<BlockPos, MovingShieldState>> iterator = MOVING_SHIELD_STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            if (gameTime - iterator.next().getValue().lastSeenGameTime() > 40L) {
                iterator.remove();
            }
        }

        Iterator<Map.Entry<UUID, Map<BlockPos, Long>>> intruderIterator = MOVING_SHIELD_INTRUDERS.entrySet().iterator();
        while (intruderIterator.hasNext()) {
            Map<BlockPos, Long> shields = intruderIterator.next().getValue();
            shields.entrySet().removeIf(entry -> entry.getValue() < gameTime);
            if (shields.isEmpty()) {
                intruderIterator.remove();
            }
        }

        Iterator<Map.Entry<UUID, Map<BlockPos, Long>>> hitIterator = ENTITY_SHIELD_HIT_COOLDOWNS.entrySet().iterator();
        while (hitIterator.hasNext()) {
            Map<BlockPos, Long> shields = hitIterator.next().getValue();
            shields.entrySet().removeIf(entry -> entry.getValue() < gameTime);
            if (shields.isEmpty()) {
                hitIterator.remove();
            }
        }

        Iterator<Map.Entry<UUID, Map<BlockPos, Long>>> permitIterator = PROJECTILE_EXIT_PERMITS.entrySet().iterator();
        while (permitIterator.hasNext()) {
            Map<BlockPos, Long> shields = permitIterator.next().getValue();
            shields.entrySet().removeIf(entry -> entry.getValue() < gameTime);
            if (shields.isEmpty()) {
                permitIterator.remove();
            }
        }

        PLAYER_SHIELD_HIT_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() < gameTime);
    }

    /**
     * Each call moves the expiry to now + 14, so an entity that keeps touching the shield stays
     * tracked.
     */
    private static void rememberMovingShieldIntruder(Entity entity, ActiveShield shield, long gameTime) {
        MOVING_SHIELD_INTRUDERS
                .computeIfAbsent(entity.getUUID(), ignored -> new HashMap<>())
                .put(shield.sourcePos(), gameTime + MOVING_SHIELD_INTRUDER_TICKS);
    }

    /**
     * An entry is still live on its expiry tick. Expired entries are removed as they are read.
     */
    private static boolean isMovingShieldIntruder(Entity entity, ActiveShield shield, long gameTime) {
        Map<BlockPos, Long> shields = MOVING_SHIELD_INTRUDERS.get(entity.getUUID());
        if (shields == null) {
            return false;
        }

        Long expiresAt = shields.get(shield.sourcePos());
        if (expiresAt == null) {
            return false;
        }

        if (expiresAt < gameTime) {
            shields.remove(shield.sourcePos());
            if (shields.isEmpty()) {
                MOVING_SHIELD_INTRUDERS.remove(entity.getUUID());
            }
            return false;
        }

        return true;
    }

    /**
     * Scans every entity's entries for this source without pruning; expired entries are ignored
     * and left for cleanup.
     */
    private static boolean hasMovingShieldIntruders(BlockPos sourcePos, long gameTime) {
        for (Map<BlockPos, Long> shields : MOVING_SHIELD_INTRUDERS.values()) {
            Long expiresAt = shields.get(sourcePos);
            if (expiresAt != null && expiresAt >= gameTime) {
                return true;
            }
        }
        return false;
    }

    private static void clearMovingShieldIntruder(Entity entity, ActiveShield shield) {
        Map<BlockPos, Long> shields = MOVING_SHIELD_INTRUDERS.get(entity.getUUID());
        if (shields == null) {
            return;
        }

        shields.remove(shield.sourcePos());
        if (shields.isEmpty()) {
            MOVING_SHIELD_INTRUDERS.remove(entity.getUUID());
        }
    }

    /**
     * Per entity and per shield, so a projectile hitting two shields is limited separately for
     * each. Passing the check arms it for 6 ticks.
     */
    private static boolean isEntityShieldHitCoolingDown(ServerLevel level, Entity entity, ActiveShield shield) {
        UUID entityId = entity.getUUID();
        long gameTime = level.getGameTime();
        Map<BlockPos, Long> shields = ENTITY_SHIELD_HIT_COOLDOWNS.computeIfAbsent(entityId, ignored -> new HashMap<>());
        Long nextAllowed = shields.get(shield.sourcePos());
        if (nextAllowed != null && gameTime < nextAllowed) {
            return true;
        }

        shields.put(shield.sourcePos(), gameTime + ENTITY_SHIELD_HIT_COOLDOWN_TICKS);
        return false;
    }

    private static void rememberProjectileExitPermit(Entity entity, ActiveShield shield, long gameTime) {
        PROJECTILE_EXIT_PERMITS
                .computeIfAbsent(entity.getUUID(), ignored -> new HashMap<>())
                .put(shield.sourcePos(), gameTime + PROJECTILE_EXIT_PERMIT_TICKS);
    }

    /**
     * A permit is valid through its expiry tick. Expired permits are removed as they are read.
     */
    private static boolean isProjectileExitPermitted(Entity entity, ActiveShield shield, long gameTime) {
        Map<BlockPos, Long> shields = PROJECTILE_EXIT_PERMITS.get(entity.getUUID());
        if (shields == null) {
            return false;
        }

        Long expiresAt = shields.get(shield.sourcePos());
        if (expiresAt == null) {
            return false;
        }

        if (expiresAt < gameTime) {
            shields.remove(shield.sourcePos());
            if (shields.isEmpty()) {
                PROJECTILE_EXIT_PERMITS.remove(entity.getUUID());
            }
            return false;
        }

        return true;
    }

    private static void clearProjectileExitPermit(Entity entity, ActiveShield shield) {
        Map<BlockPos, Long> shields = PROJECTILE_EXIT_PERMITS.get(entity.getUUID());
        if (shields == null) {
            return;
        }

        shields.remove(shield.sourcePos());
        if (shields.isEmpty()) {
            PROJECTILE_EXIT_PERMITS.remove(entity.getUUID());
        }
    }

    /**
     * untilGameTime is inclusive, because callers drop the state only once game time is greater
     * than it. sourcePos lets the pinch check tell a push from another shield apart from the same
     * shield.
     */
    private record PlayerShockState(Vec3 velocity, long untilGameTime, BlockPos sourcePos) {
    }

    /**
     * Snapshot of a moving shield from its last enforcement. When shape is null, bounds and
     * containment come from the ShieldZone helpers using center and size.
     */
    private record MovingShieldState(Vec3 center, int size, ShieldShape shape, long lastSeenGameTime) {
        AABB bounds() {
            return shape == null ? ShieldZone.getBounds(center, size) : shape.bounds();
        }

        boolean contains(Vec3 position) {
            return shape == null
                    ? ShieldZone.isInside(position, center, size)
                    : shape.contains(position);
        }
    }
}
