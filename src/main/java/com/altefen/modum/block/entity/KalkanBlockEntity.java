/*
 * Holds the server-side state of a shield block: stored energy (the durability field), module
 * counts read from a connected energy network, the owner and trusted players, up to three
 * upgrades, a damage log and radar-jam timers. Each server tick runs tickServer, which rescans the
 * network, applies redstone and jam state, drains batteries and then generators to refill energy,
 * and flips the block's ACTIVE property. Hits come in through applyDamage and jams through
 * applyRadarJam. State changes end in syncRegistry, which pushes size and activity to
 * ShieldRegistry, and in syncToClients, which marks the entity for saving and resends its full tag
 * to clients.
 */
package com.altefen.modum.block.entity;

import com.altefen.modum.advancement.ShieldAdvancements;
import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.ShieldRangeExtenderBlock;
import com.altefen.modum.compat.sable.SableKalkanBlockEntity;
import com.altefen.modum.network.ShieldDamagePayload;
import com.altefen.modum.shield.ShieldDurabilityService;
import com.altefen.modum.shield.ShieldEnergyNetwork;
import com.altefen.modum.shield.ShieldJamRegistry;
import com.altefen.modum.shield.ShieldRegistry;
import com.altefen.modum.shield.ShieldShapeMode;
import com.altefen.modum.shield.ShieldTier;
import com.altefen.modum.upgrade.ShieldUpgrade;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Energy is kept in durability, while the block state's ACTIVE property is the visible on/off
 * switch. isShieldActive combines ACTIVE with modules, energy, redstone and jam to decide whether
 * the field actually works, so ACTIVE alone is not enough.
 */
public class KalkanBlockEntity extends BlockEntity {
    /**
     * Also slot 0 of EFFECT_COLORS, so the fallback index 0 used by sanitizeEffectColorIndex
     * always yields this color.
     */
    public static final int DEFAULT_EFFECT_COLOR = 0x55FFF2;
    private static final int[] EFFECT_COLORS = {
            DEFAULT_EFFECT_COLOR,
            0x2F80FF,
            0x69FF8A,
            0xFFE66D,
            0xFF9B4A,
            0xFF72D2,
            0xB37CFF,
            0xFF5555,
            0xFFFFFF
    };
    /**
     * Translation suffixes read with the same index as EFFECT_COLORS. That index is checked only
     * against EFFECT_COLORS.length, so both arrays must keep the same length.
     */
    private static final String[] EFFECT_COLOR_KEYS = {
            "cyan",
            "blue",
            "green",
            "yellow",
            "orange",
            "pink",
            "purple",
            "red",
            "white"
    };
    /**
     * Ticks after the last hit before any energy may flow back in. The seconds helpers divide
     * ticks by 20, so this is 10 seconds.
     */
    public static final int REGEN_IDLE_TICKS = 200;
    /**
     * Energy added per regen step, raised to 10 by FLUX_ACCELERATOR in tickEnergyRegen, and also
     * the most a single addGeneratedEnergy call accepts.
     */
    public static final int REGEN_AMOUNT = 5;
    public static final int REGEN_INTERVAL_TICKS = 20;
    /**
     * Summed by refreshNetworkModules into batteryBonus, once per connected battery and generator.
     */
    public static final int BATTERY_ENERGY_BONUS = 400;
    public static final int GENERATOR_ENERGY_BONUS = 100;
    /**
     * Each counted extender widens the shield by this many blocks. Only MAX_RANGE_EXTENDERS of
     * them count, and any more add nothing.
     */
    public static final int RANGE_EXTENDER_SIZE_BONUS = 7;
    public static final int MAX_RANGE_EXTENDERS = 3;
    public static final int REQUIRED_PROJECTORS = 1;
    public static final int REQUIRED_STABILIZERS = 1;
    public static final int UPGRADE_ROLL_LEVEL_COST = 5;
    public static final int UPGRADE_INSTALL_LEVEL_COST = 1;
    /**
     * After an install, removeUpgrade refuses to empty that slot for this many ticks.
     */
    public static final int UPGRADE_LOCK_TICKS = 2400;
    /**
     * After the emergency reserve saves the shield, it cannot fire again for this many ticks.
     */
    public static final int EMERGENCY_RESERVE_COOLDOWN_TICKS = 2400;
    /**
     * An energy scrambler jam blocks regeneration until this many ticks after the adjusted jam
     * end.
     */
    public static final int ENERGY_SCRAMBLER_REGEN_BLOCK_TICKS = 300;
    private static final int MAX_DAMAGE_LOG_ENTRIES = 6;
    /**
     * An identical type, detail and damage entry within this window is dropped by addShieldLog.
     */
    private static final int LOG_REPEAT_COOLDOWN_TICKS = 40;
    private static final int MAX_UPGRADE_SLOTS = 3;

    /**
     * Current stored energy, kept between 0 and getMaxDurability. At 0 the shield cannot be
     * active.
     */
    private int durability;
    private int batteryBonus;
    private int moduleProjectorCount;
    private int moduleBatteryCount;
    private int moduleGeneratorCount;
    private int moduleCapacitorCount;
    private int moduleRangeExtenderCount;
    private int moduleStabilizerCount;
    /**
     * Absolute game tick when the recharge delay ends. -1 means no delay is pending, and
     * isOfflineDepleted and appendPortableData test it against 0.
     */
    private long rechargeEndTick = -1L;
    /**
     * Tick of the last applied hit. 0 means none, which lets canAcceptGeneratedEnergy skip the
     * idle wait.
     */
    private long lastDamageTick = 0L;
    /**
     * Tick of the last energy gain or hit. Both tickEnergyRegen and addGeneratedEnergy wait
     * REGEN_INTERVAL_TICKS after it.
     */
    private long lastRegenTick = 0L;
    private boolean redstoneSuppressed;
    /**
     * Absolute tick when the current jam ends, or -1 when none is recorded. tickRadarJam looks for
     * new jams only while this is not positive.
     */
    private long radarJamEndTick = -1L;
    /**
     * Whether the shield should turn back on when the jam expires. It is set from the ACTIVE state
     * when a longer jam starts, and it is false whenever energy was 0 at that moment.
     */
    private boolean radarJamRestoreActive;
    /**
     * Raw index into EFFECT_COLORS. Read it through getEffectColorIndex so that an out-of-range
     * value falls back to 0.
     */
    private int effectColorIndex;
    private UUID ownerUuid;
    /**
     * Empty means no name is stored. isOwner then falls back to comparing ownerUuid.
     */
    private String ownerName = "";
    private boolean allowPlayerEntry;
    private boolean allowMobEntry;
    private boolean allowLeafBreaking;
    private ShieldShapeMode shapeMode = ShieldShapeMode.BOX;
    /**
     * Trusted names, stored trimmed and lowercased by normalizeName, in insertion order. The set
     * discards repeats.
     */
    private final Set<String> trustedPlayers = new LinkedHashSet<>();
    /**
     * Newest entry at index 0, trimmed to MAX_DAMAGE_LOG_ENTRIES by addShieldLog.
     */
    private final List<ShieldLogEntry> damageLog = new ArrayList<>();
    /**
     * One entry per slot, and null means empty. rollUpgrade never offers an owned upgrade, and
     * installRolledUpgrade rejects one, so through those paths an upgrade sits in at most one
     * slot.
     */
    private final ShieldUpgrade[] upgrades = new ShieldUpgrade[MAX_UPGRADE_SLOTS];
    /**
     * Per slot, the absolute tick until which removal is refused. It is reset to 0 when the slot
     * is cleared or reloaded empty.
     */
    private final long[] upgradeLockEndTicks = new long[MAX_UPGRADE_SLOTS];
    /**
     * Upgrade produced by the last roll, waiting for installRolledUpgrade to place it. It is null
     * when nothing is pending.
     */
    @Nullable
    private ShieldUpgrade rolledUpgrade;
    private String lastLogKey = "";
    /**
     * Starts one window in the past, so an entry logged at tick 0 with a matching key is not
     * dropped as a repeat.
     */
    private long lastLogTick = -LOG_REPEAT_COOLDOWN_TICKS;
    /**
     * End tick of the last energy disruptor jam that already halved energy, so repeated calls for
     * the same jam halve only once.
     */
    private long lastEnergyDisruptorJamEndTick = -1L;
    /**
     * Tick before which the emergency reserve cannot fire again. A value of 0 or less means it has
     * never fired.
     */
    private long emergencyReserveCooldownEndTick = -1L;
    /**
     * Tick before which canAcceptGeneratedEnergy refuses all incoming energy. Energy scrambler
     * jams push it forward.
     */
    private long activeRegenBlockedUntilTick = -1L;

