// Stand-in for Sable's BlockEntitySubLevelActor: a block entity the host ticks once per server tick while it sits on a sub-level.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface BlockEntitySubLevelActor {
    default void sable$tick(ServerSubLevel subLevel) {
    }
}
