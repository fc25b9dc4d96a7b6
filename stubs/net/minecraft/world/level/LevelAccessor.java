// Stand-in for Minecraft's LevelAccessor: block writes, time, random and level events of a world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getGameTime();

    void levelEvent(Player player, int type, BlockPos pos, int data);
}
