package com.altefen.modum;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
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
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos.below(), false));
    }

    /** Right-clicks the block at pos with an empty hand. */
    public static InteractionResult use(ServerPlayer player, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
