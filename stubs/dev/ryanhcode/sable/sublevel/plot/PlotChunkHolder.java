// Stand-in for Sable's plot chunk holder: one loaded chunk of a plot.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PlotChunkHolder {
    private final LevelChunk chunk;

    public PlotChunkHolder(Level level, ChunkPos pos) {
        this.chunk = new LevelChunk(level, pos);
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}
