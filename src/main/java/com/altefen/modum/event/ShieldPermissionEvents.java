package com.altefen.modum.event;

import com.altefen.modum.block.entity.KalkanBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ShieldPermissionEvents {

    /**
     * Only players allowed by the shield (owner, creative, or an ownerless or depleted shield)
     * may break it.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // Only a KalkanBlockEntity is checked; any other block breaks as usual. A refused break is
        // cancelled so the block stays, and the message goes to the action bar.
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof KalkanBlockEntity shield
                && !shield.canBreak(player)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("message.shieldgrid.not_owner"), true);
        }
    }
}
