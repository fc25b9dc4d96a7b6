// Stand-in for Minecraft's ServerPlayer: a server-side player with game mode, connection, advancements and menus.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        this.gameMode = new ServerPlayerGameMode(this);
        // Unlike the game, where connection stays null until the network handler for the logged-in
        // player assigns itself, this stub builds its own listener here.
        this.connection = new ServerGamePacketListenerImpl(server, this);
        this.advancements = new PlayerAdvancements();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    // The open menu sends its changed slots to the client each tick, as the game's player tick does.
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    // Creates the server menu, then hands the written buffer to the client (if one runs and plays as this player) to build its copy.
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider menuProvider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (menuProvider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        int containerId = containerCounter;
        AbstractContainerMenu menu = menuProvider.createMenu(containerId, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraDataWriter.accept(buffer);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        containerMenu = menu;
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.player != null && client.player.getUUID().equals(getUUID())) {
            // This stub hands the menu straight to the in-process client object; the game instead
            // sends an open-screen packet to the client over the connection.
            client.openMenuFromServer(menu.getType(), containerId, menuProvider.getDisplayName(),
                    new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), level().registryAccess()));
            if (client.player.containerMenu != client.player.inventoryMenu) {
                menu.setRemoteMenu(client.player.containerMenu);
            }
        }
        return OptionalInt.of(containerId);
    }
}
