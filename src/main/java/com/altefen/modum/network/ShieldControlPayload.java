/*
 * Carries one command from the shield control screen to a KalkanBlockEntity: a target block
 * position, an action code and a string argument. On the server, handle drops packets that come
 * from non-server players or from more than 8 blocks away, and ignores positions without that
 * block entity. It then lets the shield claim an owner if it has none, refuses non-managers with a
 * status-bar message, and maps the code to one shield method. The string is a player name for
 * trust changes, a boolean for the entry and leaf toggles, or a slot number for upgrade install
 * and removal.
 */
package com.altefen.modum.network;

import com.altefen.modum.block.entity.KalkanBlockEntity;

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

public record ShieldControlPayload(
        int blockX,
        int blockY,
        int blockZ,
        int action,
        String value
) implements CustomPacketPayload {

    /**
     * These integers are the wire values, so changing one means the client sender and this switch
     * must change together; they overlap with DirectionalShieldPayload's codes but do not share
     * their meaning.
     */
    public static final int ADD_TRUSTED = 0;
    public static final int REMOVE_TRUSTED = 1;
    public static final int SET_MOB_ENTRY = 2;
    public static final int ROLL_UPGRADE = 3;
    public static final int INSTALL_UPGRADE = 4;
    public static final int REMOVE_UPGRADE = 5;
    public static final int SET_LEAF_BREAKING = 6;
    public static final int CYCLE_EFFECT_COLOR = 7;
    public static final int SET_PLAYER_ENTRY = 8;
    public static final int CYCLE_SHAPE_MODE = 9;

    public static final CustomPacketPayload.Type<ShieldControlPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("shieldgrid", "shield_control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShieldControlPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ShieldControlPayload::blockX,
                    ByteBufCodecs.VAR_INT, ShieldControlPayload::blockY,
                    ByteBufCodecs.VAR_INT, ShieldControlPayload::blockZ,
                    ByteBufCodecs.VAR_INT, ShieldControlPayload::action,
                    ByteBufCodecs.STRING_UTF8, ShieldControlPayload::value,
                    ShieldControlPayload::new
            );

    public static ShieldControlPayload at(BlockPos pos, int action, String value) {
        // A null argument becomes an empty string because the UTF-8 string codec cannot write
        // null.
        return new ShieldControlPayload(pos.getX(), pos.getY(), pos.getZ(), action, value == null ? "" : value);
    }

    public static void handle(ShieldControlPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player candidate = context.player();
            if (!(candidate instanceof ServerPlayer player)) {
                return;
            }

            BlockPos pos = new BlockPos(payload.blockX(), payload.blockY(), payload.blockZ());
            // A squared distance over 64 to the block centre means farther than 8 blocks; for
            // example, 9 blocks straight along one axis gives 81 and the packet is dropped.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(pos);
            if (!(blockEntity instanceof KalkanBlockEntity shield)) {
                return;
            }

            shield.claimIfMissing(player);
            if (!shield.canManage(player)) {
                // The true flag shows the message above the hotbar instead of in chat.
                player.displayClientMessage(Component.translatable("message.shieldgrid.not_owner"), true);
                return;
            }

            switch (payload.action()) {
                case ADD_TRUSTED -> shield.addTrustedPlayer(payload.value());
                case REMOVE_TRUSTED -> shield.removeTrustedPlayer(payload.value());
                case SET_MOB_ENTRY -> shield.setAllowMobEntry(Boolean.parseBoolean(payload.value()));
                case SET_PLAYER_ENTRY -> shield.setAllowPlayerEntry(Boolean.parseBoolean(payload.value()));
                case SET_LEAF_BREAKING -> shield.setAllowLeafBreaking(Boolean.parseBoolean(payload.value()));
                case ROLL_UPGRADE -> shield.rollUpgrade(player);
                // A non-numeric slot becomes -1 through parseSlot before it reaches the shield.
                case INSTALL_UPGRADE -> shield.installRolledUpgrade(player, parseSlot(payload.value()));
                case REMOVE_UPGRADE -> shield.removeUpgrade(player, parseSlot(payload.value()));
                case CYCLE_EFFECT_COLOR -> shield.cycleEffectColor();
                case CYCLE_SHAPE_MODE -> shield.cycleShapeMode();
                // Unknown action codes are ignored, with no reply to the client.
                default -> { }
            }
        });
    }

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
