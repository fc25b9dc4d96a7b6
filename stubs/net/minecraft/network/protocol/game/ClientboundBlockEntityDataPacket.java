// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: built from a block entity's update tag; keeps nothing.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    /**
     * The arguments are dropped here. Minecraft's packet stores the position, type and tag for the
     * client.
     */
    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be,
            BiFunction<BlockEntity, RegistryAccess, CompoundTag> tagGetter) {
        RegistryAccess access = be.getLevel() != null ? be.getLevel().registryAccess() : RegistryAccess.BUILTIN;
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), tagGetter.apply(be, access));
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return create(be, BlockEntity::getUpdateTag);
    }
}
