// Stand-in for NeoForge's ServerLifecycleHooks: the running server, set by the launcher.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    // Stand-in: the launcher sets the server it opened.
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
