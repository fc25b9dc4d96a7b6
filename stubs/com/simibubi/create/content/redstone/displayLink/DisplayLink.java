// Stand-in for Create's display link: reads the text of the source registered for the block entity at a position.
package com.simibubi.create.content.redstone.displayLink;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DisplayLink {
    private DisplayLink() {
    }

    public static List<DisplaySource> sourcesAt(Level level, BlockPos sourcePos) {
        BlockEntity blockEntity = level.getBlockEntity(sourcePos);
        return blockEntity == null ? List.of() : DisplaySource.BY_BLOCK_ENTITY.get(blockEntity.getType());
    }

    // The first registered source's text for a display of the given size; EMPTY when no source fits.
    public static List<MutableComponent> read(Level level, BlockPos sourcePos, DisplayTargetStats stats) {
        List<DisplaySource> sources = sourcesAt(level, sourcePos);
        if (sources.isEmpty()) {
            return DisplaySource.EMPTY;
        }
        return sources.get(0).provideText(new DisplayLinkContext(level, sourcePos), stats);
    }
}
