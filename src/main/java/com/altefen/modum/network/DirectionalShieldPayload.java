/*
 * Carries one player command from a client screen to a directional shield controller: a block
 * position, an action code and a string argument. On the server, handle checks that the sender is
 * a server player within 8 blocks, that the block entity is a controller and that the player may
 * manage it, and only then dispatches on the code. The string is read as a slot number or as a
 * boolean, depending on the action, and unknown codes do nothing.
 */
package com.altefen.modum.network;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;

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

public record DirectionalShieldPayload(int blockX, int blockY, int blockZ, int action, String value)
        implements CustomPacketPayload {

    /**
     * These action codes belong to this payload only; ShieldControlPayload uses the same integers
     * for different actions, and the payload TYPE keeps the two apart.
     */
    public static final int ROLL_UPGRADE = 0;
    public static final int INSTALL_UPGRADE = 1;
    public static final int REMOVE_UPGRADE = 2;
    public static final int SET_PLAYER_ENTRY = 3;
    public static final int SET_MOB_ENTRY = 4;
    public static final int CYCLE_EFFECT_COLOR = 5;
    public static final int SET_LEAF_BREAKING = 6;

    public static final CustomPacketPayload.Type<DirectionalShieldPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("shieldgrid", "directional_shield"));

    /**
     * The field order here is the wire order, so both sides must agree, and a field added to the
     * record needs a matching codec entry.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DirectionalShieldPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, DirectionalShieldPayload::blockX,
                    ByteBufCodecs.VAR_INT, DirectionalShieldPayload::blockY,
                    ByteBufCodecs.VAR_INT, DirectionalShieldPayload::blockZ,
                    ByteBufCodecs.VAR_INT, DirectionalShieldPayload::action,
                    ByteBufCodecs.STRING_UTF8, DirectionalShieldPayload::value,
                    DirectionalShieldPayload::new
            );

    public static DirectionalShieldPayload at(BlockPos pos, int action, String value) {
        // STRING_UTF8 cannot encode null, so a null value is sent as an empty string.
        return new DirectionalShieldPayload(pos.getX(), pos.getY(), pos.getZ(), action, value == null ? "" : value);
    }

    public static void handle(DirectionalShieldPayload payload, IPayloadContext context) {
        // enqueueWork moves the body from the network thread onto the main server thread, where
        // the world may be read and changed.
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
            if (!(blockEntity instanceof DirectionalShieldControllerBlockEntity controller)) {
                return;
            }

            // The claim runs before canManage, so any owner it sets is already in place when
            // permission is tested.
            controller.claimIfMissing(player);
            if (!controller.canManage(player)) {
                player.displayClientMessage(Component.translatable("message.shieldgrid.not_owner"), true);
                return;
            }

            switch (payload.action()) {
                case ROLL_UPGRADE -> controller.rollUpgrade(player);
                case INSTALL_UPGRADE -> controller.installRolledUpgrade(player, parseSlot(payload.value()));
                case REMOVE_UPGRADE -> controller.removeUpgrade(player, parseSlot(payload.value()));
                // Boolean.parseBoolean gives true only for "true" in any letter case, and any
                // other text turns the option off.
                case SET_PLAYER_ENTRY -> controller.setAllowPlayerEntry(Boolean.parseBoolean(payload.value()));
                case SET_MOB_ENTRY -> controller.setAllowMobEntry(Boolean.parseBoolean(payload.value()));
                case CYCLE_EFFECT_COLOR -> controller.cycleEffectColor();
                case SET_LEAF_BREAKING -> controller.setAllowLeafBreaking(Boolean.parseBoolean(payload.value()));
                default -> { }
            }
        });
    }

    /**
     * Returns -1 for text that is not an integer: "2" gives 2, while "abc" gives -1, and the
     * controller receives that -1 as the slot.
     */
    private static int parseSlot(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
