// Stand-in for Minecraft's MinecraftServer: holds the server levels and the advancement data.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private int tickCount;

    public MinecraftServer() {
    }

    // Stand-in: called by the ServerLevel constructor; the first level for a dimension stays.
    public void addLevel(ServerLevel level) {
        levels.putIfAbsent(level.dimension(), level);
    }

    // Stand-in helper: the level for a dimension, made when absent.
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel existing = levels.get(dimension);
        return existing != null ? existing : new ServerLevel(this, dimension);
    }

    public ServerLevel overworld() {
        return createLevel(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    // Stand-in: one server tick, ticking every level.
    public void tickServer() {
        tickCount++;
        List<ServerLevel> snapshot = new ArrayList<>(levels.values());
        for (ServerLevel level : snapshot) {
            level.tick();
        }
    }
}
