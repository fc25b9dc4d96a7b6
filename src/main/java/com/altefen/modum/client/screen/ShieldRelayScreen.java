/*
 * Client screen for a relay block. Each frame it reads the menu's relay block entity and shows the
 * owner name, link status, endpoint role, rounded link distance and the fixed energy-loss
 * percentage. Its one button sends a CLEAR_LINK ShieldRelayPayload for the relay's position to the
 * server; the screen changes no state itself. When the menu has no relay, only a missing message
 * is drawn below the title.
 */
package com.altefen.modum.client.screen;

import com.altefen.modum.block.entity.ShieldRelayBlockEntity;
import com.altefen.modum.menu.ShieldRelayMenu;
import com.altefen.modum.network.ShieldRelayPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class ShieldRelayScreen extends AbstractContainerScreen<ShieldRelayMenu> {
    private static final ResourceLocation BACKGROUND_TEXTURE = guiTexture("background");
    private static final ResourceLocation BUTTON_RECT_TEXTURE = guiTexture("button_rect");
    private static final int TITLE_COLOR = 0xE7EDF2;
    private static final int LABEL_COLOR = 0xD7E0E8;
    private static final int MUTED_COLOR = 0xAEB8C2;
    private Button clearButton;

    public ShieldRelayScreen(ShieldRelayMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Set before init, so the base screen centres the window from this size when it works out
        // leftPos and topPos.
        this.imageWidth = 260;
        this.imageHeight = 150;
        // Moves the inventory label off screen
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // A plain vanilla button built through Button.builder, placed under the last label line at
        // y 98.
        this.clearButton = this.addRenderableWidget(
                Button.builder(Component.translatable("screen.shieldgrid.relay_clear"), button ->
                                PacketDistributor.sendToServer(ShieldRelayPayload.at(this.menu.getRelayPos(), ShieldRelayPayload.CLEAR_LINK)))
                        .bounds(this.leftPos + 12, this.topPos + 112, 120, 20)
                        .build()
        );
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (this.clearButton != null) {
            ShieldRelayBlockEntity relay = this.menu.getRelay();
            // Whether the button is enabled depends on a stored linked position, not on
            // isLinkValid, which decides the status line.
            this.clearButton.active = relay != null && relay.getLinkedPos() != null;
        }
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(
                BACKGROUND_TEXTURE,
                this.leftPos,
                this.topPos,
                0.0F,
                0.0F,
                this.imageWidth,
                this.imageHeight,
                this.imageWidth,
                this.imageHeight
        );
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ShieldRelayBlockEntity relay = this.menu.getRelay();
        guiGraphics.drawString(this.font, this.title, 12, 12, TITLE_COLOR, false);

        if (relay == null) {
            guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.relay_missing"), 12, 32, 0xFF7777, false);
            return;
        }

        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.owner", relay.getOwnerName()), 12, 34, LABEL_COLOR, false);
        // The status text and its colour both come from isLinkValid: green when linked, muted
        // otherwise.
        Component status = relay.isLinkValid()
                ? Component.translatable("screen.shieldgrid.relay_linked")
                : Component.translatable("screen.shieldgrid.relay_unlinked");
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.relay_status", status), 12, 50, relay.isLinkValid() ? 0x88FFAA : MUTED_COLOR, false);
        // Receiver is tested first, so a relay reporting both roles shows as receiver; a relay
        // reporting neither reuses the unlinked text.
        Component role = Component.translatable(
                relay.isReceiverEndpoint()
                        ? "screen.shieldgrid.relay_receiver"
                        : relay.isProviderEndpoint()
                        ? "screen.shieldgrid.relay_provider"
                        : "screen.shieldgrid.relay_unlinked"
        );
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.relay_role", role), 12, 66, LABEL_COLOR, false);
        // The distance is rounded to the nearest whole number, for example 12.5 shows as 13.
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.relay_distance", Math.round(relay.getLinkedDistance())), 12, 82, LABEL_COLOR, false);
        // The loss figure is a class constant, so every relay shows the same value.
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.relay_loss", ShieldRelayBlockEntity.ENERGY_LOSS_PERCENT), 12, 98, LABEL_COLOR, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after the base render, so any hovered slot tooltip appears above the labels.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Resolves to the same shield_control texture folder the radar screen uses.
     */
    private static ResourceLocation guiTexture(String name) {
        return ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/gui/shield_control/" + name + ".png");
    }
}
