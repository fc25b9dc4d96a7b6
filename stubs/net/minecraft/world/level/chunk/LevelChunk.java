// Stand-in for Minecraft's LevelChunk: a 16-wide column view onto a level's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    private boolean inside(BlockPos p) {
        return (p.getX() >> 4) == pos.x && (p.getZ() >> 4) == pos.z;
    }

    @Override
    public BlockState getBlockState(BlockPos p) {
        // Outside positions give air here; Minecraft's LevelChunk masks x and z to the chunk
        // instead.
        return inside(p) ? level.getBlockState(p) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos p) {
        return inside(p) ? level.getBlockEntity(p) : null;
    }

    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    public int getMaxBuildHeight() {
        return level.getMaxBuildHeight();
    }
}
