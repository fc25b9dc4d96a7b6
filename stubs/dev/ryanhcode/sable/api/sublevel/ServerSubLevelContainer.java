// Stand-in for Sable's server sub-level container: sub-levels per server level, kept in a registry keyed by level;
// tickActors is the host hook that moves each previous pose on and runs sable$tick on the actors of every plot,
// blocksInSphere the explosion hook.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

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

    // Host hook for explosions: plot positions of sub-level blocks whose world centre lies within the radius.
    public static List<BlockPos> blocksInSphere(Level level, Vec3 center, double radius) {
        List<BlockPos> found = new ArrayList<>();
        ServerSubLevelContainer container = level instanceof ServerLevel serverLevel ? BY_LEVEL.get(serverLevel) : null;
        if (container == null) {
            return found;
        }
        for (ServerSubLevel subLevel : container.subLevels) {
            for (BlockPos pos : BlockPos.betweenClosed(subLevel.getPlot().getMin(), subLevel.getPlot().getMax())) {
                if (!level.getBlockState(pos).isAir()
                        && subLevel.logicalPose().transformPosition(Vec3.atCenterOf(pos)).distanceTo(center) <= radius) {
                    found.add(pos.immutable());
                }
            }
        }
        return found;
    }

    // Host hook, once per server tick.
    public static void tickActors(ServerLevel level) {
        ServerSubLevelContainer container = BY_LEVEL.get(level);
        if (container == null) {
            return;
        }
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            subLevel.updateLastPose();
            for (BlockEntity actor : subLevel.getPlot().getBlockEntityActors()) {
                ((BlockEntitySubLevelActor) actor).sable$tick(subLevel);
            }
        }
    }
}
