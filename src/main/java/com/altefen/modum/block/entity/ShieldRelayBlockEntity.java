/*
 * Keeps a two-way link between two relay block entities. linkTo pairs them as a provider end and a
 * receiver end, and clearLink undoes both sides. isLinkValid accepts the pair only while each
 * points at the other with opposite roles and within MAX_LINK_DISTANCE. Each server tick,
 * syncLinkedState sets the block's LINKED property and plays a sound and particle burst whenever
 * validity changes. While a preview window is open, every tenth game tick also draws a particle
 * line from the provider end. Owner id and name decide who may relink, and the link and owner
 * fields reach clients through the save and update tag methods.
 */
package com.altefen.modum.block.entity;

import com.altefen.modum.block.ShieldRelayBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class ShieldRelayBlockEntity extends BlockEntity {
    public static final int MAX_LINK_DISTANCE = 64;
    public static final int ENERGY_LOSS_PERCENT = 20;

    private BlockPos linkedPos;
    private boolean receiverEndpoint;
    private UUID ownerUuid;
    private String ownerName = "";
    /**
     * Game time up to which the link line is drawn; -1 means no preview has been asked for, so
     * shouldShowLinkPreview fails for any non-negative game time.
     */
    private long linkPreviewEndTick = -1L;

    public ShieldRelayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHIELD_RELAY.get(), pos, state);
    }

    /**
     * syncLinkedState runs on every tick but returns at once on the client; the line is drawn only
     * on server ticks whose game time is a multiple of 10, e.g. 1230 but not 1235.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ShieldRelayBlockEntity relay) {
        relay.syncLinkedState();
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (level.getGameTime() % 10L == 0L && relay.shouldShowLinkPreview(level.getGameTime())) {
            relay.spawnLinkParticles(serverLevel);
        }
    }

    /**
     * The first player to reach this becomes owner; later calls change nothing, so an owned relay
     * is never reassigned here.
     */
    public void claimIfMissing(Player player) {
        if (ownerUuid == null) {
            ownerUuid = player.getUUID();
            ownerName = player.getGameProfile().getName();
            syncToClients();
        }
    }

    public boolean canManage(Player player) {
        // Unowned relays and players with instabuild pass no matter who the owner is.
        return ownerUuid == null || player.getAbilities().instabuild || ownerUuid.equals(player.getUUID());
    }

    public String getOwnerName() {
        return ownerName == null || ownerName.isBlank() ? "-" : ownerName;
    }

    @Nullable
    public BlockPos getLinkedPos() {
        return linkedPos;
    }

    public double getLinkedDistance() {
        // Straight-line block distance, e.g. a partner 3 east and 4 up gives 5.0; returns 0.0 when
        // no link is stored.
        return linkedPos == null ? 0.0D : Math.sqrt(linkedPos.distSqr(worldPosition));
    }

    public boolean isLinkValid() {
        if (level == null || linkedPos == null) return false;
        // Squared distances avoid a square root: the limit is 64*64 = 4096, so a partner 64 blocks
        // away on one axis passes and one 65 away (4225) fails.
        if (worldPosition.distSqr(linkedPos) > MAX_LINK_DISTANCE * MAX_LINK_DISTANCE) return false;
        // The partner must be a relay that points back here and holds the other role; a one-sided
        // or same-role link counts as invalid, though linkedPos is still kept.
        return level.getBlockEntity(linkedPos) instanceof ShieldRelayBlockEntity other
                && other.linkedPos != null
                && other.linkedPos.equals(worldPosition)
                && other.receiverEndpoint != receiverEndpoint;
    }

    public boolean isReceiverEndpoint() {
        // A role is reported only while the link is valid, so a broken pair is neither provider
        // nor receiver.
        return isLinkValid() && receiverEndpoint;
    }

    public boolean isProviderEndpoint() {
        return isLinkValid() && !receiverEndpoint;
    }

    public void linkTo(Player player, ShieldRelayBlockEntity other) {
        // Runs only on the server and refuses to link a relay to itself.
        if (level == null || level.isClientSide() || other == this) return;
        // Claiming before the check makes unowned relays the player's own, so the permission test
        // then passes for them.
        claimIfMissing(player);
        other.claimIfMissing(player);
        if (!canManage(player) || !other.canManage(player)) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.relay_not_owner"), true);
            return;
        }
        if (worldPosition.distSqr(other.worldPosition) > MAX_LINK_DISTANCE * MAX_LINK_DISTANCE) {
            player.displayClientMessage(Component.translatable("message.shieldgrid.relay_too_far", MAX_LINK_DISTANCE), true);
            return;
        }

        // Drops any old link on both relays first, so no third relay is left pointing at either of
        // them.
        clearLink();
        other.clearLink();

        linkedPos = other.worldPosition.immutable();
        // The relay this is called on becomes the provider and the other the receiver, the
        // opposite roles isLinkValid requires.
        receiverEndpoint = false;
        other.linkedPos = worldPosition.immutable();
        other.receiverEndpoint = true;
        // Both sides are filled in before syncing so each isLinkValid sees the finished pair and
        // turns LINKED on.
        syncLinkedState();
        other.syncLinkedState();
        showLinkPreview(ShieldRelayBlock.LINK_PREVIEW_TICKS);
        other.showLinkPreview(ShieldRelayBlock.LINK_PREVIEW_TICKS);
        syncToClients();
        other.syncToClients();
        player.displayClientMessage(Component.translatable("message.shieldgrid.relay_linked"), true);
    }

    public void showLinkPreview(int durationTicks) {
        if (level == null || level.isClientSide()) return;
        // Taking the max keeps a longer running preview from being cut short, e.g. an end of 500
        // at time 450 with 20 ticks stays 500.
        linkPreviewEndTick = Math.max(linkPreviewEndTick, level.getGameTime() + durationTicks);
    }

    public void showLinkedPairPreview(int durationTicks) {
        showLinkPreview(durationTicks);
        if (level == null || linkedPos == null) return;
        if (level.getBlockEntity(linkedPos) instanceof ShieldRelayBlockEntity other) {
            other.showLinkPreview(durationTicks);
        }
    }

    public void clearLink() {
        // The partner is cleared only if it still points here, so a relay since linked elsewhere
        // keeps its own link.
        if (level != null && linkedPos != null && level.getBlockEntity(linkedPos) instanceof ShieldRelayBlockEntity other
                && worldPosition.equals(other.linkedPos)) {
            other.linkedPos = null;
            other.receiverEndpoint = false;
            other.syncLinkedState();
            other.syncToClients();
        }
        linkedPos = null;
        receiverEndpoint = false;
        syncLinkedState();
        syncToClients();
    }

    private void syncLinkedState() {
        // Block states without the LINKED property are left untouched.
        if (level == null || level.isClientSide() || !getBlockState().hasProperty(ShieldRelayBlock.LINKED)) return;
        boolean linked = isLinkValid();
        BlockState state = getBlockState();
        // setBlock and the effect run only on a change, so steady ticks cause no block updates or
        // repeated sounds.
        if (state.getValue(ShieldRelayBlock.LINKED) != linked) {
            level.setBlock(worldPosition, state.setValue(ShieldRelayBlock.LINKED, linked), Block.UPDATE_ALL);
            playRelayStateEffect(linked);
        }
    }

    /**
     * Linking gives a higher-pitched beacon activate sound, more and faster particles and extra
     * sparks; unlinking gives a lower deactivate sound and puffs.
     */
    private void playRelayStateEffect(boolean linked) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        double x = worldPosition.getX() + 0.5D;
        double y = worldPosition.getY() + 0.45D;
        double z = worldPosition.getZ() + 0.5D;

        serverLevel.playSound(null, worldPosition,
                linked ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS,
                linked ? 0.55F : 0.45F,
                linked ? 1.65F : 0.80F);

        serverLevel.sendParticles(
                linked ? ParticleTypes.END_ROD : ParticleTypes.POOF,
                x, y, z,
                linked ? 24 : 18,
                0.45D, 0.25D, 0.45D,
                linked ? 0.06D : 0.02D);

        serverLevel.sendParticles(
                new DustParticleOptions(new Vector3f(0.20F, 0.95F, 1.00F), linked ? 1.0F : 0.65F),
                x, y, z,
                linked ? 12 : 8,
                0.35D, 0.20D, 0.35D,
                0.02D);

        if (linked) {
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 14, 0.35D, 0.18D, 0.35D, 0.05D);
        }
    }

    private void spawnLinkParticles(ServerLevel serverLevel) {
        // Only the provider draws, so a pair's line is not drawn twice.
        if (!isProviderEndpoint() || linkedPos == null) return;
        Vec3 from = Vec3.atCenterOf(worldPosition);
        Vec3 to = Vec3.atCenterOf(linkedPos);
        double distance = from.distanceTo(to);
        // One point per 2.5 blocks, clamped to 2..24: a 10-block link gives 4 points and the loop,
        // skipping both ends, places 3 particles at 1/4, 2/4 and 3/4 of the way.
        int points = Math.max(2, Math.min(24, (int) Math.ceil(distance / 2.5D)));

        for (int i = 1; i < points; i++) {
            double progress = i / (double) points;
            Vec3 point = from.lerp(to, progress);
            serverLevel.sendParticles(ParticleTypes.END_ROD,
                    point.x, point.y, point.z,
                    1,
                    0.01D, 0.01D, 0.01D,
                    0.0D);
        }
    }


    private boolean shouldShowLinkPreview(long gameTime) {
        // The end tick is inclusive.
        return isLinkValid() && gameTime <= linkPreviewEndTick;
    }

    private void syncToClients() {
        if (level == null || level.isClientSide()) return;
        // setChanged marks the chunk for saving, and sendBlockUpdated makes the server send the
        // update packet to clients.
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Link position and role are written only together; loadAdditional treats a missing
        // LinkedX as no link.
        if (linkedPos != null) {
            tag.putInt("LinkedX", linkedPos.getX());
            tag.putInt("LinkedY", linkedPos.getY());
            tag.putInt("LinkedZ", linkedPos.getZ());
            tag.putBoolean("ReceiverEndpoint", receiverEndpoint);
        }
        if (ownerUuid != null) {
            tag.putUUID("Owner", ownerUuid);
            tag.putString("OwnerName", ownerName == null ? "" : ownerName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        linkedPos = tag.contains("LinkedX")
                ? new BlockPos(tag.getInt("LinkedX"), tag.getInt("LinkedY"), tag.getInt("LinkedZ"))
                : null;
        // Missing keys read as false and an empty string, so an unlinked or unowned relay loads
        // with defaults.
        receiverEndpoint = tag.getBoolean("ReceiverEndpoint");
        ownerUuid = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Clients get the same link and owner fields that are saved to disk.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create builds the packet from getUpdateTag, so it carries the fields written by
        // saveAdditional.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
