/*
 * Runs one directional shield wall: it keeps an energy pool, finds a projector through
 * ShieldEnergyNetwork, builds a wall shape in front of it, and reports the result to
 * ShieldRegistry every server tick. Each tick checks redstone suppression first, then radar jams
 * from ShieldJamRegistry, then pulls regen energy from batteries and generators, and only then
 * updates the block's ACTIVE state, syncs the registry and breaks touching leaves. Incoming damage
 * drains the pool and starts a recharge cooldown when it empties. Jams suspend the shield and can
 * halve energy or block regen. Two upgrade slots, bought with experience levels, change capacity,
 * wall size, regen, damage and jam length. Every state change goes to NBT and to clients through
 * the same save and load methods.
 */
package com.altefen.modum.block.entity;

import com.altefen.modum.block.DirectionalShieldControllerBlock;
import com.altefen.modum.block.ShieldModuleBlock;
import com.altefen.modum.compat.sable.SableDirectionalShieldControllerBlockEntity;
import com.altefen.modum.shield.DirectionalShieldShape;
import com.altefen.modum.shield.ShieldDurabilityService;
import com.altefen.modum.shield.ShieldEffects;
import com.altefen.modum.shield.ShieldEnergyNetwork;
import com.altefen.modum.shield.ShieldJamRegistry;
import com.altefen.modum.shield.ShieldRegistry;
import com.altefen.modum.shield.ShieldShape;
import com.altefen.modum.upgrade.ShieldUpgrade;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class DirectionalShieldControllerBlockEntity extends BlockEntity {
    /**
     * Index 0 of EFFECT_COLORS; sanitizeEffectColorIndex falls back to index 0, so any
     * out-of-range stored index shows this color.
     */
    public static final int DEFAULT_EFFECT_COLOR = 0x55fff2;
    /**
     * EFFECT_COLORS and EFFECT_COLOR_KEYS are parallel arrays indexed by effectColorIndex, nine
     * entries each; a new color needs a key at the same index or getEffectColorTranslationKey
     * reads past the end.
     */
    private static final int[] EFFECT_COLORS = {
            DEFAULT_EFFECT_COLOR, 0x2f80ff, 0x69ff8a, 0xffe66d, 0xff9b4a,
            0xff72d2, 0xb37cff, 0xff5555, 0xffffff
    };
    private static final String[] EFFECT_COLOR_KEYS = {
            "cyan", "blue", "green", "yellow", "orange", "pink", "purple", "red", "white"
    };
    /**
     * Base capacity; getMaxEnergy adds 400 with ENERGY_CAPACITOR, so the cap is 500 or 900.
     */
    public static final int MAX_ENERGY = 500;
    /**
     * After a hit, regen stays blocked until lastDamageTick + 200 (10 seconds at the 20 ticks per
     * second used for all second conversions here).
     */
    public static final int REGEN_IDLE_TICKS = 200;
    /**
     * At 5 energy per 20-tick interval, filling 0 to 500 takes 100 intervals, or 2000 ticks,
     * without upgrades.
     */
    public static final int REGEN_AMOUNT = 5;
    public static final int REGEN_INTERVAL_TICKS = 20;
    /**
     * Added on top of the adjusted jam end tick when a scrambler jam hits, so regen stays blocked
     * 300 ticks after the jam itself ends.
     */
    public static final int ENERGY_SCRAMBLER_REGEN_BLOCK_TICKS = 300;
    /**
     * FIELD_EXPANDER adds 6 to width and height, giving a 13 by 13 wall.
     */
    public static final int WALL_WIDTH = 7;
    public static final int WALL_HEIGHT = 7;
    public static final int WALL_DEPTH = 0;
    public static final int WALL_OFFSET = 3;
    public static final int UPGRADE_SLOTS = 2;
    public static final int UPGRADE_ROLL_LEVEL_COST = 5;
    public static final int UPGRADE_INSTALL_LEVEL_COST = 1;
    /**
     * 2400 ticks is 120 seconds, which removeUpgrade reports while the slot stays locked.
     */
    public static final int UPGRADE_LOCK_TICKS = 2400;
    /**
     * Halved to 1200 by REGENERATION_CORE in getRechargeTicks.
     */
    public static final int RECHARGE_TICKS = 2400;
    private static final long EMERGENCY_RESERVE_COOLDOWN_TICKS = 2400L;
    /**
     * Passed as the damage value to ShieldEffects.spawnImpact when a leaf is broken.
     */
    private static final int LEAF_CONTACT_DAMAGE = 0;
    /**
     * Leaves are scanned only every fifth game tick, and at most 24 break per scan.
     */
    private static final int MAX_LEAF_BREAKS_PER_TICK = 24;
    private static final int LEAF_SCAN_INTERVAL_TICKS = 5;
    /**
     * Largest distance from a leaf block's center to the shape boundary that still counts as
     * touching the shell.
     */
    private static final double LEAF_CONTACT_SHELL = 0.85D;

    /**
     * Kept within 0 to getMaxEnergy(): every writer either clamps to the cap or floors at 0 or 1.
     */
    private int energy;
    /**
     * -1 means no cooldown; tickServer also clears it when no projector remains.
     */
    private long rechargeEndTick = -1L;
    /**
     * The Long.MIN_VALUE sentinel makes isRegenIntervalReady pass on the first regen after
     * placement.
     */
    private long lastRegenTick = Long.MIN_VALUE;
    /**
     * Values of 0 or below are read as never damaged by canAcceptGeneratedEnergy and
     * getRegenIdleSecondsRemaining.
     */
    private long lastDamageTick = -1L;
    private int lastDamage;
    private UUID ownerUuid;
    private String ownerName = "";
    private Direction lastProjectorDirection = Direction.NORTH;
    private boolean allowPlayerEntry;
    private boolean allowMobEntry;
    private boolean allowLeafBreaking;
    private boolean redstoneSuppressed;
    private int effectColorIndex;
    private long radarJamEndTick = -1L;
    /**
     * Remembers the end tick of the jam that last halved energy; tickRadarJam reapplies the same
     * jam every tick, and this makes one jam halve energy only once.
     */
    private long lastEnergyDisruptorJamEndTick = -1L;
    /**
     * Scrambler jams push this forward; until it passes, neither tickRegen nor addGeneratedEnergy
     * adds energy.
     */
    private long activeRegenBlockedUntilTick = -1L;
    /**
     * Indexed by slot; upgradeLockEndTicks shares the index and holds 0 for an empty slot.
     */
    private final ShieldUpgrade[] upgrades = new ShieldUpgrade[UPGRADE_SLOTS];
    private final long[] upgradeLockEndTicks = new long[UPGRADE_SLOTS];
    /**
     * Offer set by rollUpgrade and taken by installRolledUpgrade; a new roll replaces an
     * uninstalled one.
     */
    private ShieldUpgrade rolledUpgrade;
    /**
     * While game time is below this, canUseEmergencyReserve is false even with the upgrade
     * installed.
     */
    private long emergencyReserveCooldownEndTick = -1L;

    public DirectionalShieldControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DIRECTIONAL_SHIELD_CONTROLLER.get(), pos, state);
    }

    /**
     * Chooses the compat subclass when that mod is loaded, so registration should go through this
     * factory rather than the constructor.
     */
    public static DirectionalShieldControllerBlockEntity create(BlockPos pos, BlockState state) {
        if (ModList.get().isLoaded("sable")) {
            return SableDirectionalShieldControllerBlockEntity.create(pos, state);
        }
        return new DirectionalShieldControllerBlockEntity(pos, state);
    }

    /**
     * Static adapter for a block entity ticker; all work is in tickServer.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DirectionalShieldControllerBlockEntity controller) {
        controller.tickServer(level);
    }

    /**
     * Only the first claim sets an owner; non-player placers, or a controller that already has an
     * owner, leave it unchanged.
     */
    public void onPlaced(@Nullable LivingEntity placer) {
        if (placer instanceof Player player && ownerUuid == null) {
            ownerUuid = player.getUUID();
            ownerName = player.getGameProfile().getName();
            syncToClients();
        }
    }

    public void claimIfMissing(Player player) {
        if (ownerUuid == null) {
            ownerUuid = player.getUUID();
            ownerName = player.getGameProfile().getName();
            syncToClients();
        }
    }

    /**
     * Unowned controllers can be managed by anyone, and players with instabuild bypass ownership.
     */
    public boolean canManage(Player player) {
        return ownerUuid == null || player.getAbilities().instabuild || ownerUuid.equals(player.getUUID());
    }

    public boolean isOwner(Player player) {
        return ownerUuid != null && ownerUuid.equals(player.getUUID());
    }

    /**
     * Returns false for any player; the entry flags are not read here.
     */
    public boolean canEntityPass(Player player) {
        return false;
    }

    /**
     * Shows "-" when no name is stored, as for unowned controllers.
     */
    public String getOwnerName() {
        return ownerName == null || ownerName.isBlank() ? "-" : ownerName;
    }

    public int getEnergy() {
        return energy;
    }

    public int getMaxEnergy() {
        return MAX_ENERGY + (hasUpgrade(ShieldUpgrade.ENERGY_CAPACITOR) ? 400 : 0);
    }

    public int getLastDamage() {
        return lastDamage;
    }

    /**
     * Example: 2400 halved is 1200; the floor at REGEN_INTERVAL_TICKS only matters if the
     * constants become smaller than 20.
     */
    public int getRechargeTicks() {
        int rechargeTicks = RECHARGE_TICKS;
        if (hasUpgrade(ShieldUpgrade.REGENERATION_CORE)) {
            rechargeTicks /= 2;
        }
        return Math.max(REGEN_INTERVAL_TICKS, rechargeTicks);
    }

    public long getRechargeEndTick() {
        return rechargeEndTick;
    }

    /**
     * Each of these three getters runs a fresh ShieldEnergyNetwork.scanSources, so they cost a
     * network scan per call.
     */
    public int getBatteryStoredEnergy() {
        return scanEnergySources().batteryEnergy();
    }

    public int getGeneratorStoredEnergy() {
        return scanEnergySources().generatorEnergy();
    }

    public boolean hasProducingGenerator() {
        for (ShieldGeneratorBlockEntity generator : scanEnergySources().generators()) {
            if (generator.isProducing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports zero while the shield is up or jammed. Example: rechargeEndTick 1200, game time
     * 1000, partialTick 0.5 gives 199.5 / 20 = 9.975 seconds.
     */
    public float getRechargeSecondsRemaining(float partialTick) {
        if (level == null || rechargeEndTick < 0L || isShieldActive() || isRadarJammed()) {
            return 0.0F;
        }
        float remainingTicks = rechargeEndTick - (level.getGameTime() + partialTick);
        return Math.max(0.0F, remainingTicks / 20.0F);
    }

    /**
     * Takes the latest of three blocking ticks: scrambler block, recharge end while empty, and
     * last hit plus 200. Example: hit at tick 1000, now 1100, gives 100 ticks, or 5 seconds.
     */
    public float getRegenIdleSecondsRemaining(float partialTick) {
        if (level == null || energy >= getMaxEnergy()) {
            return 0.0F;
        }
        // The cast truncates partialTick, so fractions below 1 add nothing here.
        long now = level.getGameTime() + (long) partialTick;
        long regenAllowedTick = activeRegenBlockedUntilTick;
        if (energy <= 0 && rechargeEndTick > 0L) {
            regenAllowedTick = Math.max(regenAllowedTick, rechargeEndTick);
        }
        if (lastDamageTick > 0L) {
            regenAllowedTick = Math.max(regenAllowedTick, lastDamageTick + REGEN_IDLE_TICKS);
        }
        long remainingTicks = Math.max(0L, regenAllowedTick - now);
        return Math.max(0.0F, remainingTicks / 20.0F);
    }

    public Direction getLastProjectorDirection() {
        return lastProjectorDirection;
    }

    /**
     * Runs a full ShieldEnergyNetwork.scan on every call, and isShieldActive calls it too, so one
     * tick scans the network several times.
     */
    public int getProjectorCount() {
        return scanEnergyNetwork().directionalProjectorPositions().size();
    }

    public boolean isShieldActive() {
        // All four must hold; a zero energy pool, a missing projector, a redstone signal or a live
        // jam each drops the shield.
        return energy > 0 && getProjectorCount() > 0 && !redstoneSuppressed && !isRadarJammed();
    }

    /**
     * Same gates as tickRegen plus redstone and jam checks; tickRegen skips those because
     * tickServer has already returned for them.
     */
    public boolean canReceiveGeneratedEnergyNow() {
        return level != null
                && getProjectorCount() > 0
                && !redstoneSuppressed
                && !isRadarJammed()
                && canAcceptGeneratedEnergy()
                && energy < getMaxEnergy();
    }

    public boolean shouldReceiveEnergyBeforeStorage() {
        return canReceiveGeneratedEnergyNow();
    }

    public int getShieldEnergySpace() {
        return Math.max(0, getMaxEnergy() - energy);
    }

    public int getWallWidth() {
        return WALL_WIDTH + (hasUpgrade(ShieldUpgrade.FIELD_EXPANDER) ? 6 : 0);
    }

    public int getWallHeight() {
        return WALL_HEIGHT + (hasUpgrade(ShieldUpgrade.FIELD_EXPANDER) ? 6 : 0);
    }

    public int getWallDepth() {
        return WALL_DEPTH;
    }

    public boolean allowsPlayerEntry() {
        return allowPlayerEntry;
    }

    public boolean allowsMobEntry() {
        return allowMobEntry;
    }

    public boolean allowsLeafBreaking() {
        return allowLeafBreaking;
    }

    public boolean isRedstoneSuppressed() {
        return redstoneSuppressed;
    }

    public void setAllowPlayerEntry(boolean allowPlayerEntry) {
        if (this.allowPlayerEntry != allowPlayerEntry) {
            this.allowPlayerEntry = allowPlayerEntry;
            syncToClients();
        }
    }

    public void setAllowMobEntry(boolean allowMobEntry) {
        if (this.allowMobEntry != allowMobEntry) {
            this.allowMobEntry = allowMobEntry;
            syncToClients();
        }
    }

    public void setAllowLeafBreaking(boolean allowLeafBreaking) {
        if (this.allowLeafBreaking != allowLeafBreaking) {
            this.allowLeafBreaking = allowLeafBreaking;
            syncToClients();
        }
    }

    public int getEffectColorRgb() {
        return EFFECT_COLORS[getEffectColorIndex()];
    }

    public String getEffectColorTranslationKey() {
        return "screen.shieldgrid.effect_color." + EFFECT_COLOR_KEYS[getEffectColorIndex()];
    }

    public int getEffectColorIndex() {
        return sanitizeEffectColorIndex(effectColorIndex);
    }

    /**
     * Server only; wraps from the last index back to 0, for example 8 to 0.
     */
    public void cycleEffectColor() {
        if (level == null || level.isClientSide()) {
            return;
        }
        effectColorIndex = (getEffectColorIndex() + 1) % EFFECT_COLORS.length;
        syncToClients();
    }

    public boolean isRadarJammed() {
        // Strictly greater, so the jam ends on its end tick itself.
        return level != null && radarJamEndTick > level.getGameTime();
    }

    public float getRadarJamSecondsRemaining(float partialTick) {
        if (level == null || radarJamEndTick <= 0L) {
            return 0.0F;
        }
        return Math.max(0.0F, (radarJamEndTick - (level.getGameTime() + partialTick)) / 20.0F);
    }

    @Nullable
    public ShieldShape getPreviewShape() {
        return createShieldShape();
    }

    @Nullable
    public ProjectorInfo getProjectorInfo() {
        return findProjector();
    }

    /**
     * Runs a new projector search each call, so the answer follows the current network.
     */
    public boolean usesProjector(BlockPos projectorPos) {
        ProjectorInfo projector = findProjector();
        return projector != null && projector.pos().equals(projectorPos);
    }

    public int getUpgradeSlotCount() {
        return UPGRADE_SLOTS;
    }

    @Nullable
    public ShieldUpgrade getUpgradeInSlot(int slot) {
        // Out-of-range slots return null instead of throwing.
        if (slot < 0 || slot >= UPGRADE_SLOTS) {
            return null;
        }
        return upgrades[slot];
    }

    @Nullable
    public ShieldUpgrade getRolledUpgrade() {
        return rolledUpgrade;
    }

    /**
     * Compares by reference, and false means the upgrade is in neither slot.
     */
    public boolean hasUpgrade(ShieldUpgrade upgrade) {
        for (ShieldUpgrade installed : upgrades) {
            if (installed == upgrade) {
                return true;
            }
        }
        return false;
    }

    public float getUpgradeLockSecondsRemaining(int slot, float partialTick) {
        if (level == null || slot < 0 || slot >= UPGRADE_SLOTS) {
            return 0.0F;
        }
        // Empty slots hold a lock end of 0, so they report 0 seconds.
        return Math.max(0.0F, (upgradeLockEndTicks[slot] - (level.getGameTime() + partialTick)) / 20.0F);
    }

    /**
     * Energy pushed by generators; it shares lastRegenTick with tickRegen, so both together add at
     * most one amount per regen interval. Returns the amount taken, or 0 when any gate fails.
     */
    public int addGeneratedEnergy(int amount) {
        if (level == null || level.isClientSide() || amount <= 0 || !canReceiveGeneratedEnergyNow() || !isRegenIntervalReady(level)) {
            return 0;
        }
        // Capped by both the regen amount and the free space. Example: offered 50, regen 5, space
        // 3, accepted 3.
        int accepted = Math.min(Math.min(amount, getRegenAmount()), getShieldEnergySpace());
        if (accepted <= 0) {
            return 0;
        }
        energy += accepted;
        // Any positive charge cancels a running recharge cooldown.
        if (energy > 0) {
            rechargeEndTick = -1L;
        }
        lastRegenTick = level.getGameTime();
        updateActiveState();
        syncToClients();
        return accepted;
    }

    /**
     * Returns EMPTY when the shield is down, so damage never lands on an inactive or jammed
     * shield.
     */
    public ShieldDurabilityService.DamageResult applyDamage(int damage) {
        if (level == null || level.isClientSide() || damage <= 0 || !isShieldActive()) {
            return ShieldDurabilityService.DamageResult.EMPTY;
        }
        int effectiveDamage = effectiveDamage(damage);
        int beforeEnergy = energy;
        int applied;
        // The emergency reserve catches a hit that would empty the pool. Example: energy 40,
        // damage 50, applied 39, energy left at 1, reserve cooling down for 2400 ticks.
        if (effectiveDamage >= energy && canUseEmergencyReserve()) {
            applied = Math.max(0, energy - 1);
            energy = 1;
            emergencyReserveCooldownEndTick = level.getGameTime() + EMERGENCY_RESERVE_COOLDOWN_TICKS;
        } else {
            applied = Math.min(effectiveDamage, energy);
            energy = Math.max(0, energy - applied);
        }
        lastDamage = effectiveDamage;
        // Setting both ticks starts the 200-tick idle window and restarts the regen interval from
        // this hit.
        lastDamageTick = level.getGameTime();
        lastRegenTick = level.getGameTime();
        // Only the change from charged to empty starts the recharge cooldown and pulls the shield
        // from the registry.
        if (beforeEnergy > 0 && energy <= 0) {
            startRechargeCooldown();
            ShieldRegistry.markInactive(level, worldPosition);
        }
        updateActiveState();
        syncToClients();
        // The result carries the energy actually removed, the remaining fraction and whether the
        // shield broke.
        return new ShieldDurabilityService.DamageResult(applied, (float) energy / getMaxEnergy(), energy <= 0);
    }

    /**
     * Server only. A shield breaker jam lasts 400 ticks longer when energy is below 25%, and
     * SIGNAL_GUARD cuts 200. Example: end 1000 with both gives 1200.
     */
    public void applyRadarJam(long endTick, boolean energyDisruptor, boolean energyScrambler, boolean shieldBreaker) {
        if (level == null || level.isClientSide()) {
            return;
        }
        boolean shieldBreakerApplies = shieldBreaker && getEnergyRatio() < 0.25F;
        long adjustedEndTick = adjustedRadarJamEndTick(endTick, shieldBreakerApplies);
        // A jam shortened into the past by SIGNAL_GUARD is ignored entirely, including its
        // disruptor and scrambler effects.
        if (adjustedEndTick <= level.getGameTime()) {
            return;
        }
        if (energyDisruptor && lastEnergyDisruptorJamEndTick != endTick && energy > 0) {
            // Halving is floored at 1, so a disruptor never empties the pool; at energy 1 it stays
            // 1.
            energy = Math.max(1, energy / 2);
            lastEnergyDisruptorJamEndTick = endTick;
        }
        // Overlapping jams can only extend the current jam, never shorten it.
        if (adjustedEndTick > radarJamEndTick) {
            radarJamEndTick = adjustedEndTick;
        }
        if (energyScrambler) {
            activeRegenBlockedUntilTick = Math.max(
                    activeRegenBlockedUntilTick,
                    adjustedEndTick + ENERGY_SCRAMBLER_REGEN_BLOCK_TICKS
            );
        }
        updateActiveState();
        // Called even while already jammed, so the registry drops the shield at once without
        // waiting for the next syncRegistry.
        ShieldRegistry.markInactive(level, worldPosition);
        syncToClients();
    }

    private void tickServer(Level level) {
        // The shape is built before any early return so the registry gets a center even while
        // suppressed; building it also refreshes lastProjectorDirection.
        ShieldShape shape = createShieldShape();
        Vec3 center = shape == null ? Vec3.atCenterOf(worldPosition) : shape.bounds().getCenter();
        if (getProjectorCount() <= 0 && rechargeEndTick >= 0L) {
            rechargeEndTick = -1L;
            syncToClients();
        }
        updateRedstoneSuppression(level);
        // Redstone wins over everything, skipping jam polling, regen and leaf breaking.
        if (redstoneSuppressed) {
            updateActiveState();
            syncRegistry(level, center, shape, false);
            return;
        }
        // A live jam skips regen and leaf breaking for this tick.
        if (tickRadarJam(level, center)) {
            updateActiveState();
            syncRegistry(level, center, shape, false);
            return;
        }
        tickRegen(level);
        updateActiveState();
        // Requires a shape as well, since a projector may disappear between checks.
        boolean active = isShieldActive() && shape != null;
        syncRegistry(level, center, shape, active);
        if (active) {
            breakLeavesTouchingShield(level, shape);
        }
    }

    private void startRechargeCooldown() {
        if (level == null) {
            return;
        }
        // Also resets lastRegenTick, so the regen interval counts from the moment the shield
        // broke.
        rechargeEndTick = level.getGameTime() + getRechargeTicks();
        lastRegenTick = level.getGameTime();
    }

    /**
     * Protected, so subclasses can override or reuse it. isShieldActive is checked again inside
     * the loop because it rescans the network and the shield may drop while blocks break.
     */
    protected void breakLeavesTouchingShield(Level level, ShieldShape shape) {
        if (!(level instanceof ServerLevel serverLevel) || shape == null || !allowsLeafBreaking() || !isShieldActive()) {
            return;
        }
        if (energy <= 0) {
            return;
        }
        if (level.getGameTime() % LEAF_SCAN_INTERVAL_TICKS != 0L) {
            return;
        }

        AABB bounds = shape.bounds();
        // The 0.01 padding pulls in blocks whose faces only touch the bounds. Example: minX 5.0
        // floors to 4, so the block at x 4 is scanned.
        int minX = Mth.floor(bounds.minX - 0.01D);
        int minY = Mth.floor(bounds.minY - 0.01D);
        int minZ = Mth.floor(bounds.minZ - 0.01D);
        int maxX = Mth.floor(bounds.maxX + 0.01D);
        int maxY = Mth.floor(bounds.maxY + 0.01D);
        int maxZ = Mth.floor(bounds.maxZ + 0.01D);
        int broken = 0;
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (broken >= MAX_LEAF_BREAKS_PER_TICK || !isShieldActive()) {
                break;
            }

            BlockState leafState = level.getBlockState(pos);
            // Both tests must pass: tagged as leaves, and close enough to the shell itself, not
            // just inside the bounding box.
            if (!leafState.is(BlockTags.LEAVES) || !isLeafTouchingShieldShell(shape, bounds, pos)) {
                continue;
            }

            // betweenClosed reuses one mutable position, so it is copied before being handed to
            // destroyBlock, which also plays the break particles and sound.
            BlockPos immutablePos = pos.immutable();
            // Failed destroys are skipped and do not count toward the per-scan limit.
            if (!level.destroyBlock(immutablePos, false)) {
                continue;
            }
            // The impact effect appears where the shape meets the leaf, scaled by the current
            // energy fraction clamped to 0..1.
            ShieldEffects.spawnImpact(
                    serverLevel,
                    shape.nearestExitHit(Vec3.atCenterOf(immutablePos)),
                    LEAF_CONTACT_DAMAGE,
                    Math.max(0.0F, Math.min(1.0F, (float) energy / getMaxEnergy()))
            );
            broken++;
        }
    }

    private static boolean isLeafTouchingShieldShell(ShieldShape shape, AABB bounds, BlockPos pos) {
        AABB blockBounds = new AABB(pos);
        if (!bounds.intersects(blockBounds)) {
            return false;
        }
        // A block center lies 0.5 from its faces, so 0.85 also accepts leaves whose center is a
        // little past the face nearest the shell.
        return shape.distanceToBoundary(Vec3.atCenterOf(pos)) <= LEAF_CONTACT_SHELL;
    }

    private void tickRegen(Level level) {
        // Redstone and jam are not checked here because tickServer returns before calling this in
        // those cases.
        if (energy >= getMaxEnergy() || getProjectorCount() <= 0 || !canAcceptGeneratedEnergy() || !isRegenIntervalReady(level)) {
            return;
        }

        // Example: regen 5 with 3 free asks the network for 3.
        int requestedEnergy = Math.min(getRegenAmount(), getShieldEnergySpace());
        int extracted = extractModuleEnergy(requestedEnergy);
        if (extracted <= 0) {
            return;
        }

        energy = Math.min(getMaxEnergy(), energy + extracted);
        lastRegenTick = level.getGameTime();
        updateActiveState();
        syncToClients();
    }

    /**
     * Drains batteries first, then generators, each in the order the scan lists them, until the
     * request is met.
     */
    private int extractModuleEnergy(int requestedEnergy) {
        if (level == null || requestedEnergy <= 0) {
            return 0;
        }

        ShieldEnergyNetwork.Network network = scanEnergySources();
        int remaining = requestedEnergy;
        int extracted = 0;
        for (ShieldBatteryBlockEntity battery : network.batteries()) {
            if (remaining <= 0) {
                return extracted;
            }
            int requestedFromBattery = energyNeededFromSource(network, battery.getBlockPos(), remaining);
            int sourceAmount = battery.extractEnergy(requestedFromBattery);
            int delivered = energyDeliveredFromSource(network, battery.getBlockPos(), sourceAmount);
            // Because each hop truncates, a source can deliver a little less than asked; the
            // shortfall stays in remaining for the next source.
            remaining -= delivered;
            extracted += delivered;
        }
        for (ShieldGeneratorBlockEntity generator : network.generators()) {
            if (remaining <= 0) {
                return extracted;
            }
            int requestedFromGenerator = energyNeededFromSource(network, generator.getBlockPos(), remaining);
            int sourceAmount = generator.extractEnergy(requestedFromGenerator);
            int delivered = energyDeliveredFromSource(network, generator.getBlockPos(), sourceAmount);
            remaining -= delivered;
            extracted += delivered;
        }
        return extracted;
    }

    // Each relay hop between source and controller keeps 80% of the energy.
    private int energyDeliveredFromSource(ShieldEnergyNetwork.Network network, BlockPos sourcePos, int amount) {
        if (amount <= 0) {
            return 0;
        }
        int delivered = amount;
        // Example: 100 taken at depth 2 becomes 80, then 64.
        int relayDepth = network.relayDepth(sourcePos);
        for (int i = 0; i < relayDepth; i++) {
            delivered = delivered * 80 / 100;
        }
        return Math.max(0, delivered);
    }

    /**
     * Inverse of energyDeliveredFromSource, rounded up. Example: delivery 10 at depth 2 gives 10 ×
     * 1.25 × 1.25 = 15.625, so 16 is asked. The forward pass then yields 12 and then 9.
     */
    private int energyNeededFromSource(ShieldEnergyNetwork.Network network, BlockPos sourcePos, int requestedDelivery) {
        if (requestedDelivery <= 0) {
            return 0;
        }
        double sourceAmount = requestedDelivery;
        int relayDepth = network.relayDepth(sourcePos);
        for (int i = 0; i < relayDepth; i++) {
            sourceAmount = sourceAmount * 100.0D / 80.0D;
        }
        // At depth 0 the loop does nothing, and max keeps the request at exactly
        // requestedDelivery.
        return Math.max(requestedDelivery, (int) Math.ceil(sourceAmount));
    }

    /**
     * Polls ShieldJamRegistry at the shield center every tick and returns true while jammed. Once
     * a jam expires, it clears the end tick and syncs once.
     */
    private boolean tickRadarJam(Level level, Vec3 center) {
        ShieldJamRegistry.JamInfo jamInfo = ShieldJamRegistry.getJamInfo(level, center);
        if (shouldApplyRadarJam(jamInfo)) {
            applyRadarJam(
                    jamInfo.endTick(),
                    jamInfo.energyDisruptor(),
                    jamInfo.energyScrambler(),
                    jamInfo.shieldBreaker()
            );
        }

        if (isRadarJammed()) {
            return true;
        }

        if (radarJamEndTick > 0L && level.getGameTime() >= radarJamEndTick) {
            // Resetting to -1 keeps this branch from syncing again on later ticks.
            radarJamEndTick = -1L;
            syncToClients();
        }
        return false;
    }

    protected ShieldShape createShieldShape() {
        if (level == null) {
            return null;
        }
        ProjectorInfo projector = findProjector();
        if (projector != null) {
            // Side effect: the direction is stored and saved, so it survives a lost projector.
            lastProjectorDirection = projector.direction();
            return DirectionalShieldShape.create(
                    projector.pos(),
                    projector.direction(),
                    getWallWidth(),
                    getWallHeight(),
                    getWallDepth(),
                    WALL_OFFSET
            );
        }
        return null;
    }

    /**
     * An adjacent projector wins, and its direction is the controller side it sits on, tried in
     * Direction.values() order (DOWN, UP, NORTH, SOUTH, WEST, EAST). Otherwise the first projector
     * from the scan is used, with its FACING or NORTH.
     */
    @Nullable
    protected ProjectorInfo findProjector() {
        if (level == null) {
            return null;
        }
        ShieldEnergyNetwork.Network network = scanEnergyNetwork();

        for (Direction direction : Direction.values()) {
            BlockPos adjacent = worldPosition.relative(direction);
            if (network.directionalProjectorPositions().contains(adjacent)) {
                return new ProjectorInfo(adjacent, direction);
            }
        }

        // The loop returns on its first element, so the scan's iteration order decides which
        // remote projector is used.
        for (BlockPos projectorPos : network.directionalProjectorPositions()) {
            BlockState state = level.getBlockState(projectorPos);
            Direction facing = state.hasProperty(ShieldModuleBlock.FACING)
                    ? state.getValue(ShieldModuleBlock.FACING)
                    : Direction.NORTH;
            return new ProjectorInfo(projectorPos, facing);
        }
        return null;
    }

    /**
     * Protected and overridable; it publishes center, wall width, active flag and shape to
     * ShieldRegistry.
     */
    protected void syncRegistry(Level level, Vec3 center, ShieldShape shape, boolean active) {
        ShieldRegistry.syncDirectionalState(
                level,
                worldPosition,
                center,
                getWallWidth(),
                active,
                false,
                this,
                shape
        );
    }

    public void rollUpgrade(ServerPlayer player) {
        if (level == null || level.isClientSide()) {
            return;
        }

        // Only upgrades not yet installed can be rolled; with all of them owned, the player is
        // told so and nothing is charged.
        List<ShieldUpgrade> candidates = ShieldUpgrade.shieldUpgrades().stream()
                .filter(upgrade -> !hasUpgrade(upgrade))
                .toList();
        if (candidates.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_all_owned"), true);
            return;
        }
        // Levels are spent only after a candidate is known to exist.
        if (!spendLevels(player, UPGRADE_ROLL_LEVEL_COST)) {
            return;
        }

        rolledUpgrade = candidates.get(level.random.nextInt(candidates.size()));
        syncToClients();
    }

    /**
     * Checks run in order: roll present, slot empty, not a duplicate, and only then levels
     * charged, so a failed check costs nothing.
     */
    public void installRolledUpgrade(ServerPlayer player, int slot) {
        if (level == null || level.isClientSide() || slot < 0 || slot >= UPGRADE_SLOTS) {
            return;
        }
        if (rolledUpgrade == null) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_roll_first"), true);
            return;
        }
        if (upgrades[slot] != null) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_slot_full"), true);
            return;
        }
        // A duplicate roll is dropped without charging; the player must roll again.
        if (hasUpgrade(rolledUpgrade)) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_already_installed"), true);
            rolledUpgrade = null;
            syncToClients();
            return;
        }
        if (!spendLevels(player, UPGRADE_INSTALL_LEVEL_COST)) {
            return;
        }

        upgrades[slot] = rolledUpgrade;
        upgradeLockEndTicks[slot] = level.getGameTime() + UPGRADE_LOCK_TICKS;
        rolledUpgrade = null;
        // Keeps energy within the cap after the upgrade set changes.
        energy = Math.min(energy, getMaxEnergy());
        updateActiveState();
        syncToClients();
    }

    public void removeUpgrade(ServerPlayer player, int slot) {
        if (level == null || level.isClientSide() || slot < 0 || slot >= UPGRADE_SLOTS || upgrades[slot] == null) {
            return;
        }
        // A slot stays removable only after its 2400-tick lock ends.
        float lockSeconds = getUpgradeLockSecondsRemaining(slot, 0.0F);
        if (lockSeconds > 0.0F) {
            player.displayClientMessage(Component.translatable(
                    "message.shieldgrid.upgrade_locked",
                    formatSeconds(lockSeconds)
            ), true);
            return;
        }

        upgrades[slot] = null;
        upgradeLockEndTicks[slot] = 0L;
        // Removing ENERGY_CAPACITOR drops the cap to 500, so energy above it is clipped here.
        // Example: 800 becomes 500.
        energy = Math.min(energy, getMaxEnergy());
        updateActiveState();
        syncToClients();
    }

    private boolean spendLevels(ServerPlayer player, int cost) {
        // Players with instabuild pay nothing.
        if (player.getAbilities().instabuild) {
            return true;
        }
        if (player.experienceLevel < cost) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.not_enough_levels", cost), true);
            return false;
        }
        player.giveExperienceLevels(-cost);
        return true;
    }

    private int effectiveDamage(int damage) {
        if (hasUpgrade(ShieldUpgrade.IMPACT_DAMPENER)) {
            // Example: 10 becomes round(7.0) = 7; a 1-point hit stays 1 because of the floor.
            return Math.max(1, Math.round(damage * 0.70F));
        }
        return damage;
    }

    private int getRegenAmount() {
        return hasUpgrade(ShieldUpgrade.FLUX_ACCELERATOR) ? 10 : REGEN_AMOUNT;
    }

    private int getRegenIntervalTicks() {
        // With REGENERATION_CORE the interval is 10 ticks, doubling regen speed alongside the
        // halved recharge time.
        return hasUpgrade(ShieldUpgrade.REGENERATION_CORE) ? Math.max(1, REGEN_INTERVAL_TICKS / 2) : REGEN_INTERVAL_TICKS;
    }

    private boolean isRegenIntervalReady(Level level) {
        return lastRegenTick == Long.MIN_VALUE
                || level.getGameTime() - lastRegenTick >= getRegenIntervalTicks();
    }

    private boolean canAcceptGeneratedEnergy() {
        // With no level there is nothing to time against, so this returns true.
        if (level == null) {
            return true;
        }
        long now = level.getGameTime();
        if (activeRegenBlockedUntilTick > now) {
            return false;
        }
        // An empty shield waits out rechargeEndTick; a partly charged one skips this check.
        if (energy <= 0 && rechargeEndTick > now) {
            return false;
        }
        return lastDamageTick <= 0L || now - lastDamageTick >= REGEN_IDLE_TICKS;
    }

    private boolean canUseEmergencyReserve() {
        return hasUpgrade(ShieldUpgrade.EMERGENCY_RESERVE)
                && level != null
                && level.getGameTime() >= emergencyReserveCooldownEndTick;
    }

    private boolean shouldApplyRadarJam(ShieldJamRegistry.JamInfo jamInfo) {
        if (level == null) {
            return false;
        }
        boolean shieldBreakerApplies = jamInfo.shieldBreaker() && getEnergyRatio() < 0.25F;
        return adjustedRadarJamEndTick(jamInfo.endTick(), shieldBreakerApplies) > level.getGameTime();
    }

    /**
     * Example: a jam ending 150 ticks from now with SIGNAL_GUARD ends 50 ticks ago, so
     * shouldApplyRadarJam rejects it.
     */
    private long adjustedRadarJamEndTick(long endTick, boolean shieldBreakerApplies) {
        long adjustedEndTick = shieldBreakerApplies ? endTick + 400L : endTick;
        if (hasUpgrade(ShieldUpgrade.SIGNAL_GUARD)) {
            adjustedEndTick -= 200L;
        }
        return adjustedEndTick;
    }

    private float getEnergyRatio() {
        // Guards against division by zero.
        int maxEnergy = getMaxEnergy();
        if (maxEnergy <= 0) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (float) energy / maxEnergy));
    }

    private static int sanitizeEffectColorIndex(int index) {
        if (index < 0 || index >= EFFECT_COLORS.length) {
            return 0;
        }
        return index;
    }

    private static String formatSeconds(float seconds) {
        if (seconds >= 10.0F) {
            // Ten seconds or more show whole seconds, less shows one decimal. Example: 4.26 shows
            // "4.3". Formatting follows the default locale.
            return String.format("%.0f", seconds);
        }
        return String.format("%.1f", seconds);
    }

    public record ProjectorInfo(BlockPos pos, Direction direction) {
    }

    /**
     * scan returns projector positions; scanSources returns batteries, generators and relay
     * depths.
     */
    private ShieldEnergyNetwork.Network scanEnergyNetwork() {
        return ShieldEnergyNetwork.scan(level, worldPosition);
    }

    private ShieldEnergyNetwork.Network scanEnergySources() {
        return ShieldEnergyNetwork.scanSources(level, worldPosition);
    }

    /**
     * Writes the block state only when ACTIVE differs, so the sound and particles play once per
     * change.
     */
    private void updateActiveState() {
        if (level == null || level.isClientSide() || !getBlockState().hasProperty(DirectionalShieldControllerBlock.ACTIVE)) {
            return;
        }
        boolean active = isShieldActive();
        BlockState state = getBlockState();
        if (state.getValue(DirectionalShieldControllerBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(DirectionalShieldControllerBlock.ACTIVE, active), Block.UPDATE_ALL);
            playShieldStateEffect(active);
        }
    }

    private void playShieldStateEffect(boolean opening) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        Vector3f color = effectColorVector();
        double x = worldPosition.getX() + 0.5D;
        double y = worldPosition.getY() + 0.5D;
        double z = worldPosition.getZ() + 0.5D;

        serverLevel.playSound(
                null,
                worldPosition,
                opening ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS,
                0.75F,
                opening ? 1.45F : 0.75F
        );

        // Opening and closing use different particle types, counts, spreads and speeds.
        serverLevel.sendParticles(opening ? ParticleTypes.END_ROD : ParticleTypes.POOF, x, y, z, opening ? 34 : 28, 0.55D, 0.55D, 0.55D, opening ? 0.08D : 0.03D);
        serverLevel.sendParticles(new DustParticleOptions(color, opening ? 1.1F : 0.75F), x, y, z, opening ? 14 : 10, opening ? 0.45D : 0.35D, opening ? 0.45D : 0.35D, opening ? 0.45D : 0.35D, 0.02D);
        serverLevel.sendParticles(ParticleTypes.PORTAL, x, y, z, opening ? 20 : 32, opening ? 0.35D : 0.75D, opening ? 0.35D : 0.75D, opening ? 0.35D : 0.75D, opening ? 0.12D : 0.02D);
    }

    /**
     * Unpacks 0xRRGGBB into 0..1 floats for dust particles. Example: 0x336699 gives 0.2, 0.4, 0.6.
     */
    private Vector3f effectColorVector() {
        int color = getEffectColorRgb();
        return new Vector3f(
                ((color >> 16) & 0xff) / 255.0F,
                ((color >> 8) & 0xff) / 255.0F,
                (color & 0xff) / 255.0F
        );
    }

    private void updateRedstoneSuppression(Level level) {
        // Any neighbor signal counts, at any strength.
        boolean powered = level.hasNeighborSignal(worldPosition);
        if (redstoneSuppressed != powered) {
            redstoneSuppressed = powered;
            // Only losing power gets an immediate registry update; regaining power is published by
            // the next tickServer through syncRegistry.
            if (powered) {
                ShieldRegistry.markInactive(level, worldPosition);
            }
            syncToClients();
        }
    }

    /**
     * setChanged marks the chunk for saving, and sendBlockUpdated makes the server send
     * getUpdatePacket to clients.
     */
    private void syncToClients() {
        if (level != null && !level.isClientSide()) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public void setRemoved() {
        // Unregisters the shield when the block entity goes away, so the registry keeps no stale
        // wall.
        if (level != null) {
            ShieldRegistry.markInactive(level, worldPosition);
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy);
        tag.putLong("RechargeEndTick", rechargeEndTick);
        tag.putLong("LastRegenTick", lastRegenTick);
        tag.putLong("LastDamageTick", lastDamageTick);
        tag.putInt("LastDamage", lastDamage);
        tag.putString("ProjectorDirection", lastProjectorDirection.getName());
        tag.putLong("EmergencyReserveCooldownEndTick", emergencyReserveCooldownEndTick);
        tag.putBoolean("AllowPlayerEntry", allowPlayerEntry);
        tag.putBoolean("AllowMobEntry", allowMobEntry);
        tag.putBoolean("AllowLeafBreaking", allowLeafBreaking);
        tag.putBoolean("RedstoneSuppressed", redstoneSuppressed);
        tag.putInt("EffectColorIndex", getEffectColorIndex());
        tag.putLong("RadarJamEndTick", radarJamEndTick);
        tag.putLong("LastEnergyDisruptorJamEndTick", lastEnergyDisruptorJamEndTick);
        tag.putLong("ActiveRegenBlockedUntilTick", activeRegenBlockedUntilTick);
        saveUpgrades(tag);
        // Owner fields are written only when owned, and loadAdditional clears the owner when they
        // are absent.
        if (ownerUuid != null) {
            tag.putUUID("Owner", ownerUuid);
            tag.putString("OwnerName", ownerName == null ? "" : ownerName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Upgrades must load before the energy clamp, because getMaxEnergy depends on
        // ENERGY_CAPACITOR; otherwise a saved 900 would be cut to 500.
        int loadedEnergy = Math.max(0, tag.getInt("Energy"));
        // A missing key means no cooldown, and -1 keeps that meaning.
        rechargeEndTick = tag.contains("RechargeEndTick") ? tag.getLong("RechargeEndTick") : -1L;
        lastRegenTick = tag.getLong("LastRegenTick");
        lastDamageTick = tag.getLong("LastDamageTick");
        lastDamage = tag.getInt("LastDamage");
        // An unknown or missing name falls back to NORTH.
        lastProjectorDirection = Direction.byName(tag.getString("ProjectorDirection")) == null
                ? Direction.NORTH
                : Direction.byName(tag.getString("ProjectorDirection"));
        emergencyReserveCooldownEndTick = tag.getLong("EmergencyReserveCooldownEndTick");
        allowPlayerEntry = tag.getBoolean("AllowPlayerEntry");
        allowMobEntry = tag.getBoolean("AllowMobEntry");
        allowLeafBreaking = tag.getBoolean("AllowLeafBreaking");
        redstoneSuppressed = tag.getBoolean("RedstoneSuppressed");
        effectColorIndex = sanitizeEffectColorIndex(tag.getInt("EffectColorIndex"));
        radarJamEndTick = tag.getLong("RadarJamEndTick");
        lastEnergyDisruptorJamEndTick = tag.getLong("LastEnergyDisruptorJamEndTick");
        activeRegenBlockedUntilTick = tag.getLong("ActiveRegenBlockedUntilTick");
        loadUpgrades(tag);
        energy = Math.min(loadedEnergy, getMaxEnergy());
        // An update tag from an unowned controller also clears the owner on the client.
        ownerUuid = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
    }

    private void saveUpgrades(CompoundTag tag) {
        ListTag upgradeList = new ListTag();
        for (int slot = 0; slot < UPGRADE_SLOTS; slot++) {
            ShieldUpgrade upgrade = upgrades[slot];
            if (upgrade == null) {
                continue;
            }
            CompoundTag upgradeTag = new CompoundTag();
            upgradeTag.putInt("Slot", slot);
            upgradeTag.putString("Id", upgrade.id());
            upgradeTag.putLong("LockEndTick", upgradeLockEndTicks[slot]);
            upgradeList.add(upgradeTag);
        }
        tag.put("Upgrades", upgradeList);
        if (rolledUpgrade != null) {
            tag.putString("RolledUpgrade", rolledUpgrade.id());
        }
    }

    /**
     * Slots are cleared first, so slots missing from the tag end up empty. Out-of-range slots,
     * unknown ids and non-shield upgrades are skipped; for a repeated slot, the later entry wins.
     */
    private void loadUpgrades(CompoundTag tag) {
        for (int slot = 0; slot < UPGRADE_SLOTS; slot++) {
            upgrades[slot] = null;
            upgradeLockEndTicks[slot] = 0L;
        }
        ListTag upgradeList = tag.getList("Upgrades", Tag.TAG_COMPOUND);
        for (int i = 0; i < upgradeList.size(); i++) {
            CompoundTag upgradeTag = upgradeList.getCompound(i);
            int slot = upgradeTag.getInt("Slot");
            ShieldUpgrade upgrade = ShieldUpgrade.byId(upgradeTag.getString("Id"));
            if (slot < 0 || slot >= UPGRADE_SLOTS || upgrade == null || !upgrade.isShieldUpgrade()) {
                continue;
            }
            upgrades[slot] = upgrade;
            upgradeLockEndTicks[slot] = upgradeTag.getLong("LockEndTick");
        }
        ShieldUpgrade loadedRolled = ShieldUpgrade.byId(tag.getString("RolledUpgrade"));
        // A missing, unknown or non-shield id leaves no pending roll.
        rolledUpgrade = loadedRolled == null || !loadedRolled.isShieldUpgrade() ? null : loadedRolled;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries every saved field, so clients render the same state the server stores.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Goes straight to loadAdditional, so the client state is replaced field by field,
        // including the owner.
        loadAdditional(tag, registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Builds the packet from getUpdateTag, so it carries the full saved state.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
