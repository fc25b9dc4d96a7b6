/*
 * Carries a block position and an action code to the server, encoded as four variable-length ints.
 * The handler defers its work to the main thread and drops the request unless all of these hold:
 * the sender is a server player, the player is within 8 blocks of the block's center, the block
 * holds a shield relay, and the player passes the relay's manage check. Only then does the
 * CLEAR_LINK action clear the relay's link. Any other action value passes the same checks and then
 * does nothing.
 */
package com.altefen.modum.network;

import com.altefen.modum.block.entity.ShieldRelayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShieldRelayPayload(int blockX, int blockY, int blockZ, int action) implements CustomPacketPayload {
    /**
     * Action code for clearing a relay's link, and the only code handle acts on.
     */
    public static final int CLEAR_LINK = 0;
    public static final Type<ShieldRelayPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("shieldgrid", "shield_relay"));
    /**
     * The field order here fixes the wire order (x, y, z, action), and the decoded values go
     * straight into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShieldRelayPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ShieldRelayPayload::blockX,
            ByteBufCodecs.VAR_INT, ShieldRelayPayload::blockY,
            ByteBufCodecs.VAR_INT, ShieldRelayPayload::blockZ,
            ByteBufCodecs.VAR_INT, ShieldRelayPayload::action,
            ShieldRelayPayload::new
    );

    public static ShieldRelayPayload at(BlockPos pos, int action) {
        return new ShieldRelayPayload(pos.getX(), pos.getY(), pos.getZ(), action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ShieldRelayPayload payload, IPayloadContext context) {
        // enqueueWork runs the body on the main game thread, where reading and changing block
        // entities is allowed.
        context.enqueueWork(() -> {
            Player sender = context.player();
            if (!(sender instanceof ServerPlayer player)) {
                return;
            }
            BlockPos pos = new BlockPos(payload.blockX(), payload.blockY(), payload.blockZ());
            // 64.0 is a squared distance, so the limit is 8 blocks from the block center. For
            // example, a player 9 blocks away gives 81, and the request is ignored.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) {
                return;
            }

            BlockEntity blockEntity = player.level().getBlockEntity(pos);
            if (!(blockEntity instanceof ShieldRelayBlockEntity relay)) {
                return;
            }
            // This runs before canManage, so whatever it changes is already in place when the
            // permission check runs.
            relay.claimIfMissing(player);
            if (!relay.canManage(player)) {
                // The overlay flag true shows the message in the action bar rather than in chat.
                player.displayClientMessage(Component.translatable("message.shieldgrid.relay_not_owner"), true);
                return;
            }

            if (payload.action() == CLEAR_LINK) {
                relay.clearLink();
            }
        });
    }
}
