// Stand-in for Sable's SubLevelContainerHolder: implemented by Level; answers the level's sub-level container.
package dev.ryanhcode.sable.mixinterface.plot;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;

public interface SubLevelContainerHolder {
    default SubLevelContainer sable$getPlotContainer() {
        if (this instanceof ServerLevel level) {
            return ServerSubLevelContainer.getContainer(level);
        }
        if (this instanceof ClientLevel level) {
            return ClientSubLevelContainer.getContainer(level);
        }
        return null;
    }
}
