// Stand-in for Sable's sub-level container: the sub-levels of one level.
package dev.ryanhcode.sable.api.sublevel;

import java.util.List;

public abstract class SubLevelContainer {
    public abstract List<?> getAllSubLevels();
}
