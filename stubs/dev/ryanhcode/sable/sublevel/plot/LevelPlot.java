// Stand-in for Sable's plot: the box of level storage positions that holds a sub-level's blocks and block entities.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class LevelPlot {
    private final Level level;
    private final BlockPos min;
    private final BlockPos max;

    public LevelPlot(Level level, BlockPos corner1, BlockPos corner2) {
        this.level = level;
        this.min = new BlockPos(Math.min(corner1.getX(), corner2.getX()), Math.min(corner1.getY(), corner2.getY()),
                Math.min(corner1.getZ(), corner2.getZ()));
        this.max = new BlockPos(Math.max(corner1.getX(), corner2.getX()), Math.max(corner1.getY(), corner2.getY()),
                Math.max(corner1.getZ(), corner2.getZ()));
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getMin() {
        return min;
    }

    public BlockPos getMax() {
        return max;
    }

    public boolean contains(Vec3 local) {
        return local.x >= min.getX() && local.x < max.getX() + 1
                && local.y >= min.getY() && local.y < max.getY() + 1
                && local.z >= min.getZ() && local.z < max.getZ() + 1;
    }

    public List<BlockEntity> getBlockEntityActors() {
        List<BlockEntity> actors = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof BlockEntitySubLevelActor && !blockEntity.isRemoved()) {
                actors.add(blockEntity);
            }
        }
        return actors;
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        List<PlotChunkHolder> chunks = new ArrayList<>();
        for (int cx = min.getX() >> 4; cx <= max.getX() >> 4; cx++) {
            for (int cz = min.getZ() >> 4; cz <= max.getZ() >> 4; cz++) {
                chunks.add(new PlotChunkHolder(level, new ChunkPos(cx, cz)));
            }
        }
        return chunks;
    }
}