    /**
     * A new entity starts empty. Energy arrives only through regeneration, addGeneratedEnergy or
     * loaded tag data.
     */
    public KalkanBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.KALKAN.get(), pos, state);
        this.durability = 0;
    }

    /**
     * Factory for the block entity type. When ModList reports mod id "sable" as loaded,
     * SableKalkanBlockEntity.create supplies the instance; otherwise a plain KalkanBlockEntity is
     * built.
     */
    public static KalkanBlockEntity create(BlockPos pos, BlockState state) {
        return ModList.get().isLoaded("sable")
                ? SableKalkanBlockEntity.create(pos, state)
                : new KalkanBlockEntity(pos, state);
    }

    /**
     * Static ticker entry that forwards to tickServer, passing the ticker's level rather than
     * this.level.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, KalkanBlockEntity blockEntity) {
        blockEntity.tickServer(level, state);
    }

    /**
     * The capacitor upgrade adds 400 to the tier maximum; for example, a tier maximum of 1000
     * becomes 1400.
     */
    public int getMaxDurability() {
        return getBaseMaxDurability() + (hasUpgrade(ShieldUpgrade.ENERGY_CAPACITOR) ? 400 : 0);
    }

    private int getBaseMaxDurability() {
        // Falls back to TIER_1's figures when the current block is not a KalkanBlock.
        if (getBlockState().getBlock() instanceof KalkanBlock kalkanBlock) {
            return kalkanBlock.getTier().getMaxDurability();
        }
        return ShieldTier.TIER_1.getMaxDurability();
    }

    public ShieldTier getTier() {
        if (getBlockState().getBlock() instanceof KalkanBlock kalkanBlock) {
            return kalkanBlock.getTier();
        }
        return ShieldTier.TIER_1;
    }

    public int getShieldSize() {
        // Extenders beyond MAX_RANGE_EXTENDERS are ignored. For example, a tier size of 10 with
        // FIELD_EXPANDER and 5 extenders gives 10 + 6 + 3 * 7 = 37.
        int rangeExtenders = Math.min(MAX_RANGE_EXTENDERS, moduleRangeExtenderCount);
        return getTier().getSize() + (hasUpgrade(ShieldUpgrade.FIELD_EXPANDER) ? 6 : 0) + rangeExtenders * RANGE_EXTENDER_SIZE_BONUS;
    }

    public int getRechargeTicks() {
        // REGENERATION_CORE halves the tier delay, with a floor of 20 ticks: 300 becomes 150,
        // while 30 becomes 15 and is raised to 20.
        int rechargeTicks = getTier().getRechargeTicks();
        if (hasUpgrade(ShieldUpgrade.REGENERATION_CORE)) {
            rechargeTicks /= 2;
        }
        return Math.max(20, rechargeTicks);
    }

    public boolean isShieldActive() {
        // All five checks must pass. Redstone power, a jam, missing modules or zero energy each
        // disable the field even while ACTIVE is set.
        return getBlockState().getValue(KalkanBlock.ACTIVE)
                && hasRequiredModules()
                && this.durability > 0
                && !this.redstoneSuppressed
                && !isRadarJammed();
    }

    public boolean hasRequiredModules() {
        // At least one projector and one stabilizer must be counted in the last network scan from
        // refreshNetworkModules.
        return this.moduleProjectorCount >= REQUIRED_PROJECTORS
                && this.moduleStabilizerCount >= REQUIRED_STABILIZERS;
    }

    public int getModuleProjectorCount() {
        return this.moduleProjectorCount;
    }

    public int getModuleBatteryCount() {
        return this.moduleBatteryCount;
    }

    public int getModuleGeneratorCount() {
        return this.moduleGeneratorCount;
    }

    public int getModuleCapacitorCount() {
        return this.moduleCapacitorCount;
    }

    public int getModuleRangeExtenderCount() {
        return this.moduleRangeExtenderCount;
    }

    public int getModuleStabilizerCount() {
        return this.moduleStabilizerCount;
    }

    /**
     * Rescans the network on every call instead of using cached counts, so the figure reflects
     * current battery contents.
     */
    public int getBatteryStoredEnergy() {
        return scanEnergySources().batteryEnergy();
    }

    public int getGeneratorStoredEnergy() {
        return scanEnergySources().generatorEnergy();
    }

    public boolean hasProducingGenerator() {
        if (this.level == null) {
            return false;
        }
        // True as soon as any generator in the scanned sources reports isProducing. There is no
        // network to ask while the level is unset.
        for (ShieldGeneratorBlockEntity generator : scanEnergySources().generators()) {
            if (generator.isProducing()) {
                return true;
            }
        }
        return false;
    }

    public String getSystemStatusTranslationKey() {
        // Checks run in priority order, so a powered and jammed shield reports redstone. "ready"
        // is returned when every check passes but isShieldActive is still false, which here means
        // the ACTIVE property is off.
        if (this.redstoneSuppressed) {
            return "tooltip.shieldgrid.status_redstone";
        }
        if (isRadarJammed()) {
            return "tooltip.shieldgrid.status_jammed";
        }
        if (!hasRequiredModules()) {
            return "tooltip.shieldgrid.status_missing_modules";
        }
        if (this.durability <= 0) {
            return "tooltip.shieldgrid.status_no_energy";
        }
        return isShieldActive() ? "tooltip.shieldgrid.status_active" : "tooltip.shieldgrid.status_ready";
    }

    public boolean isRedstoneSuppressed() {
        return this.redstoneSuppressed;
    }

    public boolean isRadarJammed() {
        // Jammed strictly before the end tick; at the end tick itself the jam is over.
        return this.level != null && this.radarJamEndTick > this.level.getGameTime();
    }

    public float getRadarJamSecondsRemaining(float partialTick) {
        // A recorded end of 0 or -1 reads as no jam. Otherwise partialTick is added for smooth
        // display: 50 ticks left with partialTick 0.5 gives 49.5 / 20 = 2.475 seconds.
        if (this.level == null || this.radarJamEndTick <= 0L) {
            return 0.0F;
        }
        return Math.max(0.0F, (this.radarJamEndTick - (this.level.getGameTime() + partialTick)) / 20.0F);
    }

    public boolean hasOwner() {
        return this.ownerUuid != null;
    }

    public String getOwnerName() {
        // Displays "-" when no owner name is stored.
        return this.ownerName == null || this.ownerName.isBlank() ? "-" : this.ownerName;
    }

    public boolean isOwner(Player player) {
        // A stored name wins: it is compared case-insensitively with the player's profile name,
        // and the UUID is checked only when no name is stored.
        if (this.ownerName != null && !this.ownerName.isBlank()) {
            return normalizeName(this.ownerName).equals(normalizeName(player.getGameProfile().getName()));
        }
        return this.ownerUuid != null && this.ownerUuid.equals(player.getUUID());
    }

    public boolean canManage(Player player) {
        // An unowned shield can be managed by anyone.
        return !hasOwner() || isOwner(player);
    }

    public boolean canBreak(Player player) {
        // Besides the owner, creative-mode players, and anyone once the shield is offline and
        // depleted, may break it.
        return !hasOwner() || isOwner(player) || player.getAbilities().instabuild || isOfflineDepleted();
    }

    public boolean canEntityPass(Player player) {
        // Only the owner and trusted names pass here. The allowPlayerEntry and allowMobEntry flags
        // are read separately through their getters.
        return isOwner(player) || isTrusted(player);
    }

    public boolean isTrusted(Player player) {
        return this.trustedPlayers.contains(normalizeName(player.getGameProfile().getName()));
    }

    public boolean isTrustedName(String playerName) {
        return this.trustedPlayers.contains(normalizeName(playerName));
    }

    public List<String> getTrustedPlayers() {
        // Returns an unmodifiable snapshot in insertion order, so callers cannot change the set
        // through it.
        return this.trustedPlayers.stream().toList();
    }

    public List<ShieldLogEntry> getDamageLog() {
        return List.copyOf(this.damageLog);
    }

    public int getUpgradeSlotCount() {
        return MAX_UPGRADE_SLOTS;
    }

    @Nullable
    public ShieldUpgrade getUpgradeInSlot(int slot) {
        // Out-of-range slots read as empty instead of throwing.
        if (slot < 0 || slot >= getUpgradeSlotCount()) {
            return null;
        }
        return this.upgrades[slot];
    }

    @Nullable
    public ShieldUpgrade getRolledUpgrade() {
        return this.rolledUpgrade;
    }

    public boolean hasUpgrade(ShieldUpgrade upgrade) {
        // Scans every slot and compares references, so the answer covers all installed upgrades.
        for (int i = 0; i < getUpgradeSlotCount(); i++) {
            if (this.upgrades[i] == upgrade) {
                return true;
            }
        }
        return false;
    }

    public float getUpgradeLockSecondsRemaining(int slot, float partialTick) {
        // An expired or cleared lock clamps to 0. For example, a lock ending at 3000 with the game
        // at 2900 gives 100 / 20 = 5 seconds.
        if (this.level == null || slot < 0 || slot >= getUpgradeSlotCount()) {
            return 0.0F;
        }
        return Math.max(0.0F, (this.upgradeLockEndTicks[slot] - (this.level.getGameTime() + partialTick)) / 20.0F);
    }

    public boolean allowsMobEntry() {
        return this.allowMobEntry;
    }

    public boolean allowsPlayerEntry() {
        return this.allowPlayerEntry;
    }

    public boolean allowsLeafBreaking() {
        return this.allowLeafBreaking;
    }

    public ShieldShapeMode getShapeMode() {
        return this.shapeMode;
    }

    public String getShapeModeTranslationKey() {
        return "screen.shieldgrid.shape_mode." + this.shapeMode.id();
    }

    public boolean blocksSubLevelEntities() {
        return true;
    }

    public int getEffectColorIndex() {
        // Sanitized on every read, so a bad stored index shows the default color.
        return sanitizeEffectColorIndex(this.effectColorIndex);
    }

    public int getEffectColorRgb() {
        return EFFECT_COLORS[getEffectColorIndex()];
    }

    public String getEffectColorTranslationKey() {
        return "screen.shieldgrid.effect_color." + EFFECT_COLOR_KEYS[getEffectColorIndex()];
    }

    public void cycleEffectColor() {
        // Runs on the server only. The index wraps: with nine colors, index 8 becomes (8 + 1) % 9
        // = 0.
        if (this.level == null || this.level.isClientSide()) return;

        this.effectColorIndex = (getEffectColorIndex() + 1) % EFFECT_COLORS.length;
        syncToClients();
    }

    public int getDurability() {
        return this.durability;
    }

    public long getRechargeEndTick() {
        return this.rechargeEndTick;
    }

    public boolean isRegenerating(float partialTick) {
        // True when below maximum energy, past every regen block, and with energy left in a
        // network battery or generator.
        return this.level != null
                && this.durability < getMaxDurability()
                && canAcceptGeneratedEnergy()
                && hasStoredModuleEnergy();
    }

    public float getRegenIdleSecondsRemaining(float partialTick) {
        if (this.level == null || this.durability >= getMaxDurability()) {
            return 0.0F;
        }
        // Takes the latest of the scrambler block, the recharge end (only while empty) and the
        // idle wait after a hit. For example, a hit at 1000 and a block until 1150, with the game
        // at 1100, gives max(1150, 1200) = 1200, so 100 ticks or 5 seconds remain.
        long now = this.level.getGameTime() + (long) partialTick;
        long regenAllowedTick = this.activeRegenBlockedUntilTick;
        if (this.durability <= 0 && this.rechargeEndTick > 0L) {
            regenAllowedTick = Math.max(regenAllowedTick, this.rechargeEndTick);
        }
        if (this.lastDamageTick > 0L) {
            regenAllowedTick = Math.max(regenAllowedTick, this.lastDamageTick + REGEN_IDLE_TICKS);
        }
        long remainingTicks = Math.max(0L, regenAllowedTick - now);
        return Math.max(0.0F, remainingTicks / 20.0F);
    }

    public float getRechargeSecondsRemaining(float partialTick) {
        // Reads 0 while active or jammed, since the jam timer is shown instead, and also when no
        // recharge is pending.
        if (this.level == null || this.rechargeEndTick < 0L || isShieldActive() || isRadarJammed()) {
            return 0.0F;
        }

        float remainingTicks = this.rechargeEndTick - (this.level.getGameTime() + partialTick);
        return Math.max(0.0F, remainingTicks / 20.0F);
    }

    public boolean canAcceptGeneratedEnergy() {
        // With no level there is no clock to compare against, so nothing is blocked.
        if (this.level == null) return true;

        long now = this.level.getGameTime();
        if (this.activeRegenBlockedUntilTick > now) {
            return false;
        }
        // An empty shield also waits out its recharge delay before taking energy.
        if (this.durability <= 0 && this.rechargeEndTick > now) {
            return false;
        }
        // For example, a hit at tick 1000 keeps energy out until tick 1200.
        return this.lastDamageTick <= 0L || now - this.lastDamageTick >= REGEN_IDLE_TICKS;
    }

    public int getShieldEnergySpace() {
        // Room left before the maximum, never negative even if durability briefly exceeds a
        // lowered maximum.
        return Math.max(0, getMaxDurability() - this.durability);
    }

    public boolean shouldReceiveEnergyBeforeStorage() {
        return canReceiveGeneratedEnergyNow();
    }

    public boolean canReceiveGeneratedEnergyNow() {
        // Every gate must hold for pushed energy: modules present, no redstone, no jam, the regen
        // timers clear, and free space.
        return hasRequiredModules()
                && !this.redstoneSuppressed
                && !isRadarJammed()
                && canAcceptGeneratedEnergy()
                && getShieldEnergySpace() > 0;
    }

    public int addGeneratedEnergy(int amount) {
        // Refuses nonpositive offers and client calls. The interval check shares lastRegenTick
        // with tickEnergyRegen, so at most one gain happens per 20 ticks across both paths.
        if (this.level == null || this.level.isClientSide() || amount <= 0 || !canReceiveGeneratedEnergyNow()) return 0;
        if (this.level.getGameTime() - this.lastRegenTick < REGEN_INTERVAL_TICKS) return 0;

        // Takes at most REGEN_AMOUNT and never more than the free space. An offer of 50 with 3
        // free accepts 3, and the caller gets back 3 so it can keep the rest.
        int accepted = Math.min(Math.min(amount, REGEN_AMOUNT), getShieldEnergySpace());
        if (accepted <= 0) return 0;

        this.durability += accepted;
        this.lastRegenTick = this.level.getGameTime();
        // Receiving energy while ACTIVE is off turns the shield on, provided
        // activateFromNetworkEnergy's own checks pass.
        if (this.durability > 0 && !getBlockState().getValue(KalkanBlock.ACTIVE)) {
            activateFromNetworkEnergy(this.level);
        }
        syncToClients();
        return accepted;
    }

    private boolean hasStoredModuleEnergy() {
        // Any stored energy in either batteries or generators counts, even if relay loss would
        // reduce what arrives.
        ShieldEnergyNetwork.Network network = scanEnergyNetwork();
        return network.batteryEnergy() > 0 || network.generatorEnergy() > 0;
    }

    public void onPlaced(BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (this.level == null) return;
        // Claims an unowned shield for the placing player on the server. A shield that already has
        // an owner keeps it.
        if (!this.level.isClientSide() && placer instanceof Player player && !hasOwner()) {
            setOwner(player);
        }

        // -1 when the item carries no block entity data or no RechargeRemaining key.
        long itemRechargeRemaining = getItemRechargeRemaining(stack);
        if (!this.level.isClientSide()
                && !state.getValue(KalkanBlock.ACTIVE)
                && itemRechargeRemaining > 0L) {
            this.durability = 0;
            // Keeps a later end that is already set instead of shortening it.
            if (this.rechargeEndTick <= this.level.getGameTime()) {
                // The carried time is capped at a full recharge: 500 ticks remaining with a
                // 300-tick recharge resumes as 300.
                this.rechargeEndTick = this.level.getGameTime() + Math.min(itemRechargeRemaining, getRechargeTicks());
            }
            syncToClients();
        }

        if (!this.level.isClientSide()) {
            // Modules are refreshed before the activity checks below, because isShieldActive
            // depends on the module counts.
            refreshNetworkModules();
            this.redstoneSuppressed = this.level.hasNeighborSignal(this.worldPosition);
            ShieldJamRegistry.JamInfo jamInfo = ShieldJamRegistry.getJamInfo(this.level, Vec3.atCenterOf(this.worldPosition));
            // Returns early because applyRadarJam has already turned ACTIVE off and pushed an
            // inactive state to the registry.
            if (shouldApplyRadarJam(jamInfo)) {
                applyRadarJam(jamInfo.endTick(), jamInfo.energyDisruptor(), jamInfo.energyScrambler(), jamInfo.shieldBreaker());
                return;
            }
            // ACTIVE copied from the item is dropped when the shield cannot actually run, such as
            // when modules or energy are missing.
            if (state.getValue(KalkanBlock.ACTIVE) && !isShieldActive()) {
                this.level.setBlock(this.worldPosition, state.setValue(KalkanBlock.ACTIVE, false), Block.UPDATE_ALL);
            }
            if (isShieldActive()) {
                playShieldStateEffect(!this.redstoneSuppressed);
            }
        }
        // Runs on both sides whenever the level is set, so the registry learns the placed shield's
        // size and state.
        syncRegistry(isShieldActive());
    }

    public void claimIfMissing(Player player) {
        if (!hasOwner()) {
            setOwner(player);
            syncToClients();
        }
    }

    public void addTrustedPlayer(String playerName) {
        String normalized = normalizeName(playerName);
        // Rejects blank names and names longer than 16 characters, and the owner cannot be added
        // as trusted.
        if (normalized.isBlank() || normalized.length() > 16) {
            return;
        }
        if (this.ownerName != null && normalizeName(this.ownerName).equals(normalized)) {
            return;
        }
        this.trustedPlayers.add(normalized);
        syncToClients();
    }

    public void removeTrustedPlayer(String playerName) {
        // Syncs only when a name was actually removed.
        if (this.trustedPlayers.remove(normalizeName(playerName))) {
            syncToClients();
        }
    }

    public void setAllowMobEntry(boolean allowMobEntry) {
        // Syncs only on a real change, and likewise for the other two flags below.
        if (this.allowMobEntry != allowMobEntry) {
            this.allowMobEntry = allowMobEntry;
            syncToClients();
        }
    }

    public void setAllowPlayerEntry(boolean allowPlayerEntry) {
        if (this.allowPlayerEntry != allowPlayerEntry) {
            this.allowPlayerEntry = allowPlayerEntry;
            syncToClients();
        }
    }

    public void setAllowLeafBreaking(boolean allowLeafBreaking) {
        if (this.allowLeafBreaking != allowLeafBreaking) {
            this.allowLeafBreaking = allowLeafBreaking;
            syncToClients();
        }
    }

    public void cycleShapeMode() {
        // Runs on the server only. The next mode comes from ShieldShapeMode.next.
        if (this.level == null || this.level.isClientSide()) return;

        this.shapeMode = this.shapeMode.next();
        syncToClients();
    }

    public void rollUpgrade(ServerPlayer player) {
        if (this.level == null || this.level.isClientSide()) return;

        // Only upgrades not yet installed can be rolled. When all are owned, no levels are
        // charged.
        List<ShieldUpgrade> candidates = ShieldUpgrade.shieldUpgrades().stream()
                .filter(upgrade -> !hasUpgrade(upgrade))
                .toList();
        if (candidates.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_all_owned"), true);
            return;
        }
        // Levels are spent before the roll. spendLevels has already told the player when they fall
        // short.
        if (!spendLevels(player, UPGRADE_ROLL_LEVEL_COST)) {
            return;
        }

        // Replaces any earlier roll; the levels paid for the earlier roll are not returned.
        this.rolledUpgrade = candidates.get(this.level.random.nextInt(candidates.size()));
        syncToClients();
    }

    public void installRolledUpgrade(ServerPlayer player, int slot) {
        // Bad slots, a missing level and client calls are ignored silently. The checks below each
        // message the player instead.
        if (this.level == null || this.level.isClientSide() || slot < 0 || slot >= getUpgradeSlotCount()) return;

        if (this.rolledUpgrade == null) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_roll_first"), true);
            return;
        }
        if (this.upgrades[slot] != null) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_slot_full"), true);
            return;
        }
        // A rolled upgrade that is already installed is thrown away free of charge.
        if (hasUpgrade(this.rolledUpgrade)) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_already_installed"), true);
            this.rolledUpgrade = null;
            syncToClients();
            return;
        }
        if (!spendLevels(player, UPGRADE_INSTALL_LEVEL_COST)) {
            return;
        }

        this.upgrades[slot] = this.rolledUpgrade;
        // Starts the removal lock for this slot from the current tick.
        this.upgradeLockEndTicks[slot] = this.level.getGameTime() + UPGRADE_LOCK_TICKS;
        this.rolledUpgrade = null;
        // Keeps durability within the maximum after the upgrade set changes, since
        // ENERGY_CAPACITOR alters it.
        this.durability = Math.min(this.durability, getMaxDurability());
        // FIELD_EXPANDER changes the size, so the registry is resynced along with clients.
        syncRegistry(isShieldActive());
        syncToClients();
    }

    public void removeUpgrade(ServerPlayer player, int slot) {
        if (this.level == null || this.level.isClientSide() || slot < 0 || slot >= getUpgradeSlotCount() || this.upgrades[slot] == null) return;

        // Messages the remaining lock time, for example "120" for 120 seconds or "4.2" below ten
        // seconds.
        float lockSeconds = getUpgradeLockSecondsRemaining(slot, 0.0F);
        if (lockSeconds > 0.0F) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_locked", formatSeconds(lockSeconds)), true);
            return;
        }

        this.upgrades[slot] = null;
        this.upgradeLockEndTicks[slot] = 0L;
        // Removing ENERGY_CAPACITOR can lower the maximum. With a base of 600 and 900 stored,
        // energy drops to 600.
        this.durability = Math.min(this.durability, getMaxDurability());
        syncRegistry(isShieldActive());
        syncToClients();
    }

    public void writeToItem(ItemStack stack, HolderLookup.Provider registries, BlockState state) {
        writeToItem(stack, registries, state, false);
    }

    public void writeToItem(ItemStack stack, HolderLookup.Provider registries, BlockState state, boolean clearOwner) {
        // Saves only this entity's custom data, then strips data-component entries so the item
        // carries plain tag fields.
        CompoundTag tag = saveCustomOnly(registries);
        removeComponentsFromTag(tag);
        // Removes the owner and trust list so that the placer can claim the item anew.
        if (clearOwner) {
            clearOwnerData(tag);
        }
        // Converts the absolute recharge end into remaining ticks, because game time will differ
        // when the item is placed again.
        appendPortableData(tag, state);
        BlockItem.setBlockEntityData(stack, getType(), tag);
        // Stores ACTIVE in the item's block-state component, so placement and the tooltip know
        // whether the shield was on.
        stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(KalkanBlock.ACTIVE, state.getValue(KalkanBlock.ACTIVE)));
    }

    public static void appendItemTooltip(ItemStack stack, List<Component> tooltip) {
        // Reads the tier from the item alone. Range extenders are not counted because they are
        // separate network blocks.
        ShieldTier tier = ShieldTier.fromItem(stack.getItem());
        int maxDurability = tier.getMaxDurability();
        int size = getItemShieldSize(stack);
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null) {
            // An item with no data shows its base size and 0 of 0 energy.
            tooltip.add(Component.translatable("tooltip.shieldgrid.size", size, size, size));
            tooltip.add(Component.translatable("tooltip.shieldgrid.durability", 0, 0));
            return;
        }

        CompoundTag tag = data.copyTag();
        // Matches the capacitor by id in the saved upgrade list, mirroring getMaxDurability's
        // +400.
        if (tagHasUpgrade(tag, ShieldUpgrade.ENERGY_CAPACITOR)) {
            maxDurability += 400;
        }
        tooltip.add(Component.translatable("tooltip.shieldgrid.size", size, size, size));
        Boolean activeValue = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                .get(KalkanBlock.ACTIVE);
        // A missing ACTIVE value counts as active, so the durability line is shown.
        boolean active = activeValue == null || activeValue;
        int durabilityValue = tag.contains("Durability") ? tag.getInt("Durability") : 0;

        if (active) {
            tooltip.add(Component.translatable("tooltip.shieldgrid.durability", durabilityValue, maxDurability));
        } else {
            // getLong yields 0 for a missing key. Because of that, an item with no positive
            // remaining time is shown as offline.
            long remainingTicks = tag.getLong("RechargeRemaining");
            if (remainingTicks > 0L) {
                float seconds = remainingTicks / 20.0F;
                tooltip.add(Component.translatable("tooltip.shieldgrid.recharging", formatSeconds(seconds)));
            } else {
                tooltip.add(Component.translatable("tooltip.shieldgrid.item_offline"));
            }
        }
    }

    public static int getItemShieldSize(ItemStack stack) {
        ShieldTier tier = ShieldTier.fromItem(stack.getItem());
        int size = tier.getSize();
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // Mirrors getShieldSize for items: the tier size, plus 6 if the saved upgrades include
        // FIELD_EXPANDER.
        if (data != null && tagHasUpgrade(data.copyTag(), ShieldUpgrade.FIELD_EXPANDER)) {
            size += 6;
        }
        return size;
    }

    private static long getItemRechargeRemaining(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null) {
            return -1L;
        }
        CompoundTag tag = data.copyTag();
        return tag.contains("RechargeRemaining") ? tag.getLong("RechargeRemaining") : -1L;
    }

    public ShieldDurabilityService.DamageResult applyDamage(int damage) {
        // Modules are refreshed before the activity check, so a hit right after a module is
        // removed sees current counts.
        this.refreshNetworkModules();
        // Inactive shields, clients and an unset level absorb nothing and return the EMPTY result.
        if (this.level == null || this.level.isClientSide() || !isShieldActive()) {
            return ShieldDurabilityService.DamageResult.EMPTY;
        }
        int effectiveDamage = adjustIncomingDamage(damage);
        int before = this.durability;
        // The reserve fires only when this hit would empty the shield and the reserve is off
        // cooldown. It then consumes all but 1 energy.
        boolean emergencyReserveTriggered = shouldTriggerEmergencyReserve(effectiveDamage);
        // For example, 30 stored and a 50-point hit with the reserve ready consumes 29 and leaves
        // 1, then starts the 2400-tick cooldown.
        int energyToConsume = emergencyReserveTriggered ? Math.max(0, before - 1) : effectiveDamage;
        this.durability = Math.max(0, before - energyToConsume);
        if (emergencyReserveTriggered) {
            this.emergencyReserveCooldownEndTick = this.level.getGameTime() + EMERGENCY_RESERVE_COOLDOWN_TICKS;
            this.durability = Math.max(1, this.durability);
        }
        // Both timers restart: regen must wait REGEN_IDLE_TICKS, and the interval counter is also
        // reset.
        this.lastDamageTick = this.level.getGameTime();
        this.lastRegenTick = this.level.getGameTime();
        // Logged without its own sync because syncToClients follows immediately.
        addShieldLog("damage", "", effectiveDamage, false);
        syncToClients();
        if (this.level instanceof ServerLevel serverLevel) {
            // Sends the hit to players within 96 blocks of the block centre, carrying the block
            // coordinates and the effective damage.
            PacketDistributor.sendToPlayersNear(
                    serverLevel,
                    null,
                    this.worldPosition.getX() + 0.5D,
                    this.worldPosition.getY() + 0.5D,
                    this.worldPosition.getZ() + 0.5D,
                    96.0D,
                    new ShieldDamagePayload(
                            this.worldPosition.getX(),
                            this.worldPosition.getY(),
                            this.worldPosition.getZ(),
                            effectiveDamage
                    )
            );
        }
        // Granted only when a hit moves energy from 10 or more to below 10.
        if (before >= 10 && this.durability < 10 && this.level instanceof ServerLevel serverLevel) {
            ShieldAdvancements.grantNarrowEscape(serverLevel, this.worldPosition);
        }

        // Depletion turns the shield off and starts the full recharge delay.
        if (this.durability <= 0) {
            deactivate();
        }
        float remainingRatio = getEnergyRatio();
        playDamageEffect(effectiveDamage, remainingRatio);
        // The result reports the effective damage, the remaining fill ratio, and whether the
        // shield is now empty.
        return new ShieldDurabilityService.DamageResult(effectiveDamage, remainingRatio, this.durability <= 0);
    }

    public void addShieldLog(String type, String detail, int damage) {
        // Public logging always syncs clients, unlike the internal calls made during damage and
        // jams.
        addShieldLog(type, detail, damage, true);
    }

    public void applyRadarJam(long endTick) {
        applyRadarJam(endTick, false, false, false);
    }

    public void applyRadarJam(long endTick, boolean energyDisruptor) {
        applyRadarJam(endTick, energyDisruptor, false, false);
    }

    public void applyRadarJam(long endTick, boolean energyDisruptor, boolean energyScrambler, boolean shieldBreaker) {
        if (this.level == null || this.level.isClientSide()) return;

        // The shield breaker lengthens the jam only when energy is below a quarter of maximum.
        boolean shieldBreakerApplies = shieldBreaker && getEnergyRatio() < 0.25F;
        long adjustedEndTick = adjustedRadarJamEndTick(endTick, shieldBreakerApplies);
        // A jam whose adjusted end has already passed does nothing. SIGNAL_GUARD can cause this by
        // cutting 200 ticks.
        if (adjustedEndTick <= this.level.getGameTime()) {
            return;
        }

        // Halves energy once per distinct jam, and never to 0: 301 becomes 150, and 1 stays 1.
        if (energyDisruptor && this.lastEnergyDisruptorJamEndTick != endTick && this.durability > 0) {
            this.durability = Math.max(1, this.durability / 2);
            this.lastEnergyDisruptorJamEndTick = endTick;
        }

        boolean wasActive = getBlockState().getValue(KalkanBlock.ACTIVE);
        // Only a jam ending later than the recorded one extends it. The restore flag survives
        // overlapping jams but is cleared if energy is 0.
        if (adjustedEndTick > this.radarJamEndTick) {
            this.radarJamRestoreActive = (this.radarJamRestoreActive || wasActive) && this.durability > 0;
            this.radarJamEndTick = adjustedEndTick;
        }
        // A shield that will come back on after the jam does not also wait for a recharge.
        if (this.radarJamRestoreActive) {
            this.rechargeEndTick = -1L;
        }
        if (energyScrambler) {
            // Regeneration stays blocked 300 ticks past the adjusted end, and an existing longer
            // block is kept.
            this.activeRegenBlockedUntilTick = Math.max(this.activeRegenBlockedUntilTick, adjustedEndTick + ENERGY_SCRAMBLER_REGEN_BLOCK_TICKS);
        }
        addShieldLog("radar", "", 0, false);

        // Only a shield whose ACTIVE property was on plays the closing effect.
        if (wasActive) {
            this.level.setBlock(this.worldPosition, getBlockState().setValue(KalkanBlock.ACTIVE, false), Block.UPDATE_ALL);
            playShieldStateEffect(false);
        }
        // The registry is told the shield is inactive for the length of the jam.
        syncRegistry(false);
        syncToClients();
    }

    private void addShieldLog(String type, String detail, int damage, boolean sync) {
        if (this.level == null || this.level.isClientSide()) return;

        String normalizedType = sanitizeLogText(type, 24);
        String normalizedDetail = sanitizeLogText(detail, 24);
        // The key combines trimmed type, detail and damage, so only exact repeats within
        // LOG_REPEAT_COOLDOWN_TICKS are dropped.
        String logKey = normalizedType + ":" + normalizedDetail + ":" + damage;
        long now = this.level.getGameTime();
        if (logKey.equals(this.lastLogKey) && now - this.lastLogTick < LOG_REPEAT_COOLDOWN_TICKS) {
            return;
        }

        this.lastLogKey = logKey;
        this.lastLogTick = now;
        // Each entry records the energy left after the event and the maximum at that moment.
        // Negative damage is stored as 0.
        this.damageLog.add(0, new ShieldLogEntry(normalizedType, normalizedDetail, Math.max(0, damage), this.durability, getMaxDurability()));
        // The oldest entries are dropped from the end until the cap is met.
        while (this.damageLog.size() > MAX_DAMAGE_LOG_ENTRIES) {
            this.damageLog.remove(this.damageLog.size() - 1);
        }
        if (sync) {
            syncToClients();
        }
    }

    private void deactivate() {
        if (this.level == null) return;

        // Zeroes energy and starts a full recharge delay from now.
        this.durability = 0;
        this.rechargeEndTick = this.level.getGameTime() + getRechargeTicks();
        // Resetting the regen timer stops energy from being pulled in on the same tick as
        // depletion.
        this.lastRegenTick = this.level.getGameTime();
        this.level.setBlock(this.worldPosition, getBlockState().setValue(KalkanBlock.ACTIVE, false), Block.UPDATE_ALL);
        syncRegistry(false);
        // Connected range extenders are switched off along with the shield.
        updateRangeExtenderStates(false);
        playShieldStateEffect(false);
        syncToClients();
    }

    private void reactivate() {
        if (this.level == null) return;

        if (!hasRequiredModules()) {
            this.rechargeEndTick = this.level.getGameTime() + getRechargeTicks();
            return;
        }
        if (this.durability <= 0) {
            if (this.rechargeEndTick <= this.level.getGameTime()) {
                this.rechargeEndTick = this.level.getGameTime() + getRechargeTicks();
            }
            return;
        }

        this.rechargeEndTick = -1L;
        this.redstoneSuppressed = this.level.hasNeighborSignal(this.worldPosition);
        this.level.setBlock(this.worldPosition, getBlockState().setValue(KalkanBlock.ACTIVE, true), Block.UPDATE_ALL);
        syncRegistry(isShieldActive());
        if (!this.redstoneSuppressed) {
            playShieldStateEffect(true);
        }
        syncToClients();
    }

    private void tickServer(Level level, BlockState state) {
        // Counts are refreshed first, because every later step reads them.
        refreshNetworkModules();
        // Redstone is applied before the jam check, so a powered shield stays suppressed even when
        // a jam ends.
        updateRedstoneSuppression(level, state);
        if (!hasRequiredModules()) {
            disableForMissingModules(level, state);
            return;
        }
        // A running or newly applied jam ends the tick. On the tick a jam expires this returns
        // false and the tick continues.
        if (tickRadarJam(level)) return;
        if (this.redstoneSuppressed) return;
        // An empty shield stays off but still tries to pull energy, which may switch it back on in
        // tickEnergyRegen.
        if (this.durability <= 0) {
            disableForNoEnergy(level, getBlockState());
            tickEnergyRegen(level);
            return;
        }
        // Energy is present but ACTIVE is off, for example after a recharge delay, so the shield
        // tries to turn on.
        if (!getBlockState().getValue(KalkanBlock.ACTIVE)) {
            activateFromNetworkEnergy(level);
        }
        if (getBlockState().getValue(KalkanBlock.ACTIVE)) {
            tickStageParticles(level);
        }

        tickEnergyRegen(level);
        // Extender blocks follow the shield's real activity every tick.
        updateRangeExtenderStates(isShieldActive());
    }

    private void disableForMissingModules(Level level, BlockState state) {
        // Turns the shield off with effects if it was on; otherwise it only repeats the inactive
        // registry and extender state.
        if (state.getValue(KalkanBlock.ACTIVE)) {
            level.setBlock(this.worldPosition, state.setValue(KalkanBlock.ACTIVE, false), Block.UPDATE_ALL);
            syncRegistry(false);
            updateRangeExtenderStates(false);
            playShieldStateEffect(false);
        } else {
            syncRegistry(false);
            updateRangeExtenderStates(false);
        }
        // Unlike the no-energy case, missing modules clear any recharge delay.
        this.rechargeEndTick = -1L;
        syncToClients();
    }

    private void disableForNoEnergy(Level level, BlockState state) {
        if (state.getValue(KalkanBlock.ACTIVE)) {
            level.setBlock(this.worldPosition, state.setValue(KalkanBlock.ACTIVE, false), Block.UPDATE_ALL);
            syncRegistry(false);
            updateRangeExtenderStates(false);
            playShieldStateEffect(false);
        } else {
            syncRegistry(false);
            updateRangeExtenderStates(false);
        }
        syncToClients();
    }

    private void activateFromNetworkEnergy(Level level) {
        // Does nothing without modules or energy, or while powered or jammed. Passing these checks
        // clears any recharge delay.
        if (!hasRequiredModules() || this.durability <= 0 || this.redstoneSuppressed || isRadarJammed()) return;

        this.rechargeEndTick = -1L;
        level.setBlock(this.worldPosition, getBlockState().setValue(KalkanBlock.ACTIVE, true), Block.UPDATE_ALL);
        syncRegistry(isShieldActive());
        updateRangeExtenderStates(true);
        playShieldStateEffect(true);
        syncToClients();
    }

    private boolean tickRadarJam(Level level) {
        // While no jam is recorded, the jam registry is polled for one covering this block's
        // centre.
        if (this.radarJamEndTick <= 0L) {
            ShieldJamRegistry.JamInfo jamInfo = ShieldJamRegistry.getJamInfo(level, Vec3.atCenterOf(this.worldPosition));
            if (shouldApplyRadarJam(jamInfo)) {
                applyRadarJam(jamInfo.endTick(), jamInfo.energyDisruptor(), jamInfo.energyScrambler(), jamInfo.shieldBreaker());
                return true;
            }
            return false;
        }

        // Still jammed while the game time is before the end tick.
        boolean jammed = level.getGameTime() < this.radarJamEndTick;
        if (!jammed) {
            // On expiry the shield turns back on only if it was meant to be restored and still has
            // energy.
            boolean restoreActive = this.radarJamRestoreActive && this.durability > 0;
            this.radarJamEndTick = -1L;
            this.radarJamRestoreActive = false;
            if (restoreActive) {
                this.rechargeEndTick = -1L;
                level.setBlock(this.worldPosition, getBlockState().setValue(KalkanBlock.ACTIVE, true), Block.UPDATE_ALL);
                syncRegistry(isShieldActive());
                updateRangeExtenderStates(isShieldActive());
                if (!this.redstoneSuppressed) {
                    playShieldStateEffect(true);
                }
            } else {
                syncRegistry(false);
                updateRangeExtenderStates(false);
            }
            syncToClients();
        } else {
            // While jammed, the inactive state is reasserted every tick.
            syncRegistry(false);
            updateRangeExtenderStates(false);
        }
        return jammed;
    }

    private void tickEnergyRegen(Level level) {
        int previous = this.durability;
        // Pulls energy only when gates are open, below maximum, and at least 20 ticks after the
        // last gain.
        if (canAcceptGeneratedEnergy() && this.durability < getMaxDurability() && level.getGameTime() - this.lastRegenTick >= getRegenIntervalTicks()) {
            int amount = hasUpgrade(ShieldUpgrade.FLUX_ACCELERATOR) ? 10 : REGEN_AMOUNT;
            // The request is capped by free space: 5 requested with 3 free asks for 3.
            int requested = Math.min(amount, getShieldEnergySpace());
            int extracted = extractModuleEnergy(requested);
            if (extracted > 0) {
                this.durability += extracted;
                // The timer moves only when energy actually arrived, so an empty network is
                // retried next tick.
                this.lastRegenTick = level.getGameTime();
            }
        }

        this.durability = Math.min(this.durability, getMaxDurability());
        // Returns without syncing when nothing changed, so a full or idle shield sends no update
        // each tick.
        if (this.durability == previous) return;

        // The first energy after depletion turns the shield on.
        if (this.durability > 0 && !getBlockState().getValue(KalkanBlock.ACTIVE)) {
            activateFromNetworkEnergy(level);
        }
        syncToClients();
    }

    private void updateRedstoneSuppression(Level level, BlockState state) {
        boolean powered = level.hasNeighborSignal(this.worldPosition);
        // No change in power, but the registry is still refreshed each tick with the current
        // activity.
        if (this.redstoneSuppressed == powered) {
            syncRegistry(isShieldActive());
            return;
        }

        this.redstoneSuppressed = powered;
        BlockState currentState = getBlockState();
        // Gaining power turns ACTIVE off. Losing power turns it on only with energy, modules and
        // no jam.
        if (powered) {
            if (currentState.getValue(KalkanBlock.ACTIVE)) {
                level.setBlock(this.worldPosition, currentState.setValue(KalkanBlock.ACTIVE, false), Block.UPDATE_ALL);
                updateRangeExtenderStates(false);
                playShieldStateEffect(false);
            }
            syncRegistry(false);
        } else {
            if (this.durability > 0 && hasRequiredModules() && !isRadarJammed()) {
                if (!currentState.getValue(KalkanBlock.ACTIVE)) {
                    level.setBlock(this.worldPosition, currentState.setValue(KalkanBlock.ACTIVE, true), Block.UPDATE_ALL);
                    updateRangeExtenderStates(true);
                    playShieldStateEffect(true);
                }
                syncRegistry(isShieldActive());
            } else {
                syncRegistry(false);
                updateRangeExtenderStates(false);
            }
        }
        syncToClients();
    }

    public void refreshNetworkModules() {
        // Runs on the server only. Each call rescans the network around this block.
        if (this.level == null || this.level.isClientSide()) return;
        ShieldEnergyNetwork.Network network = scanEnergyNetwork();
        int previousBonus = this.batteryBonus;
        int previousProjectors = this.moduleProjectorCount;
        int previousBatteries = this.moduleBatteryCount;
        int previousGenerators = this.moduleGeneratorCount;
        int previousCapacitors = this.moduleCapacitorCount;
        int previousRangeExtenders = this.moduleRangeExtenderCount;
        int previousStabilizers = this.moduleStabilizerCount;
        int previousDurability = this.durability;
        this.moduleProjectorCount = network.projectorCount();
        this.moduleBatteryCount = network.batteries().size();
        this.moduleGeneratorCount = network.generators().size();
        this.moduleCapacitorCount = network.capacitorCount();
        this.moduleRangeExtenderCount = network.rangeExtenderCount();
        this.moduleStabilizerCount = network.stabilizerCount();
        // For example, 2 batteries and 1 generator give 2 * 400 + 1 * 100 = 900.
        this.batteryBonus = this.moduleBatteryCount * BATTERY_ENERGY_BONUS
                + this.moduleGeneratorCount * GENERATOR_ENERGY_BONUS;
        // Energy is clamped to the maximum before the change check.
        this.durability = Math.min(this.durability, getMaxDurability());
        // Clients are synced only when a count, the bonus or the clamped energy changed.
        if (this.batteryBonus != previousBonus
                || this.moduleProjectorCount != previousProjectors
                || this.moduleBatteryCount != previousBatteries
                || this.moduleGeneratorCount != previousGenerators
                || this.moduleCapacitorCount != previousCapacitors
                || this.moduleRangeExtenderCount != previousRangeExtenders
                || this.moduleStabilizerCount != previousStabilizers
                || this.durability != previousDurability) {
            this.durability = Math.min(this.durability, getMaxDurability());
            syncToClients();
        }
    }

    private ShieldEnergyNetwork.Network scanEnergyNetwork() {
        return ShieldEnergyNetwork.scan(this.level, this.worldPosition);
    }

    private ShieldEnergyNetwork.Network scanEnergySources() {
        return ShieldEnergyNetwork.scanSources(this.level, this.worldPosition);
    }

    private void updateRangeExtenderStates(boolean active) {
        if (this.level == null || this.level.isClientSide()) return;

        // Only extenders whose ACTIVE property differs are updated. Blocks lacking the property
        // are skipped.
        for (BlockPos pos : scanEnergyNetwork().rangeExtenderPositions()) {
            BlockState state = this.level.getBlockState(pos);
            if (!state.hasProperty(ShieldRangeExtenderBlock.ACTIVE) || state.getValue(ShieldRangeExtenderBlock.ACTIVE) == active) {
                continue;
            }
            this.level.setBlock(pos, state.setValue(ShieldRangeExtenderBlock.ACTIVE, active), Block.UPDATE_ALL);
            if (active) {
                // Activating an extender schedules a block tick 20 ticks later.
                this.level.scheduleTick(pos, state.getBlock(), 20);
            }
        }
    }

    private int extractModuleEnergy(int requestedEnergy) {
        // A request of 0 or less, or an unset level, extracts nothing.
        if (this.level == null || requestedEnergy <= 0) return 0;

        ShieldEnergyNetwork.Network network = scanEnergySources();
        int remaining = requestedEnergy;
        int extracted = 0;

        // Batteries are drained before generators, and each source is asked for more to cover
        // relay loss.
        for (ShieldBatteryBlockEntity battery : network.batteries()) {
            if (remaining <= 0) break;
            int requestedFromBattery = energyNeededFromSource(network, battery.getBlockPos(), remaining);
            int sourceAmount = battery.extractEnergy(requestedFromBattery);
            int delivered = energyDeliveredFromSource(network, battery.getBlockPos(), sourceAmount);
            remaining -= delivered;
            extracted += delivered;
        }

        // Generators cover only what the batteries could not deliver.
        for (ShieldGeneratorBlockEntity generator : network.generators()) {
            if (remaining <= 0) break;
            int requestedFromGenerator = energyNeededFromSource(network, generator.getBlockPos(), remaining);
            int sourceAmount = generator.extractEnergy(requestedFromGenerator);
            int delivered = energyDeliveredFromSource(network, generator.getBlockPos(), sourceAmount);
            remaining -= delivered;
            extracted += delivered;
        }

        return extracted;
    }

    // Each relay hop between the source and the shield keeps 80% of the energy.
    private int energyDeliveredFromSource(ShieldEnergyNetwork.Network network, BlockPos sourcePos, int amount) {
        if (amount <= 0) return 0;

        int delivered = amount;
        int relayDepth = network.relayDepth(sourcePos);
        for (int i = 0; i < relayDepth; i++) {
            // Integer division floors at each hop: 100 across two hops gives 80, then 64.
            delivered = delivered * 80 / 100;
        }
        return Math.max(0, delivered);
    }

    /**
     * Inflates the request by 100/80 per relay hop and rounds up, never asking for less than the
     * request. For example, at one hop, 5 needs ceil(6.25) = 7, and 7 delivers 7 * 80 / 100 = 5.
     */
    private int energyNeededFromSource(ShieldEnergyNetwork.Network network, BlockPos sourcePos, int requestedDelivery) {
        if (requestedDelivery <= 0) return 0;

        double sourceAmount = requestedDelivery;
        int relayDepth = network.relayDepth(sourcePos);
        for (int i = 0; i < relayDepth; i++) {
            sourceAmount = sourceAmount * 100.0D / 80.0D;
        }
        return Math.max(requestedDelivery, (int) Math.ceil(sourceAmount));
    }

    private void playShieldStateEffect(boolean opening) {
        // Effects are sent only from a server level.
        if (!(this.level instanceof ServerLevel serverLevel)) return;

        Vector3f color = effectColorVector();
        double x = this.worldPosition.getX() + 0.5D;
        double y = this.worldPosition.getY() + 0.5D;
        double z = this.worldPosition.getZ() + 0.5D;

        // Opening uses the beacon activate sound at a higher pitch, and closing uses deactivate at
        // a lower pitch.
        serverLevel.playSound(
                null,
                this.worldPosition,
                opening ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS,
                0.8F,
                opening ? 1.4F : 0.75F
        );
        serverLevel.sendParticles(
                opening ? ParticleTypes.END_ROD : ParticleTypes.POOF,
                x,
                y,
                z,
                opening ? 42 : 34,
                0.65D,
                0.65D,
                0.65D,
                opening ? 0.08D : 0.03D
        );
        serverLevel.sendParticles(
                new DustParticleOptions(color, opening ? 1.2F : 0.8F),
                x,
                y,
                z,
                opening ? 18 : 12,
                opening ? 0.55D : 0.35D,
                opening ? 0.55D : 0.35D,
                opening ? 0.55D : 0.35D,
                0.02D
        );
        serverLevel.sendParticles(
                ParticleTypes.PORTAL,
                x,
                y,
                z,
                opening ? 28 : 44,
                opening ? 0.45D : 0.85D,
                opening ? 0.45D : 0.85D,
                opening ? 0.45D : 0.85D,
                opening ? 0.12D : 0.02D
        );
    }

    private void playDamageEffect(int damage, float remainingRatio) {
        if (!(this.level instanceof ServerLevel serverLevel)) return;

        // Hits of 100 or more are intensity 3, hits of 35 to 99 are intensity 2, and smaller hits
        // are intensity 1. For example, 40 damage gives 24 particles with spread 0.75.
        int intensity = damage >= 100 ? 3 : damage >= 35 ? 2 : 1;
        int count = switch (intensity) {
            case 2 -> 24;
            case 3 -> 44;
            default -> 10;
        };
        double spread = switch (intensity) {
            case 2 -> 0.75D;
            case 3 -> 1.15D;
            default -> 0.35D;
        };
        double x = this.worldPosition.getX() + 0.5D;
        double y = this.worldPosition.getY() + 0.5D;
        double z = this.worldPosition.getZ() + 0.5D;
        Vector3f color = effectColorVector();

        // The particle style follows the fill ratio in quarter bands. The lowest band uses fixed
        // red dust and ignores the chosen color.
        if (remainingRatio <= 0.25F) {
            serverLevel.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.05F, 0.2F), 1.25F), x, y, z, count, spread, spread, spread, 0.02D);
            serverLevel.sendParticles(ParticleTypes.WITCH, x, y, z, Math.max(6, count / 3), spread, spread, spread, 0.04D);
        } else if (remainingRatio <= 0.5F) {
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, count, spread, spread, spread, 0.08D);
            serverLevel.sendParticles(new DustParticleOptions(color, 1.0F), x, y, z, Math.max(4, count / 3), spread * 0.65D, spread * 0.65D, spread * 0.65D, 0.02D);
        } else if (remainingRatio <= 0.75F) {
            serverLevel.sendParticles(ParticleTypes.END_ROD, x, y, z, count, spread * 0.8D, spread * 0.8D, spread * 0.8D, 0.04D);
        } else {
            serverLevel.sendParticles(new DustParticleOptions(color, 1.0F), x, y, z, Math.max(4, count / 2), spread * 0.55D, spread * 0.55D, spread * 0.55D, 0.02D);
        }
    }

    private void tickStageParticles(Level level) {
        // Ambient particles appear only when energy is at 75% or less.
        if (!(level instanceof ServerLevel serverLevel) || this.durability <= 0) return;
        float ratio = getEnergyRatio();
        if (ratio > 0.75F) return;

        long now = level.getGameTime();
        // Lower energy means more frequent bursts: every 8 ticks at or below 25%, 14 ticks at or
        // below 50%, and 24 ticks otherwise.
        int interval = ratio <= 0.25F ? 8 : ratio <= 0.5F ? 14 : 24;
        // Adding the packed block position offsets the phase, so separate shields do not emit on
        // the same tick.
        if ((now + this.worldPosition.asLong()) % interval != 0L) return;

        double jitterWidth = 0.55D;
        double x = this.worldPosition.getX() + 0.5D + (level.random.nextDouble() - 0.5D) * jitterWidth;
        double y = this.worldPosition.getY() + 0.5D + (level.random.nextDouble() - 0.5D) * jitterWidth;
        double z = this.worldPosition.getZ() + 0.5D + (level.random.nextDouble() - 0.5D) * jitterWidth;

        if (ratio <= 0.25F) {
            serverLevel.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.0F, 0.25F), 1.0F), x, y, z, 2, 0.12D, 0.12D, 0.12D, 0.01D);
            serverLevel.sendParticles(ParticleTypes.WITCH, x, y, z, 1, 0.08D, 0.08D, 0.08D, 0.01D);
        } else if (ratio <= 0.5F) {
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 2, 0.12D, 0.12D, 0.12D, 0.03D);
        } else {
            serverLevel.sendParticles(new DustParticleOptions(effectColorVector(), 0.75F), x, y, z, 1, 0.08D, 0.08D, 0.08D, 0.01D);
        }
    }

    private Vector3f effectColorVector() {
        int color = getEffectColorRgb();
        // Splits the packed RGB into 0–1 floats. For example, 0xFFFFFF gives (1, 1, 1).
        return new Vector3f(
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F
        );
    }

    private float getEnergyRatio() {
        int maxDurability = getMaxDurability();
        // A zero maximum reads as empty. Otherwise the ratio is clamped to the range 0 to 1.
        if (maxDurability <= 0) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F, (float) this.durability / maxDurability));
    }

    private int adjustIncomingDamage(int damage) {
        if (damage <= 0) return 0;
        if (hasUpgrade(ShieldUpgrade.IMPACT_DAMPENER)) {
            // IMPACT_DAMPENER takes 70% rounded up, with at least 1: 10 becomes 7, and 1 stays 1.
            return Math.max(1, (int) Math.ceil(damage * 0.7D));
        }
        return damage;
    }

    private boolean shouldTriggerEmergencyReserve(int effectiveDamage) {
        return hasUpgrade(ShieldUpgrade.EMERGENCY_RESERVE)
                && effectiveDamage > 0
                && this.durability > 0
                && this.durability - effectiveDamage <= 0
                && (this.emergencyReserveCooldownEndTick <= 0L || this.level.getGameTime() >= this.emergencyReserveCooldownEndTick);
    }

    private int getRegenAmount() {
        return hasUpgrade(ShieldUpgrade.FLUX_ACCELERATOR) ? 10 : REGEN_AMOUNT;
    }

    private int getRegenIntervalTicks() {
        return REGEN_INTERVAL_TICKS;
    }

    private long adjustedRadarJamEndTick(long endTick) {
        return adjustedRadarJamEndTick(endTick, false);
    }

    private long adjustedRadarJamEndTick(long endTick, boolean shieldBreakerApplies) {
        // The shield breaker adds 400 ticks, and SIGNAL_GUARD removes 200. With both, an end of
        // 1000 becomes 1200.
        long adjustedEndTick = shieldBreakerApplies ? endTick + 400L : endTick;
        return hasUpgrade(ShieldUpgrade.SIGNAL_GUARD) ? adjustedEndTick - 200L : adjustedEndTick;
    }

    private boolean spendLevels(ServerPlayer player, int cost) {
        // Creative players pay nothing.
        if (player.getAbilities().instabuild) return true;

        // Players short of levels get a message and nothing is deducted.
        if (player.experienceLevel < cost) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.not_enough_levels", cost), true);
            return false;
        }
        player.giveExperienceLevels(-cost);
        return true;
    }

    private void saveUpgrades(CompoundTag tag) {
        ListTag upgradeList = new ListTag();
        // Only filled slots are written, each with its slot index and lock end.
        for (int slot = 0; slot < MAX_UPGRADE_SLOTS; slot++) {
            ShieldUpgrade upgrade = this.upgrades[slot];
            if (upgrade == null) continue;

            CompoundTag upgradeTag = new CompoundTag();
            upgradeTag.putInt("Slot", slot);
            upgradeTag.putString("Id", upgrade.id());
            upgradeTag.putLong("LockEndTick", this.upgradeLockEndTicks[slot]);
            upgradeList.add(upgradeTag);
        }
        tag.put("Upgrades", upgradeList);
        if (this.rolledUpgrade != null) {
            tag.putString("RolledUpgrade", this.rolledUpgrade.id());
        }
    }

    private void loadUpgrades(CompoundTag tag) {
        // All slots are cleared first, so slots missing from the tag become empty.
        for (int slot = 0; slot < MAX_UPGRADE_SLOTS; slot++) {
            this.upgrades[slot] = null;
            this.upgradeLockEndTicks[slot] = 0L;
        }

        ListTag upgradeList = tag.getList("Upgrades", Tag.TAG_COMPOUND);
        for (int i = 0; i < upgradeList.size(); i++) {
            CompoundTag upgradeTag = upgradeList.getCompound(i);
            int slot = upgradeTag.getInt("Slot");
            ShieldUpgrade upgrade = ShieldUpgrade.byId(upgradeTag.getString("Id"));
            // Entries with a slot out of range, an unknown id, or an id that is not a shield
            // upgrade are skipped.
            if (slot >= 0 && slot < MAX_UPGRADE_SLOTS && upgrade != null && upgrade.isShieldUpgrade()) {
                this.upgrades[slot] = upgrade;
                this.upgradeLockEndTicks[slot] = upgradeTag.getLong("LockEndTick");
            }
        }

        ShieldUpgrade loadedRolled = ShieldUpgrade.byId(tag.getString("RolledUpgrade"));
        // A missing or invalid roll becomes null.
        this.rolledUpgrade = loadedRolled == null || !loadedRolled.isShieldUpgrade() ? null : loadedRolled;
    }

    private void appendPortableData(CompoundTag tag, BlockState state) {
        // Writes -1 when jam-off, active, unloaded, or not recharging. Otherwise it writes the
        // time left: an end of 5000 at tick 4700 saves 300.
        if (this.level == null || isVisuallyOffBecauseOfRadar() || state.getValue(KalkanBlock.ACTIVE) || this.rechargeEndTick <= 0L) {
            tag.putLong("RechargeRemaining", -1L);
            return;
        }
        tag.putLong("RechargeRemaining", Math.max(0L, this.rechargeEndTick - this.level.getGameTime()));
    }

    private boolean isVisuallyOffBecauseOfRadar() {
        // True while a jam holds the shield off and it is set to come back on afterwards.
        return this.level != null && this.radarJamRestoreActive && this.radarJamEndTick > this.level.getGameTime();
    }

    public boolean isOfflineDepleted() {
        // Empty and waiting on a recharge, and not merely jammed or powered. canBreak uses this
        // state to let anyone break the shield.
        return this.durability <= 0
                && this.rechargeEndTick > 0L
                && !isRadarJammed()
                && !this.redstoneSuppressed;
    }

    private static void clearOwnerData(CompoundTag tag) {
        tag.remove("Owner");
        tag.remove("OwnerName");
        tag.remove("TrustedPlayers");
    }

    private void setOwner(Player player) {
        // A different owner starts with an empty trust list. Reclaiming by the same UUID keeps the
        // list.
        if (this.ownerUuid != null && !this.ownerUuid.equals(player.getUUID())) {
            this.trustedPlayers.clear();
        }
        this.ownerUuid = player.getUUID();
        this.ownerName = player.getGameProfile().getName();
    }

    private static String normalizeName(String playerName) {
        // Null becomes empty. "  Name " becomes "name", so that comparisons ignore case and
        // spaces.
        return playerName == null ? "" : playerName.trim().toLowerCase(Locale.ROOT);
    }

    private static String sanitizeLogText(String value, int maxLength) {
        // Trims, then cuts to maxLength characters.
        String clean = value == null ? "" : value.trim();
        if (clean.length() <= maxLength) {
            return clean;
        }
        return clean.substring(0, maxLength);
    }

    private static boolean tagHasUpgrade(CompoundTag tag, ShieldUpgrade upgrade) {
        // Matches by id anywhere in the saved list, regardless of slot.
        ListTag upgrades = tag.getList("Upgrades", Tag.TAG_COMPOUND);
        for (int i = 0; i < upgrades.size(); i++) {
            if (upgrade.id().equals(upgrades.getCompound(i).getString("Id"))) {
                return true;
            }
        }
        return false;
    }

    private static int sanitizeEffectColorIndex(int index) {
        return index >= 0 && index < EFFECT_COLORS.length ? index : 0;
    }

    protected void syncRegistry(boolean active) {
        if (this.level == null) return;

        Vec3 center = Vec3.atCenterOf(this.worldPosition);
        // Registers as active only if no jam is recorded and none currently covers the centre, so
        // an external jam hides the shield even before tickRadarJam records it.
        ShieldRegistry.syncState(
                this.level,
                this.worldPosition,
                center,
                getShieldSize(),
                active && !isRadarJammed() && !isExternalRadarJamActive(center),
                true,
                this
        );
    }

    private boolean isExternalRadarJamActive(Vec3 center) {
        if (this.level == null) return false;

        return shouldApplyRadarJam(ShieldJamRegistry.getJamInfo(this.level, center));
    }

    private boolean shouldApplyRadarJam(ShieldJamRegistry.JamInfo jamInfo) {
        // A jam applies only if its adjusted end lies after the current tick. The shield-breaker
        // extension depends on current energy.
        if (this.level == null) return false;
        boolean shieldBreakerApplies = jamInfo.shieldBreaker() && getEnergyRatio() < 0.25F;
        return adjustedRadarJamEndTick(jamInfo.endTick(), shieldBreakerApplies) > this.level.getGameTime();
    }

    private void syncToClients() {
        if (this.level == null || this.level.isClientSide()) return;

        // setChanged marks the entity for saving. sendBlockUpdated makes the server send
        // getUpdatePacket's data to clients watching the block.
        setChanged();
        this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Durability", this.durability);
        tag.putInt("BatteryBonus", this.batteryBonus);
        tag.putInt("ModuleProjectors", this.moduleProjectorCount);
        tag.putInt("ModuleBatteries", this.moduleBatteryCount);
        tag.putInt("ModuleGenerators", this.moduleGeneratorCount);
        tag.putInt("ModuleCapacitors", this.moduleCapacitorCount);
        tag.putInt("ModuleRangeExtenders", this.moduleRangeExtenderCount);
        tag.putInt("ModuleStabilizers", this.moduleStabilizerCount);
        tag.putLong("RechargeEndTick", this.rechargeEndTick);
        tag.putLong("LastDamageTick", this.lastDamageTick);
        tag.putLong("LastRegenTick", this.lastRegenTick);
        tag.putBoolean("RedstoneSuppressed", this.redstoneSuppressed);
        tag.putLong("RadarJamEndTick", this.radarJamEndTick);
        tag.putBoolean("RadarJamRestoreActive", this.radarJamRestoreActive);
        tag.putInt("EffectColorIndex", getEffectColorIndex());
        tag.putLong("LastEnergyDisruptorJamEndTick", this.lastEnergyDisruptorJamEndTick);
        tag.putLong("EmergencyReserveCooldownEndTick", this.emergencyReserveCooldownEndTick);
        tag.putLong("ActiveRegenBlockedUntilTick", this.activeRegenBlockedUntilTick);
        saveUpgrades(tag);
        tag.putBoolean("AllowPlayerEntry", this.allowPlayerEntry);
        tag.putBoolean("AllowMobEntry", this.allowMobEntry);
        tag.putBoolean("AllowLeafBreaking", this.allowLeafBreaking);
        tag.putString("ShapeMode", this.shapeMode.id());
        if (this.ownerUuid != null) {
            tag.putUUID("Owner", this.ownerUuid);
            tag.putString("OwnerName", this.ownerName == null ? "" : this.ownerName);
        }
        ListTag trusted = new ListTag();
        this.trustedPlayers.forEach(name -> trusted.add(StringTag.valueOf(name)));
        tag.put("TrustedPlayers", trusted);
        ListTag logs = new ListTag();
        for (ShieldLogEntry entry : this.damageLog) {
            CompoundTag log = new CompoundTag();
            log.putString("Type", entry.type());
            log.putString("Detail", entry.detail());
            log.putInt("Damage", entry.damage());
            log.putInt("Energy", entry.energy());
            log.putInt("MaxEnergy", entry.maxEnergy());
            logs.add(log);
        }
        tag.put("DamageLog", logs);
        // Every save also carries RechargeRemaining, which loadAdditional prefers over the
        // absolute RechargeEndTick.
        appendPortableData(tag, getBlockState());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.batteryBonus = tag.getInt("BatteryBonus");
        this.moduleProjectorCount = tag.getInt("ModuleProjectors");
        this.moduleBatteryCount = tag.getInt("ModuleBatteries");
        this.moduleGeneratorCount = tag.getInt("ModuleGenerators");
        this.moduleCapacitorCount = tag.getInt("ModuleCapacitors");
        this.moduleRangeExtenderCount = tag.getInt("ModuleRangeExtenders");
        this.moduleStabilizerCount = tag.getInt("ModuleStabilizers");
        // Upgrades load before energy, because ENERGY_CAPACITOR changes the maximum used to clamp
        // it.
        loadUpgrades(tag);
        this.durability = tag.contains("Durability") ? Math.min(tag.getInt("Durability"), getMaxDurability()) : 0;
        this.lastDamageTick = tag.getLong("LastDamageTick");
        this.lastRegenTick = tag.getLong("LastRegenTick");
        this.redstoneSuppressed = tag.getBoolean("RedstoneSuppressed");
        this.radarJamEndTick = tag.getLong("RadarJamEndTick");
        this.radarJamRestoreActive = tag.getBoolean("RadarJamRestoreActive");
        this.effectColorIndex = sanitizeEffectColorIndex(tag.getInt("EffectColorIndex"));
        this.lastEnergyDisruptorJamEndTick = tag.getLong("LastEnergyDisruptorJamEndTick");
        this.emergencyReserveCooldownEndTick = tag.getLong("EmergencyReserveCooldownEndTick");
        this.activeRegenBlockedUntilTick = tag.getLong("ActiveRegenBlockedUntilTick");
        this.allowMobEntry = tag.getBoolean("AllowMobEntry");
        // A missing player flag copies the mob flag.
        this.allowPlayerEntry = tag.contains("AllowPlayerEntry") ? tag.getBoolean("AllowPlayerEntry") : this.allowMobEntry;
        this.allowLeafBreaking = tag.getBoolean("AllowLeafBreaking");
        this.shapeMode = ShieldShapeMode.byId(tag.getString("ShapeMode"));
        this.ownerUuid = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.ownerName = tag.getString("OwnerName");
        this.trustedPlayers.clear();
        ListTag trusted = tag.getList("TrustedPlayers", Tag.TAG_STRING);
        for (int i = 0; i < trusted.size(); i++) {
            // Names are normalized again, and blank ones are dropped.
            String trustedName = normalizeName(trusted.getString(i));
            if (!trustedName.isBlank()) {
                this.trustedPlayers.add(trustedName);
            }
        }
        this.damageLog.clear();
        ListTag logs = tag.getList("DamageLog", Tag.TAG_COMPOUND);
        for (int i = 0; i < logs.size(); i++) {
            CompoundTag log = logs.getCompound(i);
            this.damageLog.add(new ShieldLogEntry(
                    sanitizeLogText(log.getString("Type"), 24),
                    sanitizeLogText(log.getString("Detail"), 24),
                    Math.max(0, log.getInt("Damage")),
                    Math.max(0, log.getInt("Energy")),
                    Math.max(0, log.getInt("MaxEnergy"))
            ));
        }
        // With a level present, the relative remaining time is turned back into an absolute end
        // tick from the current game time.
        if (tag.contains("RechargeRemaining") && this.level != null) {
            long remaining = tag.getLong("RechargeRemaining");
            if (remaining > 0L) {
                this.rechargeEndTick = this.level.getGameTime() + remaining;
            } else {
                // With no positive time left, an inactive shield that is not held off by a jam
                // starts a full recharge; otherwise no delay is pending.
                this.rechargeEndTick = !getBlockState().getValue(KalkanBlock.ACTIVE) && !isVisuallyOffBecauseOfRadar()
                        ? this.level.getGameTime() + getRechargeTicks()
                        : -1L;
            }
        } else {
            this.rechargeEndTick = tag.getLong("RechargeEndTick");
        }
        // The registry is updated only once a level is known.
        if (this.level != null) {
            syncRegistry(isShieldActive());
        }
    }

    @Override
    public void setRemoved() {
        // The registry entry is marked inactive before removal.
        if (this.level != null) {
            ShieldRegistry.markInactive(this.level, this.worldPosition);
        }
        super.setRemoved();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved state, including owner, trust list, upgrades and log.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Reads the tag through loadAdditional, the same path used for world loads.
        loadAdditional(tag, registries);
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private static String formatSeconds(float seconds) {
        // Ten seconds or more show whole numbers, such as "12". Shorter times show one decimal,
        // such as "4.2".
        if (seconds >= 10.0F) return String.format("%.0f", seconds);
        return String.format("%.1f", seconds);
    }

    /**
     * One log line: event type, detail, damage, and energy and maximum after the event.
     */
    public record ShieldLogEntry(String type, String detail, int damage, int energy, int maxEnergy) {
    }
}
