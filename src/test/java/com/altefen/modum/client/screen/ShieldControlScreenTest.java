/*
 * Drives the shield controller screen through a running client. Each test builds a charged box
 * shield at its own x, right-clicks the controller open, clicks widgets by label or position and
 * checks the block entity after each step. Together they cover the trusted-name rules, the entry
 * and leaf toggles, colour and shape, the level costs and the lock on upgrades, and the server
 * turning away a non-owner's request.
 */
package com.altefen.modum.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.network.ShieldControlPayload;
import com.altefen.modum.shield.ShieldShapeMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class ShieldControlScreenTest {
    /**
     * Panel corner for a 330 by 208 screen centred in 427 by 240: (427 - 330) / 2 = 48 and (240 -
     * 208) / 2 = 16.
     */
    private static final int LEFT = (427 - 330) / 2;
    private static final int TOP = (240 - 208) / 2;

    private static KalkanBlockEntity openShield(ServerPlayer player, BlockPos pos) {
        ScreenSupport.standAt(player, pos.offset(0, 0, -3));
        KalkanBlockEntity shield = GameTestSupport.build(player, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), pos);
        // Thirty ticks after building let the shield come up with energy from its battery before
        // the screen opens, which the first test asserts.
        GameTestSupport.game().tick(30);
        GameTestSupport.use(player, pos);
        return shield;
    }

    @Test
    void ownerOpensTheControlScreenAndTrustsANameAndTogglesEntry() {
        ServerPlayer player = ScreenSupport.player();
        KalkanBlockEntity shield = openShield(player, new BlockPos(5150, 65, 0));

        assertInstanceOf(ShieldControlScreen.class, Minecraft.getInstance().screen);
        List<String> drawn = ScreenSupport.drawn();
        assertTrue(shield.getDurability() > 0 && shield.isShieldActive());
        assertTrue(drawn.containsAll(List.of("Owner: " + player.getGameProfile().getName(),
                "Energy: " + shield.getDurability() + " / 100", "Regenerating")), drawn.toString());

        ScreenSupport.click("Player name");
        ScreenSupport.type("Notch");
        ScreenSupport.click("Add");
        // The typed name is stored in lower case.
        assertEquals(List.of("notch"), shield.getTrustedPlayers());
        ScreenSupport.click("Player entry: off");
        // Clicking a toggle whose label ends in off turns the setting on, and the next frame shows
        // the label as on.
        assertTrue(shield.allowsPlayerEntry());
        assertTrue(ScreenSupport.drawn().containsAll(List.of("notch", "Player entry: on")));
    }

    @Test
    void trustListEntryColourShapeAndUpgradeRules() {
        ServerPlayer player = ScreenSupport.player();
        BlockPos pos = new BlockPos(5400, 65, 0);
        KalkanBlockEntity shield = openShield(player, pos);
        ScreenSupport.drawn();

        // blank (spaces only) sends nothing and stays in the box; over 16 characters or the owner's own name is refused
        ScreenSupport.click("Player name");
        ScreenSupport.type("   ");
        ScreenSupport.click("Add");
        // These payloads go straight to the server and skip the screen. What is tested is the
        // server's own refusal of a 17-character name and of the owner's name.
        PacketDistributor.sendToServer(ShieldControlPayload.at(pos, ShieldControlPayload.ADD_TRUSTED, "abcdefghijklmnopq"));
        PacketDistributor.sendToServer(ShieldControlPayload.at(pos, ShieldControlPayload.ADD_TRUSTED,
                player.getGameProfile().getName()));
        assertTrue(shield.getTrustedPlayers().isEmpty());
        // the box holds 16 characters; the name is trimmed and kept in lower case
        ScreenSupport.click("Player name");
        ScreenSupport.type("Jeb_Twenty_Characters");
        ScreenSupport.click("Add");
        // The three spaces left in the box from the blank attempt take 3 of its 16 characters, so
        // only the first 13 typed fit. Trimming drops the spaces, and lower-casing gives
        // jeb_twenty_ch.
        assertEquals(List.of("jeb_twenty_ch"), shield.getTrustedPlayers());
        ScreenSupport.drawn();
        ScreenSupport.click("Remove");
        assertEquals(1, shield.getTrustedPlayers().size(), "nothing selected: nothing removed");
        // Clicking the name in the list selects it, and only then does Remove take it out.
        ScreenSupport.click("jeb_twenty_ch");
        ScreenSupport.click("Remove");
        assertTrue(shield.getTrustedPlayers().isEmpty());

        ScreenSupport.click("Mob entry: off");
        ScreenSupport.click("Leaf breaking: off");
        assertTrue(shield.allowsMobEntry() && shield.allowsLeafBreaking());
        assertTrue(ScreenSupport.drawn().containsAll(List.of("Mob entry: on", "Leaf breaking: on")));
        ScreenSupport.click("Mob entry: on");
        assertFalse(shield.allowsMobEntry());

        // A point inside the colour choices that the assertion shows selects blue.
        ScreenSupport.clickAt(LEFT + 200, TOP + 30);
        assertEquals("screen.shieldgrid.effect_color.blue", shield.getEffectColorTranslationKey());
        // The shape button shows the current mode, and clicking it moves to the next: Box becomes
        // Hull.
        ScreenSupport.click("Box");
        assertEquals(ShieldShapeMode.HULL, shield.getShapeMode());
        assertTrue(ScreenSupport.drawn().containsAll(List.of("Hull", "Beta")));
        // the energy bar is filled in the effect colour
        assertTrue(Minecraft.getInstance().lastGui.fills.stream().anyMatch(f -> f.color() == 0xFF2F80FF));

        // rolling costs 5 levels: with 4 it is refused; installing costs 1 and locks the slot
        player.experienceLevel = 4;
        ScreenSupport.click("Roll upgrade");
        assertNull(shield.getRolledUpgrade());
        assertEquals("You need 5 experience levels.", ScreenSupport.lastMessage(player));
        assertEquals(4, player.experienceLevel);
        player.experienceLevel = 6;
        ScreenSupport.click("Roll upgrade");
        assertNotNull(shield.getRolledUpgrade());
        // 6 - 5 = 1 level left, exactly the cost of one install.
        assertEquals(1, player.experienceLevel);
        ScreenSupport.drawn();
        // The first upgrade slot sits at offset 218, 76 from the panel corner; the test clicks 5
        // pixels into it.
        ScreenSupport.clickAt(LEFT + 218 + 5, TOP + 76 + 5);
        assertNotNull(shield.getUpgradeInSlot(0));
        assertEquals(0, player.experienceLevel);
        ScreenSupport.drawn();
        // A second click on the filled slot asks to take the upgrade out, which the lock refuses
        // with a message.
        ScreenSupport.clickAt(LEFT + 218 + 5, TOP + 76 + 5);
        assertNotNull(shield.getUpgradeInSlot(0), "a locked upgrade stays");
        assertEquals("This upgrade is locked for 120s.", ScreenSupport.lastMessage(player));
        // installing with nothing rolled asks for a roll first
        ScreenSupport.clickAt(LEFT + 218 + 24 + 5, TOP + 76 + 5);
        assertNull(shield.getUpgradeInSlot(1));
        // once the lock has run out the upgrade comes out
        GameTestSupport.game().tick(KalkanBlockEntity.UPGRADE_LOCK_TICKS);
        ScreenSupport.drawn();
        ScreenSupport.clickAt(LEFT + 218 + 5, TOP + 76 + 5);
        assertNull(shield.getUpgradeInSlot(0));
    }

    @Test
    void aNonOwnersChangeIsRefused() {
        // Here the client's player is not the owner: the second player places the controller, so
        // the screen opens for the first player but its requests are refused.
        ServerPlayer player = ScreenSupport.player();
        ServerPlayer owner = ScreenSupport.other();
        BlockPos pos = new BlockPos(5600, 65, 0);
        ScreenSupport.standAt(player, pos.offset(0, 0, -3));
        GameTestSupport.put(owner, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), pos);
        GameTestSupport.game().tick();
        GameTestSupport.use(player, pos);

        List<String> drawn = ScreenSupport.drawn();
        assertTrue(drawn.contains("Owner: Rival"), drawn.toString());
        // The toggle click sends a request that the server rejects. The setting stays off and the
        // player is told they do not own the shield.
        ScreenSupport.click("Player entry: off");
        assertFalse(((KalkanBlockEntity) player.level().getBlockEntity(pos)).allowsPlayerEntry());
        assertEquals("You do not own this shield.", ScreenSupport.lastMessage(player));
    }
}
