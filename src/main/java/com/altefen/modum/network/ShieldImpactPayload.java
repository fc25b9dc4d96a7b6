/*
 * Sent from server to client when something hits a shield, so the client can draw the impact from
 * the exact hit point, struck face, surface normal, damage, an energy ratio and an effect colour.
 * A hand-written codec serialises the ten fields. handle rebuilds the vectors and the Direction
 * before it queues ShieldImpactManager.spawn on the client's main thread.
 */
package com.altefen.modum.network;

import com.altefen.modum.client.shield.ShieldImpactManager;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShieldImpactPayload(
        double hitX,
        double hitY,
        double hitZ,
        int face,
        double normalX,
        double normalY,
        double normalZ,
        int damage,
        float energyRatio,
        int effectColor
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShieldImpactPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("shieldgrid", "shield_impact"));

    /**
     * decode must read the fields in exactly the order and width that encode writes them, because
     * any mismatch shifts every later read; the six doubles plus one float take 52 bytes before
     * the three VarInts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShieldImpactPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ShieldImpactPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new ShieldImpactPayload(
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readVarInt(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readVarInt(),
                            buffer.readFloat(),
                            buffer.readVarInt()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ShieldImpactPayload payload) {
                    buffer.writeDouble(payload.hitX());
                    buffer.writeDouble(payload.hitY());
                    buffer.writeDouble(payload.hitZ());
                    // face is Direction's 3D data value: 0 to 5 for down, up, north, south, west
                    // and east.
                    buffer.writeVarInt(payload.face());
                    buffer.writeDouble(payload.normalX());
                    buffer.writeDouble(payload.normalY());
                    buffer.writeDouble(payload.normalZ());
                    buffer.writeVarInt(payload.damage());
                    // The float is sent at full precision, and nothing here clamps it to a range.
                    buffer.writeFloat(payload.energyRatio());
                    buffer.writeVarInt(payload.effectColor());
                }
            };

    public static void handle(ShieldImpactPayload payload, IPayloadContext context) {
        // from3DDataValue takes the value modulo 6 and then its absolute value, so an out-of-range
        // 7 becomes 1 (up) instead of throwing.
        context.enqueueWork(() -> ShieldImpactManager.spawn(
                new Vec3(payload.hitX(), payload.hitY(), payload.hitZ()),
                Direction.from3DDataValue(payload.face()),
                new Vec3(payload.normalX(), payload.normalY(), payload.normalZ()),
                payload.damage(),
                payload.energyRatio(),
                payload.effectColor()
        ));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
