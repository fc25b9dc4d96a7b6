/*
 * Client screen for a radar block. Each frame it reads the menu's radar block entity and shows the
 * jam range, jam duration, base cooldown and remaining cooldown, plus a panel of upgrade slots and
 * one slot for the offered upgrade. The screen changes no state itself: the jam button, the roll
 * button and left clicks on upgrade slots each send a ShieldRadarPayload for the menu's radar
 * position to the server. Drawing, click handling and tooltips each work out the same slot
 * rectangles, so a layout change has to be made in all three. When the menu has no radar, only a
 * missing message is drawn, and the panel, slot clicks and tooltips are skipped.
 */
package com.altefen.modum.client.screen;

import com.altefen.modum.block.entity.ShieldRadarBlockEntity;
import com.altefen.modum.menu.ShieldRadarMenu;
import com.altefen.modum.network.ShieldRadarPayload;
import com.altefen.modum.upgrade.ShieldUpgrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class ShieldRadarScreen extends AbstractContainerScreen<ShieldRadarMenu> {
    /**
     * All textures come from the shared shield_control folder through guiTexture; the square
     * texture backs every upgrade slot and the rect texture backs both buttons.
     */
    private static final ResourceLocation BACKGROUND_TEXTURE = guiTexture("background");
    private static final ResourceLocation BUTTON_RECT_TEXTURE = guiTexture("button_rect");
    private static final ResourceLocation BUTTON_SQUARE_TEXTURE = guiTexture("button_square");
    private static final int TITLE_COLOR = 0xE7EDF2;
    private static final int LABEL_COLOR = 0xD7E0E8;
    private static final int MUTED_COLOR = 0xAEB8C2;
    /**
     * The panel starts at x 218, just right of the 198-wide jam button that ends at 12 + 198 =
     * 210. Slots step by UPGRADE_SLOT_SIZE + 4 = 24, so slot n starts at 218 + 24n from leftPos.
     */
    private static final int UPGRADE_X = 218;
    private static final int UPGRADE_PANEL_WIDTH = 100;
    private static final int UPGRADE_SLOT_Y = 76;
    private static final int UPGRADE_OFFER_Y = 120;
    private static final int UPGRADE_SLOT_SIZE = 20;
    private Button jamButton;
    private Button rollUpgradeButton;

    public ShieldRadarScreen(ShieldRadarMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Set before init, because the base screen centres the window from imageWidth and
        // imageHeight to get leftPos and topPos.
        this.imageWidth = 330;
        this.imageHeight = 208;
        // Moves the inventory label off screen
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // Jam requests carry only the radar position; containerTick keeps the button's active flag
        // in line with the radar's readiness.
        this.jamButton = this.addRenderableWidget(texturedButton(
                Component.translatable("screen.shieldgrid.radar_jam"),
                this.leftPos + 12,
                this.topPos + 174,
                198,
                20,
                button -> PacketDistributor.sendToServer(ShieldRadarPayload.at(this.menu.getRadarPos())))
        );
        // Rolling aims at no slot, so -1 is sent as the slot index.
        this.rollUpgradeButton = this.addRenderableWidget(texturedButton(
                Component.translatable("screen.shieldgrid.upgrade_roll"),
                this.leftPos + UPGRADE_X,
                this.topPos + 174,
                UPGRADE_PANEL_WIDTH,
                20,
                button -> PacketDistributor.sendToServer(ShieldRadarPayload.upgradeAt(this.menu.getRadarPos(), ShieldRadarPayload.ROLL_UPGRADE, -1)))
        );
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        ShieldRadarBlockEntity radar = this.menu.getRadar();
        // The jam button follows isReady and is updated only while a radar exists; the roll button
        // needs nothing more than a radar.
        if (this.jamButton != null && radar != null) {
            this.jamButton.active = radar.isReady();
        }
        if (this.rollUpgradeButton != null) {
            this.rollUpgradeButton.active = radar != null;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks on an installed or empty upgrade slot are taken here, before the base
        // container sees them; other clicks and other buttons fall through.
        if (button == 0 && handleUpgradeClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background, widgets and labels first, so the upgrade tooltip,
        // drawn last, sits on top of everything.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
        this.renderUpgradeTooltip(guiGraphics, mouseX, mouseY);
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
        // The panel is drawn with the background, so slot graphics lie under the text labels drawn
        // later.
        renderUpgradePanel(guiGraphics);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ShieldRadarBlockEntity radar = this.menu.getRadar();
        // Coordinates here are relative to leftPos and topPos, because the container screen
        // translates before it calls renderLabels.
        guiGraphics.drawString(this.font, this.title, 12, 12, TITLE_COLOR, false);

        if (radar == null) {
            guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.radar_missing"), 12, 30, 0xFF7777, false);
            return;
        }

        guiGraphics.drawString(
                this.font,
                Component.translatable("screen.shieldgrid.radar_range", radar.getJamRangeBlocks()),
                12,
                44,
                LABEL_COLOR,
                false
        );

        guiGraphics.drawString(
                this.font,
                Component.translatable("screen.shieldgrid.radar_duration", formatSeconds(radar.getJamDurationSeconds())),
                12,
                58,
                LABEL_COLOR,
                false
        );
        // Ticks become seconds at 20 per second, for example 600 ticks gives 30.0 and shows "30".
        guiGraphics.drawString(
                this.font,
                Component.translatable("screen.shieldgrid.radar_base_cooldown", formatSeconds(radar.getCooldownTicks() / 20.0F)),
                12,
                72,
                LABEL_COLOR,
                false
        );

        // A partial tick of 0 is passed. The status text is orange while cooling down and green
        // once the value reaches zero.
        float cooldown = radar.getCooldownSecondsRemaining(0.0F);
        Component status = cooldown > 0.0F
                ? Component.translatable("screen.shieldgrid.radar_cooldown", formatSeconds(cooldown))
                : Component.translatable("screen.shieldgrid.radar_ready");
        guiGraphics.drawString(this.font, status, 12, 86, cooldown > 0.0F ? 0xFFB86C : 0x80FFB0, false);
        renderUpgradeLabels(guiGraphics, radar);
    }

    private void renderUpgradeLabels(GuiGraphics guiGraphics, ShieldRadarBlockEntity radar) {
        guiGraphics.drawString(
                this.font,
                Component.translatable("screen.shieldgrid.upgrades"),
                UPGRADE_X,
                54,
                LABEL_COLOR,
                false
        );
        guiGraphics.drawString(
                this.font,
                Component.translatable("screen.shieldgrid.upgrade_slots"),
                UPGRADE_X,
                66,
                MUTED_COLOR,
                false
        );
        guiGraphics.drawString(
                this.font,
                Component.translatable("screen.shieldgrid.upgrade_offer"),
                UPGRADE_X,
                110,
                MUTED_COLOR,
                false
        );
        // With nothing offered, a "none" label is placed 21 pixels right of the offer slot, which
        // spans y 120 to 140.
        if (radar.getRolledUpgrade() == null) {
            guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.upgrade_none"), UPGRADE_X + 21, 126, MUTED_COLOR, false);
        }
    }

    private void renderUpgradePanel(GuiGraphics guiGraphics) {
        ShieldRadarBlockEntity radar = this.menu.getRadar();
        if (radar == null) {
            return;
        }

        // The same per-slot layout as the click and tooltip loops, for example slot 2 starts at
        // leftPos + 218 + 48 = leftPos + 266.
        for (int slot = 0; slot < radar.getUpgradeSlotCount(); slot++) {
            int x = this.leftPos + UPGRADE_X + slot * (UPGRADE_SLOT_SIZE + 4);
            int y = this.topPos + UPGRADE_SLOT_Y;
            drawUpgradeSlot(guiGraphics, x, y, true, radar.getUpgradeInSlot(slot), radar.getUpgradeLockSecondsRemaining(slot, 0.0F));
        }

        // The offer slot sits at the panel's left edge, below the row of slots, and passes a lock
        // of 0, so it never shows the lock bar.
        drawUpgradeSlot(guiGraphics, this.leftPos + UPGRADE_X, this.topPos + UPGRADE_OFFER_Y, true, radar.getRolledUpgrade(), 0.0F);
    }

    /**
     * Both callers pass available as true, so an empty slot always shows a plus sign over the
     * square background.
     */
    private void drawUpgradeSlot(GuiGraphics guiGraphics, int x, int y, boolean available, ShieldUpgrade upgrade, float lockSeconds) {
        guiGraphics.blit(BUTTON_SQUARE_TEXTURE, x, y, 0.0F, 0.0F, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE);
        if (upgrade != null) {
            guiGraphics.blit(upgrade.texture(), x + 2, y + 2, 0.0F, 0.0F, 16, 16, 16, 16);
        } else if (available) {
            guiGraphics.drawString(this.font, "+", x + 7, y + 6, 0x8098B8, false);
        }

        if (lockSeconds > 0.0F) {
            // The lock bar is an orange strip across the bottom of the slot, from y + 16 to y + 19
            // and x + 1 to x + 19.
            guiGraphics.fill(x + 1, y + UPGRADE_SLOT_SIZE - 4, x + UPGRADE_SLOT_SIZE - 1, y + UPGRADE_SLOT_SIZE - 1, 0xCCFFB86C);
        }
    }

    /**
     * Returns true only when the click lands on an upgrade slot and a payload was sent; the offer
     * slot itself takes no clicks.
     */
    private boolean handleUpgradeClick(double mouseX, double mouseY) {
        ShieldRadarBlockEntity radar = this.menu.getRadar();
        if (radar == null) {
            return false;
        }

        for (int slot = 0; slot < radar.getUpgradeSlotCount(); slot++) {
            int x = this.leftPos + UPGRADE_X + slot * (UPGRADE_SLOT_SIZE + 4);
            int y = this.topPos + UPGRADE_SLOT_Y;
            if (isInside(mouseX, mouseY, x, y, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE)) {
                ShieldUpgrade installed = radar.getUpgradeInSlot(slot);
                // Empty slot installs the offered upgrade, filled slot removes its upgrade
                int action = installed == null ? ShieldRadarPayload.INSTALL_UPGRADE : ShieldRadarPayload.REMOVE_UPGRADE;
                PacketDistributor.sendToServer(ShieldRadarPayload.upgradeAt(this.menu.getRadarPos(), action, slot));
                return true;
            }
        }
        return false;
    }

    private void renderUpgradeTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ShieldRadarBlockEntity radar = this.menu.getRadar();
        if (radar == null) {
            return;
        }

        // Slot tooltips are checked first, and the method returns at the first hit, so the offer
        // check is reached only when no slot is hovered.
        for (int slot = 0; slot < radar.getUpgradeSlotCount(); slot++) {
            int x = this.leftPos + UPGRADE_X + slot * (UPGRADE_SLOT_SIZE + 4);
            int y = this.topPos + UPGRADE_SLOT_Y;
            if (isInside(mouseX, mouseY, x, y, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE)) {
                guiGraphics.renderComponentTooltip(this.font, slotTooltip(radar, slot), mouseX, mouseY);
                return;
            }
        }

        int offerX = this.leftPos + UPGRADE_X;
        int offerY = this.topPos + UPGRADE_OFFER_Y;
        if (isInside(mouseX, mouseY, offerX, offerY, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE)) {
            ShieldUpgrade offered = radar.getRolledUpgrade();
            List<Component> lines = new ArrayList<>();
            // An empty offer shows the roll cost from the block entity constant; a filled offer
            // shows its name, its description and a hint to click a slot.
            if (offered == null) {
                lines.add(Component.translatable("screen.shieldgrid.upgrade_none"));
                lines.add(Component.translatable("screen.shieldgrid.upgrade_roll_cost", ShieldRadarBlockEntity.UPGRADE_ROLL_LEVEL_COST).withStyle(ChatFormatting.GRAY));
            } else {
                addUpgradeTooltip(lines, offered);
                lines.add(Component.translatable("screen.shieldgrid.upgrade_click_slot").withStyle(ChatFormatting.GRAY));
            }
            guiGraphics.renderComponentTooltip(this.font, lines, mouseX, mouseY);
        }
    }

    /**
     * An empty slot lists the install cost. An installed upgrade lists its name and description,
     * then either the lock countdown or the hint to click to remove it.
     */
    private List<Component> slotTooltip(ShieldRadarBlockEntity radar, int slot) {
        List<Component> lines = new ArrayList<>();
        ShieldUpgrade installed = radar.getUpgradeInSlot(slot);
        if (installed == null) {
            lines.add(Component.translatable("screen.shieldgrid.upgrade_empty"));
            lines.add(Component.translatable("screen.shieldgrid.upgrade_install_cost", ShieldRadarBlockEntity.UPGRADE_INSTALL_LEVEL_COST).withStyle(ChatFormatting.GRAY));
            return lines;
        }

        addUpgradeTooltip(lines, installed);
        float lockSeconds = radar.getUpgradeLockSecondsRemaining(slot, 0.0F);
        if (lockSeconds > 0.0F) {
            lines.add(Component.translatable("screen.shieldgrid.upgrade_locked", formatSeconds(lockSeconds)).withStyle(ChatFormatting.GOLD));
        } else {
            lines.add(Component.translatable("screen.shieldgrid.upgrade_click_remove").withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    private void addUpgradeTooltip(List<Component> lines, ShieldUpgrade upgrade) {
        lines.add(Component.translatable(upgrade.translationKey()).withStyle(ChatFormatting.AQUA));
        lines.add(Component.translatable(upgrade.descriptionKey()).withStyle(ChatFormatting.GRAY));
    }

    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Bounds are half-open, so a slot at x 218 with width 20 covers 218 to 237; x 238 falls in
        // the 4-pixel gap before the next slot.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    private static TexturedButton texturedButton(Component message, int x, int y, int width, int height, Button.OnPress onPress) {
        return new TexturedButton(x, y, width, height, message, onPress);
    }

    /**
     * For example "background" resolves to shieldgrid:textures/gui/shield_control/background.png.
     */
    private static ResourceLocation guiTexture(String name) {
        return ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/gui/shield_control/" + name + ".png");
    }

    /**
     * From 60 up, the value is rounded up and shown as m:ss, for example 75.2 becomes 76, which is
     * "1:16". Below 60, %.0f rounds to the nearest whole number, so 12.6 gives "13" and 59.7 gives
     * "60".
     */
    private static String formatSeconds(float seconds) {
        if (seconds >= 60.0F) {
            int rounded = Mth.ceil(seconds);
            return String.format("%d:%02d", rounded / 60, rounded % 60);
        }

        return String.format("%.0f", seconds);
    }

    /**
     * Stretches the rect texture over the whole button. An inactive button gets a translucent
     * black overlay and grey text; an active one that is hovered or focused gets a faint white
     * inset.
     */
    private static class TexturedButton extends Button {
        private TexturedButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.blit(BUTTON_RECT_TEXTURE, this.getX(), this.getY(), 0.0F, 0.0F, this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());
            if (!this.active) {
                guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), 0x88000000);
            } else if (this.isHoveredOrFocused()) {
                guiGraphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.getWidth() - 1, this.getY() + this.getHeight() - 1, 0x22FFFFFF);
            }

            int color = this.active ? 0xFFFFFFFF : 0xFF7B8797;
            this.renderString(guiGraphics, Minecraft.getInstance().font, color);
        }
    }
}
