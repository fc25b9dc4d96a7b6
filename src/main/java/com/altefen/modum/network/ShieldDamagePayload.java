/*
 * Sent from server to client to show a damage number at a shield block. The position and amount
 * travel as four VarInts, and handle queues ShieldDamageIndicatorManager.spawn on the client's
 * main thread so the indicator is created outside the network thread.
 */
package com.altefen.modum.network;

import com.altefen.modum.client.shield.ShieldDamageIndicatorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShieldDamagePayload(
        int blockX,
        int blockY,
        int blockZ,
        int damage
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShieldDamagePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("shieldgrid", "shield_damage"));

    /**
     * VarInt keeps small values short, using one byte for 0 to 127, but a negative coordinate or
     * damage always takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShieldDamagePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ShieldDamagePayload::blockX,
                    ByteBufCodecs.VAR_INT, ShieldDamagePayload::blockY,
                    ByteBufCodecs.VAR_INT, ShieldDamagePayload::blockZ,
                    ByteBufCodecs.VAR_INT, ShieldDamagePayload::damage,
                    ShieldDamagePayload::new
            );

    public static void handle(ShieldDamagePayload payload, IPayloadContext context) {
        // The position is rebuilt as a BlockPos on arrival; the block itself is not looked up
        // here.
        context.enqueueWork(() -> ShieldDamageIndicatorManager.spawn(
                new BlockPos(payload.blockX(), payload.blockY(), payload.blockZ()),
                payload.damage()
        ));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
