/*
 * Carries a radar command from client to server: activating the jammer, or rolling, installing or
 * removing an upgrade in a given slot. handle runs on the main server thread and drops senders
 * that are not server players or are farther than 8 blocks from the block centre. When a
 * ShieldRadarBlockEntity is at the position, it calls the matching method with the player. Unlike
 * the string-based payloads, this one sends the slot as an int.
 */
package com.altefen.modum.network;

import com.altefen.modum.block.entity.ShieldRadarBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShieldRadarPayload(int blockX, int blockY, int blockZ, int action, int slot) implements CustomPacketPayload {

    /**
     * These are the wire values for action, so senders and the switch in handle must use the same
     * numbers.
     */
    public static final int ACTIVATE = 0;
    public static final int ROLL_UPGRADE = 1;
    public static final int INSTALL_UPGRADE = 2;
    public static final int REMOVE_UPGRADE = 3;

    public static final CustomPacketPayload.Type<ShieldRadarPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("shieldgrid", "shield_radar"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShieldRadarPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ShieldRadarPayload::blockX,
                    ByteBufCodecs.VAR_INT, ShieldRadarPayload::blockY,
                    ByteBufCodecs.VAR_INT, ShieldRadarPayload::blockZ,
                    ByteBufCodecs.VAR_INT, ShieldRadarPayload::action,
                    ByteBufCodecs.VAR_INT, ShieldRadarPayload::slot,
                    ShieldRadarPayload::new
            );

    public static ShieldRadarPayload at(BlockPos pos) {
        // ACTIVATE ignores the slot, so -1 fills it; as a VarInt, -1 costs five bytes because it
        // is written as an unsigned 32-bit value.
        return new ShieldRadarPayload(pos.getX(), pos.getY(), pos.getZ(), ACTIVATE, -1);
    }

    /**
     * The action is not checked here, so any code can be sent, and handle ignores the ones it does
     * not know.
     */
    public static ShieldRadarPayload upgradeAt(BlockPos pos, int action, int slot) {
        return new ShieldRadarPayload(pos.getX(), pos.getY(), pos.getZ(), action, slot);
    }

    public static void handle(ShieldRadarPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player candidate = context.player();
            if (!(candidate instanceof ServerPlayer player)) {
                return;
            }

            BlockPos pos = new BlockPos(payload.blockX(), payload.blockY(), payload.blockZ());
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) {
                return;
            }

            BlockEntity blockEntity = player.level().getBlockEntity(pos);
            if (blockEntity instanceof ShieldRadarBlockEntity radar) {
                switch (payload.action()) {
                    case ACTIVATE -> radar.activateJammer(player);
                    case ROLL_UPGRADE -> radar.rollUpgrade(player);
                    case INSTALL_UPGRADE -> radar.installRolledUpgrade(player, payload.slot());
                    case REMOVE_UPGRADE -> radar.removeUpgrade(player, payload.slot());
                    // Unknown codes, like positions without a radar, end with no effect and no
                    // reply.
                    default -> {
                    }
                }
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
