// Stand-in for Sable's server sub-level container: sub-levels per server level, kept in a registry keyed by level;
// tickActors is the host hook that runs sable$tick on the actors of every plot.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ServerSubLevelContainer extends SubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> BY_LEVEL = new WeakHashMap<>();
    private final ServerLevel level;
    private final List<ServerSubLevel> subLevels = new ArrayList<>();

    private ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, ServerSubLevelContainer::new);
    }

    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        return List.copyOf(subLevels);
    }

    public ServerSubLevel createSubLevel(BlockPos plotMin, BlockPos plotMax) {
        ServerSubLevel subLevel = new ServerSubLevel(level, plotMin, plotMax);
        subLevels.add(subLevel);
        return subLevel;
    }

    public void removeSubLevel(ServerSubLevel subLevel) {
        subLevels.remove(subLevel);
    }

    // Host hook, once per server tick.
    public static void tickActors(ServerLevel level) {
        ServerSubLevelContainer container = BY_LEVEL.get(level);
        if (container == null) {
            return;
        }
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            for (BlockEntity actor : subLevel.getPlot().getBlockEntityActors()) {
                ((BlockEntitySubLevelActor) actor).sable$tick(subLevel);
            }
        }
    }
}
