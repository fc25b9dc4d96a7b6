package com.altefen.modum.compat;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Builds a box shield as a player would: controller, projector, stabilizer and a charged battery in one network. */
final class CompatShields {
    private CompatShields() {
    }

    /** Places the four blocks in a row along +x from pos, each on a stone block set below it. */
    static KalkanBlockEntity build(ServerPlayer player, BlockPos pos, int energy) {
        // With no mode given the shield is built as a box.
        return build(player, pos, energy, "box");
    }

    /** The controller item carries its energy and shape mode, as a broken shield's item does. */
    static KalkanBlockEntity build(ServerPlayer player, BlockPos pos, int energy, String shapeMode) {
        ItemStack controller = new ItemStack(ShieldGridMod.SHIELD_CONTROLLER_ITEM.get());
        CompoundTag shieldData = new CompoundTag();
        shieldData.putInt("Durability", energy);
        shieldData.putString("ShapeMode", shapeMode);
        BlockItem.setBlockEntityData(controller, ModBlockEntities.KALKAN.get(), shieldData);
        ItemStack battery = GameTestSupport.chargedBattery(400);

        ItemStack[] stacks = {new ItemStack(ShieldGridMod.SHIELD_PROJECTOR_ITEM.get()),
                new ItemStack(ShieldGridMod.SHIELD_STABILIZER_ITEM.get()), battery, controller};
        for (int i = 0; i < stacks.length; i++) {
            // Reversed order: i = 0 puts the projector at pos + 3 and i = 3 puts the controller at
            // pos itself, placed last after the other three, which is where the block entity is
            // read back.
            BlockPos at = pos.offset(stacks.length - 1 - i, 0, 0);
            // Stone goes only where there is air, so an existing floor such as a sub-level deck is
            // kept.
            if (player.level().getBlockState(at.below()).isAir()) {
                player.level().setBlock(at.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
            GameTestSupport.place(player, stacks[i], at);
        }
        // The cast takes whatever block entity class the controller gets, so on a sub-level this
        // is the subclass the caller may check for.
        return (KalkanBlockEntity) player.level().getBlockEntity(pos);
    }
}
