package com.altefen.modum;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * Starts the stand-in game once per test JVM and acts as a player through the game's entry points.
 * Each test class works in its own area of the shared world so that shields do not overlap.
 */
public final class GameTestSupport {
    private GameTestSupport() {
    }

    public static StandInLauncher game() {
        // game() and clientGame() differ only in the flag passed to StandInLauncher.start.
        return StandInLauncher.start(false);
    }

    public static StandInLauncher clientGame() {
        return StandInLauncher.start(true);
    }

    public static ServerLevel level() {
        return game().level();
    }

    /** Places the block item at pos as the player would: clicking the top face of the block below. */
    public static InteractionResult place(ServerPlayer player, ItemLike item, BlockPos pos) {
        return place(player, new ItemStack(item), pos);
    }

    public static InteractionResult place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        // The stack goes into the main hand as well, because useItemOn is given both the hand and
        // the stack.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Clicking the UP face of the block below puts the placed block at pos itself.
        return player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos.below(), false));
    }

    /** Lays stone under pos (the world's floor ends near the origin) and places the item on it as the player. */
    public static InteractionResult put(ServerPlayer player, ItemStack stack, BlockPos pos) {
        // UPDATE_ALL notifies neighbours and clients, as a normal placement would.
        player.level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        return place(player, stack, pos);
    }

    public static InteractionResult put(ServerPlayer player, ItemLike item, BlockPos pos) {
        return put(player, new ItemStack(item), pos);
    }

    /** A shield battery item holding energy, as a broken battery drops it. */
    public static ItemStack chargedBattery(int energy) {
        ItemStack stack = new ItemStack(ShieldGridMod.SHIELD_BATTERY.get());
        CompoundTag tag = new CompoundTag();
        // Energy is stored in the item's block entity data under StoredEnergy, so placing the item
        // carries it into the new battery.
        tag.putInt("StoredEnergy", energy);
        BlockItem.setBlockEntityData(stack, ModBlockEntities.SHIELD_BATTERY.get(), tag);
        return stack;
    }

    /** A box shield as the mod wants it: controller at c, projector east, stabilizer west, a full battery north. */
    public static KalkanBlockEntity build(ServerPlayer player, ItemLike controller, BlockPos c) {
        put(player, controller, c);
        put(player, ShieldGridMod.SHIELD_PROJECTOR.get(), c.east());
        put(player, ShieldGridMod.SHIELD_STABILIZER.get(), c.west());
        put(player, chargedBattery(400), c.north());
        // This cast fails if a placement was refused and no KalkanBlockEntity stands at c.
        return (KalkanBlockEntity) player.level().getBlockEntity(c);
    }

    /** Directional controller at c with a directional projector east (the wall stands 3 blocks east of c) and a battery west, risen. */
    public static DirectionalShieldControllerBlockEntity wall(ServerPlayer player, BlockPos c) {
        put(player, ShieldGridMod.DIRECTIONAL_SHIELD_CONTROLLER_ITEM.get(), c);
        put(player, ShieldGridMod.DIRECTIONAL_SHIELD_PROJECTOR_ITEM.get(), c.east());
        put(player, chargedBattery(400), c.west());
        // 200 ticks (10 seconds at 20 per second) let the wall rise before the controller is
        // returned.
        game().tick(200);
        return (DirectionalShieldControllerBlockEntity) player.level().getBlockEntity(c);
    }

    /** Right-clicks the block at pos with an empty hand. */
    public static InteractionResult use(ServerPlayer player, BlockPos pos) {
        // An empty hand makes the block's own use action run, rather than an item's.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
