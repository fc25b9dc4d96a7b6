/*
 * Links two shield relays by sneak-using one and then the other, then opens a relay's screen and
 * checks the owner, status, role, distance and energy-loss lines. When the owner clears the link
 * through the screen, both ends are cleared. When a non-owner tries, the link stays and a chat
 * message is sent.
 */
package com.altefen.modum.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.ShieldRelayBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ShieldRelayScreenTest {
    /** The owner places two relays and links them by sneak-using the provider, then the receiver. */
    private static void pair(ServerPlayer owner, BlockPos provider, BlockPos receiver) {
        GameTestSupport.put(owner, ShieldGridMod.SHIELD_RELAY_ITEM.get(), provider);
        GameTestSupport.put(owner, ShieldGridMod.SHIELD_RELAY_ITEM.get(), receiver);
        owner.setShiftKeyDown(true);
        GameTestSupport.use(owner, provider);
        GameTestSupport.use(owner, receiver);
        owner.setShiftKeyDown(false);
        GameTestSupport.game().tick();
    }

    /**
     * Stands three blocks south (positive z) of the relay and uses it, returning the strings its
     * screen drew.
     */
    private static List<String> open(ServerPlayer player, BlockPos relay) {
        ScreenSupport.standAt(player, relay.offset(0, 0, 3));
        GameTestSupport.use(player, relay);
        return ScreenSupport.drawn();
    }

    private static BlockPos linkOf(ServerPlayer player, BlockPos relay) {
        // Gives null for an unlinked relay, which is what the assertions after clearing expect.
        return ((ShieldRelayBlockEntity) player.level().getBlockEntity(relay)).getLinkedPos();
    }

    @Test
    void relayScreenShowsTheLinkedPairAndClearsItOnBothEnds() {
        ServerPlayer player = ScreenSupport.player();
        BlockPos provider = new BlockPos(5700, 65, 0);
        BlockPos receiver = provider.offset(0, 0, 20);
        pair(player, provider, receiver);

        List<String> drawn = open(player, provider);
        assertTrue(drawn.containsAll(List.of("Owner: " + player.getGameProfile().getName(), "Status: Linked",
                "Role: Provider", "Distance: 20 blocks", "Energy loss: 20%")), drawn.toString());
        ScreenSupport.click("Clear link");
        assertNull(linkOf(player, provider));
        assertNull(linkOf(player, receiver));
        assertTrue(ScreenSupport.drawn().containsAll(List.of("Status: Not linked", "Role: Not linked", "Distance: 0 blocks")));
    }

    @Test
    void receiverEndShowsItsRoleAndANonOwnerCannotClear() {
        ServerPlayer player = ScreenSupport.player();
        BlockPos provider = new BlockPos(5750, 65, 0);
        BlockPos receiver = provider.offset(30, 0, 0);
        // The pair belongs to the player ScreenSupport.other() gives, shown as Rival, not to the
        // player who opens the screen.
        pair(ScreenSupport.other(), provider, receiver);

        List<String> drawn = open(player, receiver);
        assertTrue(drawn.containsAll(List.of("Owner: Rival", "Role: Receiver", "Distance: 30 blocks")), drawn.toString());
        ScreenSupport.click("Clear link");
        assertEquals(provider, linkOf(player, receiver));
        assertEquals("You do not own this relay.", ScreenSupport.lastMessage(player));
    }
}
