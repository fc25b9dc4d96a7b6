// Stand-in for Sable's ServerSubLevel: a moving structure whose plot blocks live in a server level, placed by a pose the caller sets.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel {
    private final ServerLevel level;
    private final LevelPlot plot;
    private Pose3d pose = Pose3d.identity();
    private Pose3d lastPose = pose;
    private Pose3d tickStartPose = pose;

    public ServerSubLevel(ServerLevel level, BlockPos plotMin, BlockPos plotMax) {
        this.level = level;
        this.plot = new LevelPlot(level, plotMin, plotMax);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    // Between the previous and the current pose.
    public Pose3d renderPose(float partialTick) {
        return lastPose.lerp(pose, partialTick);
    }

    // Stand-in: the caller moves the sub-level during a tick.
    public void setPose(Pose3d pose) {
        this.pose = pose;
    }

    // Host hook, once per tick: the previous pose is where the last tick left the sub-level, so one at rest renders still.
    public void updateLastPose() {
        this.lastPose = this.tickStartPose;
        this.tickStartPose = this.pose;
    }
}
