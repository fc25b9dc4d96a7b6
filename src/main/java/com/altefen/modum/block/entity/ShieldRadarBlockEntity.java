/*
 * Block entity for a radar that starts a jamming field through ShieldJamRegistry, either on a
 * redstone rising edge or on a direct call, and then enters a cooldown stored as an absolute game
 * tick. serverTick registers the radar with ShieldRadarRegistry and then runs tickServer, which
 * clears an expired cooldown and watches for the power edge. Players spend experience levels to
 * roll a random radar upgrade they have not installed, then install it into one of two slots,
 * where it stays locked for a while. Installed upgrades change the range, duration, cooldown and
 * jam flags. Each state change is marked dirty and pushed to clients, and item copies carry the
 * remaining cooldown instead of an absolute tick.
 */
package com.altefen.modum.block.entity;

import com.altefen.modum.ModSounds;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.compat.sable.SableShieldRadarBlockEntity;
import com.altefen.modum.shield.ShieldJamRegistry;
import com.altefen.modum.shield.ShieldRadarRegistry;
import com.altefen.modum.upgrade.ShieldUpgrade;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class ShieldRadarBlockEntity extends BlockEntity {
    public static final int JAM_RANGE_BLOCKS = 60;
    public static final int JAM_DURATION_TICKS = 700;
    public static final int COOLDOWN_TICKS = 3600;
    public static final int RADAR_SPACING_BLOCKS = 100;
    public static final int UPGRADE_ROLL_LEVEL_COST = 5;
    public static final int UPGRADE_INSTALL_LEVEL_COST = 1;
    /**
     * 2400 ticks, which is 120 seconds at 20 ticks per second, counted from install.
     */
    public static final int UPGRADE_LOCK_TICKS = 1200 * 2;
    private static final int MAX_UPGRADE_SLOTS = 2;

    /**
     * -1 means no cooldown; any value of zero or below reads as ready in
     * getCooldownSecondsRemaining.
     */
    private long cooldownEndTick = -1L;
    /**
     * Power state from the previous tick, used to fire only on a rising edge. It is saved, so a
     * radar that was already powered does not fire again after loading.
     */
    private boolean wasPowered;
    private final ShieldUpgrade[] upgrades = new ShieldUpgrade[MAX_UPGRADE_SLOTS];
    /**
     * Absolute game tick until which each slot's upgrade cannot be removed; 0 for empty or freshly
     * cleared slots.
     */
    private final long[] upgradeLockEndTicks = new long[MAX_UPGRADE_SLOTS];
    /**
     * At most one pending rolled upgrade, waiting to be installed; installing it clears it.
     */
    private ShieldUpgrade rolledUpgrade;

    public ShieldRadarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHIELD_RADAR.get(), pos, state);
    }

    public static ShieldRadarBlockEntity create(BlockPos pos, BlockState state) {
        // When the sable mod is loaded, creation is delegated to
        // SableShieldRadarBlockEntity.create; otherwise a plain instance is built.
        if (ModList.get().isLoaded("sable")) {
            return SableShieldRadarBlockEntity.create(pos, state);
        }

        return new ShieldRadarBlockEntity(pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ShieldRadarBlockEntity radar) {
        // Registers on every call, then ticks with the block center as the activation point;
        // subclasses can call tickServer with another level and center.
        ShieldRadarRegistry.register(level, pos, radar);
        radar.tickServer(level, Vec3.atCenterOf(pos));
    }

    public int getJamRangeBlocks() {
        // 60 blocks base, 100 with the long range antenna.
        return JAM_RANGE_BLOCKS + (hasUpgrade(ShieldUpgrade.LONG_RANGE_ANTENNA) ? 40 : 0);
    }

    public float getJamDurationSeconds() {
        // 700 ticks gives 35.0 seconds; with the signal amplifier, 1300 ticks gives 65.0.
        return getJamDurationTicks() / 20.0F;
    }

    public int getJamDurationTicks() {
        return JAM_DURATION_TICKS + (hasUpgrade(ShieldUpgrade.SIGNAL_AMPLIFIER) ? 600 : 0);
    }

    public int getCooldownTicks() {
        // 3600 ticks, or 2700 with the cooldown module; the floor of 20 ticks is not reached by
        // either value.
        return Math.max(20, COOLDOWN_TICKS - (hasUpgrade(ShieldUpgrade.COOLDOWN_MODULE) ? 900 : 0));
    }

    public float getCooldownSecondsRemaining(float partialTick) {
        if (level == null || cooldownEndTick <= 0L) {
            return 0.0F;
        }

        // partialTick smooths the display between ticks: end 1000, game time 980, partialTick 0.5
        // gives (1000 - 980.5) / 20 = 0.975 seconds.
        return Math.max(0.0F, (cooldownEndTick - (level.getGameTime() + partialTick)) / 20.0F);
    }

    public boolean isReady() {
        // A cooldown end of -1 yields 0 remaining, so a radar that was never fired counts as ready
        // once it has a level.
        return level != null && getCooldownSecondsRemaining(0.0F) <= 0.0F;
    }

    public int getUpgradeSlotCount() {
        return MAX_UPGRADE_SLOTS;
    }

    public @Nullable ShieldUpgrade getUpgradeInSlot(int slot) {
        // Out-of-range slots give null instead of throwing.
        return slot >= 0 && slot < MAX_UPGRADE_SLOTS ? upgrades[slot] : null;
    }

    public @Nullable ShieldUpgrade getRolledUpgrade() {
        return rolledUpgrade;
    }

    public boolean hasUpgrade(ShieldUpgrade upgrade) {
        for (ShieldUpgrade installed : upgrades) {
            if (installed == upgrade) {
                return true;
            }
        }
        return false;
    }

    public float getUpgradeLockSecondsRemaining(int slot, float partialTick) {
        if (level == null || slot < 0 || slot >= MAX_UPGRADE_SLOTS) {
            return 0.0F;
        }

        // Empty slots hold a lock end of 0, so the clamp returns 0 for them.
        return Math.max(0.0F, (upgradeLockEndTicks[slot] - (level.getGameTime() + partialTick)) / 20.0F);
    }

    public long getCooldownEndTick() {
        return cooldownEndTick;
    }

    public void restoreCooldownEndTick(long cooldownEndTick) {
        // Only ever extends the cooldown: the value must lie in the future and be later than the
        // current one, so a stale remembered tick cannot shorten or revive it. Clients are synced
        // only when the value changes.
        if (level != null && cooldownEndTick > level.getGameTime() && cooldownEndTick > this.cooldownEndTick) {
            this.cooldownEndTick = cooldownEndTick;
            syncToClients();
        }
    }

    public void activateJammer(@Nullable ServerPlayer player) {
        if (level instanceof ServerLevel serverLevel) {
            // On the client, level is not a ServerLevel, so nothing happens.
            activateJammer(player, serverLevel, Vec3.atCenterOf(worldPosition));
        }
    }

    protected void activateJammer(@Nullable ServerPlayer player, ServerLevel activationLevel, Vec3 activationCenter) {
        if (level == null) {
            return;
        }

        // Spacing is checked before the cooldown, so a radar that is too close reports that even
        // while cooling down. A failed check starts no cooldown.
        if (ShieldRadarRegistry.hasRadarNear(activationLevel, worldPosition, RADAR_SPACING_BLOCKS, worldPosition)) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.shieldgrid.radar_too_close"), true);
            }
            return;
        }

        if (!isReady()) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.shieldgrid.radar_cooling_down"), true);
            }
            return;
        }

        ShieldJamRegistry.activate(
                activationLevel,
                activationCenter,
                getJamRangeBlocks(),
                getJamDurationTicks(),
                hasUpgrade(ShieldUpgrade.ENERGY_DISRUPTOR),
                hasUpgrade(ShieldUpgrade.ENERGY_SCRAMBLER),
                hasUpgrade(ShieldUpgrade.SHIELD_BREAKER)
        );
        // The end tick uses activationLevel's time, which can differ from this block's level in
        // subclasses. It is also stored in the registry, just as setRemoved does.
        cooldownEndTick = activationLevel.getGameTime() + getCooldownTicks();
        ShieldRadarRegistry.rememberCooldown(activationLevel, worldPosition, cooldownEndTick);
        syncToClients();

        // 72 particles, 1.1 blocks above the center, spread 0.75 horizontally and 0.35 vertically,
        // speed 0.025.
        activationLevel.sendParticles(
                ShieldGridMod.SHIELD_RADAR_JAM_PARTICLE.get(),
                activationCenter.x,
                activationCenter.y + 1.10,
                activationCenter.z,
                72,
                0.75,
                0.35,
                0.75,
                0.025
        );
        activationLevel.playSound(
                null,
                BlockPos.containing(activationCenter),
                ModSounds.SHIELD_RADAR_JAM.get(),
                SoundSource.BLOCKS,
                1.0F,
                0.95F
        );

        if (player != null) {
            // Integer division, so 700 ticks shows 35 and 1300 shows 65.
            player.displayClientMessage(Component.translatable("message.shieldgrid.radar_jam_started",
                    getJamDurationTicks() / 20), true);
        }
    }

    public void rollUpgrade(ServerPlayer player) {
        if (level == null || level.isClientSide()) {
            return;
        }

        // Only radar upgrades not already installed are candidates. A pending roll is not
        // excluded, so rolling again can yield the same upgrade, and each roll replaces the last
        // and costs again.
        List<ShieldUpgrade> candidates = ShieldUpgrade.radarUpgrades().stream()
                .filter(upgrade -> !hasUpgrade(upgrade))
                .toList();
        if (candidates.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_all_owned"), true);
            return;
        }

        // Levels are charged only after confirming a candidate exists, so a player who owns
        // everything pays nothing.
        if (!spendLevels(player, UPGRADE_ROLL_LEVEL_COST)) {
            return;
        }

        // Uniform pick among the remaining candidates using the level's random source.
        rolledUpgrade = candidates.get(level.random.nextInt(candidates.size()));
        syncToClients();
    }

    public void installRolledUpgrade(ServerPlayer player, int slot) {
        // An invalid slot is ignored without any message to the player.
        if (level == null || level.isClientSide() || slot < 0 || slot >= MAX_UPGRADE_SLOTS) {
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

        // A pending roll that is already installed is discarded before any levels are charged.
        if (hasUpgrade(rolledUpgrade)) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_already_installed"), true);
            rolledUpgrade = null;
            syncToClients();
            return;
        }

        // Levels are charged last, so every earlier refusal costs nothing.
        if (!spendLevels(player, UPGRADE_INSTALL_LEVEL_COST)) {
            return;
        }

        upgrades[slot] = rolledUpgrade;
        upgradeLockEndTicks[slot] = level.getGameTime() + UPGRADE_LOCK_TICKS;
        rolledUpgrade = null;
        syncToClients();
    }

    public void removeUpgrade(ServerPlayer player, int slot) {
        if (level == null || level.isClientSide() || slot < 0 || slot >= MAX_UPGRADE_SLOTS || upgrades[slot] == null) {
            return;
        }

        // The lock applies to creative players too; only an expired lock allows removal.
        float lockSeconds = getUpgradeLockSecondsRemaining(slot, 0.0F);
        if (lockSeconds > 0.0F) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.upgrade_locked",
                    formatSeconds(lockSeconds)), true);
            return;
        }

        upgrades[slot] = null;
        // Reset to 0 so the emptied slot reports no lock.
        upgradeLockEndTicks[slot] = 0L;
        syncToClients();
    }

    public void writeToItem(ItemStack stack, HolderLookup.Provider registries) {
        // saveCustomOnly writes the saveAdditional data, including CooldownEndTick.
        // appendPortableData then adds CooldownRemaining, which loadAdditional prefers when the
        // block is placed in a level.
        CompoundTag tag = this.saveCustomOnly(registries);
        this.removeComponentsFromTag(tag);
        appendPortableData(tag);
        BlockItem.setBlockEntityData(stack, this.getType(), tag);
    }

    protected void tickServer(Level activationLevel, Vec3 activationCenter) {
        // On expiry the cooldown returns to -1 and the registry entry is cleared, syncing once
        // rather than on every tick.
        if (cooldownEndTick > 0L && activationLevel.getGameTime() >= cooldownEndTick) {
            cooldownEndTick = -1L;
            ShieldRadarRegistry.clearCooldown(activationLevel, worldPosition);
            syncToClients();
        }

        boolean powered = level != null && level.hasNeighborSignal(worldPosition);
        // Fires only when power switches from off to on while ready, with no player to message.
        if (powered && !wasPowered && isReady() && activationLevel instanceof ServerLevel serverLevel) {
            activateJammer(null, serverLevel, activationCenter);
        }
        // Updated every tick, so holding power continuously never refires.
        wasPowered = powered;
    }

    private void syncToClients() {
        if (level == null || level.isClientSide()) {
            return;
        }

        // setChanged marks the block for saving; sendBlockUpdated makes the server send the packet
        // from getUpdatePacket.
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("CooldownEndTick", cooldownEndTick);
        tag.putBoolean("WasPowered", wasPowered);
        saveUpgrades(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Item data carries the remaining ticks instead of an absolute game time.
        if (tag.contains("CooldownRemaining") && level != null) {
            long remaining = tag.getLong("CooldownRemaining");
            // For example, 600 ticks remaining at game time 5000 gives 5600; zero or negative
            // restores -1. Without a level, the absolute CooldownEndTick is used instead.
            cooldownEndTick = remaining > 0L ? level.getGameTime() + remaining : -1L;
        } else {
            cooldownEndTick = tag.getLong("CooldownEndTick");
        }
        wasPowered = tag.getBoolean("WasPowered");
        loadUpgrades(tag);
    }

    @Override
    public void setRemoved() {
        if (level != null) {
            // The cooldown is written to the registry before the position is unregistered.
            ShieldRadarRegistry.rememberCooldown(level, worldPosition, cooldownEndTick);
            ShieldRadarRegistry.unregister(level, worldPosition);
        }
        super.setRemoved();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The client update carries the full saved state, so clients see the cooldown, upgrades
        // and pending roll.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Loads the tag directly, through the same path as disk data.
        loadAdditional(tag, registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries the same data.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private boolean spendLevels(ServerPlayer player, int cost) {
        // Creative players pay nothing and need no levels.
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

    private void saveUpgrades(CompoundTag tag) {
        ListTag upgradeList = new ListTag();
        // Empty slots are left out; the stored slot index keeps an upgrade in slot 1 there even
        // when slot 0 is empty.
        for (int slot = 0; slot < MAX_UPGRADE_SLOTS; slot++) {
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
        // The key is absent when nothing is pending.
        if (rolledUpgrade != null) {
            tag.putString("RolledUpgrade", rolledUpgrade.id());
        }
    }

    private void loadUpgrades(CompoundTag tag) {
        // Cleared first so that slots missing from the tag end up empty instead of keeping older
        // values.
        for (int slot = 0; slot < MAX_UPGRADE_SLOTS; slot++) {
            upgrades[slot] = null;
            upgradeLockEndTicks[slot] = 0L;
        }

        // List entries that are not compound tags are ignored.
        ListTag upgradeList = tag.getList("Upgrades", Tag.TAG_COMPOUND);
        for (int i = 0; i < upgradeList.size(); i++) {
            CompoundTag upgradeTag = upgradeList.getCompound(i);
            int slot = upgradeTag.getInt("Slot");
            ShieldUpgrade upgrade = ShieldUpgrade.byId(upgradeTag.getString("Id"));
            // Entries with an out-of-range slot, an unknown id or a non-radar upgrade are skipped.
            if (slot < 0 || slot >= MAX_UPGRADE_SLOTS || upgrade == null || !upgrade.isRadarUpgrade()) {
                continue;
            }

            upgrades[slot] = upgrade;
            upgradeLockEndTicks[slot] = upgradeTag.getLong("LockEndTick");
        }

        ShieldUpgrade loadedRolled = ShieldUpgrade.byId(tag.getString("RolledUpgrade"));
        // A pending roll is kept only when byId resolves it to a radar upgrade.
        rolledUpgrade = loadedRolled != null && loadedRolled.isRadarUpgrade() ? loadedRolled : null;
    }

    private void appendPortableData(CompoundTag tag) {
        // No level or an expired cooldown writes -1, which loads back as no cooldown.
        if (level != null && cooldownEndTick > level.getGameTime()) {
            tag.putLong("CooldownRemaining", cooldownEndTick - level.getGameTime());
        } else {
            tag.putLong("CooldownRemaining", -1L);
        }
    }

    private static String formatSeconds(float seconds) {
        // At 10 seconds or more, whole seconds are shown, so 57.3 becomes "57"; below that, one
        // decimal is shown, so 4.27 becomes "4.3".
        if (seconds >= 10.0F) {
            return String.format("%.0f", seconds);
        }
        return String.format("%.1f", seconds);
    }
}
