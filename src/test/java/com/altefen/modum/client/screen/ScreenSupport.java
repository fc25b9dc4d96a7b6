package com.altefen.modum.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.altefen.modum.GameTestSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.StandInLauncher;

/** The client's player on the server, building blocks and clicking the open screen's widgets. */
final class ScreenSupport {
    private ScreenSupport() {
    }

    /** The server player the client plays as (the first player added once the client runs). */
    static ServerPlayer player() {
        StandInLauncher game = GameTestSupport.clientGame();
        Minecraft mc = Minecraft.getInstance();
        // The player is added only once. Later calls find the same player by the client's UUID, so
        // all tests share it.
        ServerPlayer player = mc.player == null ? game.addPlayer("Steve")
                : (ServerPlayer) game.level().getPlayerByUUID(mc.player.getUUID());
        // Reset to survival on every call, because tests share this player.
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Kept across tests, so the second player is added only once.
     */
    private static ServerPlayer other;

    /** A second player, not the client's. */
    static ServerPlayer other() {
        // Makes sure the client's player exists first, so it is the first player added.
        player();
        if (other == null) {
            other = GameTestSupport.clientGame().addPlayer("Rival");
        }
        return other;
    }

    static void standAt(ServerPlayer player, BlockPos pos) {
        // Centred in x and z only; the player stands at the bottom of the block.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /** Left-clicks the centre of the first widget whose message is the text. */
    static void click(String text) {
        Minecraft mc = Minecraft.getInstance();
        for (Renderable r : mc.screen.renderables()) {
            if (r instanceof AbstractWidget w && w.getMessage().getString().equals(text)) {
                // Button 0 is the left mouse button.
                mc.screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
                return;
            }
        }
        // The failure lists the strings of the last rendered frame, to show what was on screen.
        throw new AssertionError("no widget '" + text + "' in " + Minecraft.getInstance().lastGui.strings());
    }

    static void clickAt(double x, double y) {
        Minecraft.getInstance().screen.mouseClicked(x, y, 0);
    }

    static void type(String text) {
        for (char c : text.toCharArray()) {
            Minecraft.getInstance().screen.charTyped(c, 0);
        }
    }

    static String lastMessage(ServerPlayer player) {
        // Returns an empty string when the player has received no message.
        return player.messages.isEmpty() ? "" : player.messages.get(player.messages.size() - 1).getString();
    }

    /** Renders a frame (checking that the screen dims the world behind it once) and returns its strings. */
    static java.util.List<String> drawn() {
        Minecraft.getInstance().frame();
        GuiGraphics gui = Minecraft.getInstance().lastGui;
        // Exactly one fill in this colour is allowed, so a screen that draws its background twice
        // fails here.
        assertEquals(1, gui.fills.stream().filter(f -> f.color() == 0x80101010).count(), "background drawn once");
        return gui.strings();
    }
}
