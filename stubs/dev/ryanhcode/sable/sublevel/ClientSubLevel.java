// Stand-in for Sable's ClientSubLevel: the client copy of a server sub-level, its plot read from the client level.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevel {
    private final ClientLevel level;
    private final ServerSubLevel source;
    private final LevelPlot plot;

    public ClientSubLevel(ClientLevel level, ServerSubLevel source) {
        this.level = level;
        this.source = source;
        this.plot = new LevelPlot(level, source.getPlot().getMin(), source.getPlot().getMax());
    }

    public ClientLevel getLevel() {
        return level;
    }

    public ServerSubLevel getSource() {
        return source;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return source.logicalPose();
    }

    public Pose3d renderPose(float partialTick) {
        return source.renderPose(partialTick);
    }
}
