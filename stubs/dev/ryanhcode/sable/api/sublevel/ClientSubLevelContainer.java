// Stand-in for Sable's ClientSubLevelContainer: client copies of the server's sub-levels, per client level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevelContainer extends SubLevelContainer {
    private static final Map<ClientLevel, ClientSubLevelContainer> BY_LEVEL = new WeakHashMap<>();
    private final ClientLevel level;
    private final List<ClientSubLevel> subLevels = new ArrayList<>();

    private ClientSubLevelContainer(ClientLevel level) {
        this.level = level;
    }

    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return level == null ? null : BY_LEVEL.computeIfAbsent(level, ClientSubLevelContainer::new);
    }

    @Override
    public List<ClientSubLevel> getAllSubLevels() {
        return List.copyOf(subLevels);
    }

    // Stand-in sync: keeps one client sub-level per server sub-level, dropping those the server removed.
    public void mirror(ServerSubLevelContainer server) {
        List<ServerSubLevel> sources = server.getAllSubLevels();
        subLevels.removeIf(sub -> !sources.contains(sub.getSource()));
        for (ServerSubLevel source : sources) {
            if (subLevels.stream().noneMatch(sub -> sub.getSource() == source)) {
                subLevels.add(new ClientSubLevel(level, source));
            }
        }
    }
}
