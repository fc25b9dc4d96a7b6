/*
 * Draws the control panel for a directional shield controller and turns clicks into
 * DirectionalShieldPayload requests for the server; the screen itself never changes controller
 * state. Each frame, tick and click reads the controller fresh from the menu. A null controller
 * disables the buttons and hides the upgrade panel. init builds five textured buttons whose
 * handlers send an action code with a string argument, and containerTick refreshes their active
 * flags and on/off labels. render layers the upgrade slots, the rolled offer and the tooltips over
 * the base container drawing, and mouseClicked tries the upgrade slots before the default
 * handling.
 */
package com.altefen.modum.client.screen;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.menu.DirectionalShieldMenu;
import com.altefen.modum.network.DirectionalShieldPayload;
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
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class DirectionalShieldScreen extends AbstractContainerScreen<DirectionalShieldMenu> {
    /**
     * All four textures resolve through guiTexture to
     * shieldgrid:textures/gui/shield_control/<name>.png.
     */
    private static final ResourceLocation BACKGROUND_TEXTURE = guiTexture("background");
    private static final ResourceLocation BUTTON_RECT_TEXTURE = guiTexture("button_rect");
    private static final ResourceLocation BUTTON_SQUARE_TEXTURE = guiTexture("button_square");
    private static final ResourceLocation COLOR_BUTTON_TEXTURE = guiTexture("color_button");

    private static final int TITLE_COLOR = 0xE7EDF2;
    private static final int LABEL_COLOR = 0xD7E0E8;
    private static final int MUTED_COLOR = 0xAEB8C2;
    /**
     * UPGRADE_X is a panel-relative column used directly for the text in renderLabels and with
     * leftPos added for the slots; slot n starts at UPGRADE_X + n * (UPGRADE_SLOT_SIZE + 4), so
     * slot 2 starts 48 px right of the column.
     */
    private static final int UPGRADE_X = 196;
    private static final int UPGRADE_SLOT_Y = 58;
    private static final int UPGRADE_OFFER_Y = 108;
    private static final int UPGRADE_SLOT_SIZE = 20;

    /**
     * These stay null until init runs, which is why containerTick and renderLabels check each one
     * before touching it.
     */
    private Button rollUpgradeButton;
    private Button playerEntryButton;
    private Button mobEntryButton;
    private Button leafBreakingButton;
    private Button effectColorButton;

    public DirectionalShieldScreen(DirectionalShieldMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // AbstractContainerScreen.init centres the panel from these sizes when it computes leftPos
        // and topPos, so they must be set before init.
        this.imageWidth = 300;
        this.imageHeight = 178;
        // Moves the player inventory label off-screen
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // Widget positions are absolute and so add leftPos/topPos, unlike the panel-relative text
        // in renderLabels. A roll request sends an empty argument.
        this.rollUpgradeButton = addRenderableWidget(texturedButton(
                Component.translatable("screen.shieldgrid.upgrade_roll"),
                button -> PacketDistributor.sendToServer(DirectionalShieldPayload.at(
                        this.menu.getControllerPos(),
                        DirectionalShieldPayload.ROLL_UPGRADE,
                        ""
                )),
                this.leftPos + UPGRADE_X,
                this.topPos + 142,
                92,
                20
        ));
        // Player entry, mob entry and leaf breaking share a column layout: 78 px wide buttons at x
        // 12 and 94 (a 4 px gap), with leaf breaking on a second row 24 px lower.
        this.playerEntryButton = addRenderableWidget(texturedButton(
                Component.empty(),
                button -> {
                    DirectionalShieldControllerBlockEntity controller = this.menu.getController();
                    // The button sends the wanted value rather than a toggle request, worked out
                    // from the client copy of the controller: if the flag is currently true it
                    // sends "false", and with no controller at all it sends "true".
                    boolean next = controller == null || !controller.allowsPlayerEntry();
                    PacketDistributor.sendToServer(DirectionalShieldPayload.at(
                            this.menu.getControllerPos(),
                            DirectionalShieldPayload.SET_PLAYER_ENTRY,
                            Boolean.toString(next)
                    ));
                },
                this.leftPos + 12,
                this.topPos + 122,
                78,
                20
        ));
        this.mobEntryButton = addRenderableWidget(texturedButton(
                Component.empty(),
                button -> {
                    DirectionalShieldControllerBlockEntity controller = this.menu.getController();
                    // Same absolute-value scheme as player entry.
                    boolean next = controller == null || !controller.allowsMobEntry();
                    PacketDistributor.sendToServer(DirectionalShieldPayload.at(
                            this.menu.getControllerPos(),
                            DirectionalShieldPayload.SET_MOB_ENTRY,
                            Boolean.toString(next)
                    ));
                },
                this.leftPos + 94,
                this.topPos + 122,
                78,
                20
        ));
        this.leafBreakingButton = addRenderableWidget(texturedButton(
                Component.empty(),
                button -> {
                    DirectionalShieldControllerBlockEntity controller = this.menu.getController();
                    // Same absolute-value scheme.
                    boolean next = controller == null || !controller.allowsLeafBreaking();
                    PacketDistributor.sendToServer(DirectionalShieldPayload.at(
                            this.menu.getControllerPos(),
                            DirectionalShieldPayload.SET_LEAF_BREAKING,
                            Boolean.toString(next)
                    ));
                },
                this.leftPos + 12,
                this.topPos + 146,
                78,
                20
        ));
        // The colour cycle sends no argument. The 176, 122, 20x20 box is repeated in
        // renderEffectColorTooltip and must move with it.
        this.effectColorButton = addRenderableWidget(texturedButton(
                Component.empty(),
                button -> PacketDistributor.sendToServer(DirectionalShieldPayload.at(
                        this.menu.getControllerPos(),
                        DirectionalShieldPayload.CYCLE_EFFECT_COLOR,
                        ""
                )),
                this.leftPos + 176,
                this.topPos + 122,
                20,
                20,
                COLOR_BUTTON_TEXTURE
        ));
    }

    /**
     * Runs once per client tick and keeps every button's enabled state and label in step with the
     * controller the menu currently holds.
     */
    @Override
    protected void containerTick() {
        super.containerTick();

        DirectionalShieldControllerBlockEntity controller = this.menu.getController();
        // Because the labels test active && the flag, a null controller short-circuits before any
        // method is called on it and shows the "off" key.
        boolean active = controller != null;
        if (this.rollUpgradeButton != null) {
            this.rollUpgradeButton.active = active;
        }
        if (this.playerEntryButton != null) {
            this.playerEntryButton.active = active;
            this.playerEntryButton.setMessage(Component.translatable(
                    active && controller.allowsPlayerEntry()
                            ? "screen.shieldgrid.player_entry_on"
                            : "screen.shieldgrid.player_entry_off"
            ));
        }
        if (this.mobEntryButton != null) {
            this.mobEntryButton.active = active;
            this.mobEntryButton.setMessage(Component.translatable(
                    active && controller.allowsMobEntry()
                            ? "screen.shieldgrid.mob_entry_on"
                            : "screen.shieldgrid.mob_entry_off"
            ));
        }
        if (this.leafBreakingButton != null) {
            this.leafBreakingButton.active = active;
            this.leafBreakingButton.setMessage(Component.translatable(
                    active && controller.allowsLeafBreaking()
                            ? "screen.shieldgrid.leaf_breaking_on"
                            : "screen.shieldgrid.leaf_breaking_off"
            ));
        }
        if (this.effectColorButton != null) {
            this.effectColorButton.active = active;
        }
    }

    /**
     * The texture region equals the panel size and the texture size, so the whole 300x178 image is
     * drawn one to one at the panel origin.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(
                BACKGROUND_TEXTURE,
                this.leftPos,
                this.topPos,
                0,
                0,
                this.imageWidth,
                this.imageHeight,
                this.imageWidth,
                this.imageHeight
        );
    }

    /**
     * Coordinates here are panel-relative, since AbstractContainerScreen translates to
     * leftPos/topPos before calling this. Because this runs every frame, it also resets the roll
     * button's enabled state alongside containerTick.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        DirectionalShieldControllerBlockEntity controller = this.menu.getController();
        guiGraphics.drawString(this.font, this.title, 12, 12, TITLE_COLOR, false);

        // With no controller, only the title and a red message are drawn and the early return
        // skips every controller read below.
        if (controller == null) {
            guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.directional_missing"), 12, 32, 0xFF7777, false);
            if (this.rollUpgradeButton != null) {
                this.rollUpgradeButton.active = false;
            }
            return;
        }

        if (this.rollUpgradeButton != null) {
            this.rollUpgradeButton.active = true;
        }

        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.owner", controller.getOwnerName()), 12, 34, LABEL_COLOR, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.energy", controller.getEnergy(), controller.getMaxEnergy()), 12, 50, LABEL_COLOR, false);

        // A partial tick of 0 asks for the remaining time without interpolation.
        float rechargeSeconds = controller.getRechargeSecondsRemaining(0.0F);
        // The text and the colour below use the same order of checks: recharging, then redstone
        // suppression, then active, then offline. A shield that is recharging while suppressed
        // shows the recharge text in 0xFFCC88. Both chains must be reordered together.
        Component status = rechargeSeconds > 0.0F
                ? Component.translatable("tooltip.shieldgrid.recharging", formatSeconds(rechargeSeconds))
                : Component.translatable(controller.isRedstoneSuppressed()
                ? "tooltip.shieldgrid.status_redstone"
                : controller.isShieldActive()
                ? "screen.shieldgrid.directional_active"
                : "screen.shieldgrid.directional_offline");
        int statusColor = rechargeSeconds > 0.0F
                ? 0xFFCC88
                : controller.isRedstoneSuppressed()
                ? 0xFF7777
                : controller.isShieldActive()
                ? 0x88FFAA
                : 0xFFB86C;
        guiGraphics.drawString(this.font, status, 12, 66, statusColor, false);

        guiGraphics.drawString(this.font, Component.translatable(
                "screen.shieldgrid.directional_projectors",
                controller.getProjectorCount()
        ), 12, 82, LABEL_COLOR, false);

        guiGraphics.drawString(this.font, Component.translatable(
                "screen.shieldgrid.directional_direction",
                controller.getLastProjectorDirection().getName()
        ), 12, 98, LABEL_COLOR, false);

        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.directional_size",
                controller.getWallWidth(), controller.getWallHeight()), 12, 114, LABEL_COLOR, false);

        // The jam countdown goes on the status row (y 66) at x 110, beside the status text.
        if (controller.isRadarJammed()) {
            guiGraphics.drawString(this.font, Component.translatable(
                            "screen.shieldgrid.radar_jammed_short",
                            formatSeconds(controller.getRadarJamSecondsRemaining(0.0F))
                    ),
                    110,
                    66,
                    0xE2B7FF,
                    false
            );
        }
        // The headings sit at y 34, 46 and 96, just above the slot row (y 58) and the offer slot
        // (y 108).
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.upgrades"), UPGRADE_X, 34, TITLE_COLOR, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.upgrade_slots"), UPGRADE_X, 46, MUTED_COLOR, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.upgrade_offer"), UPGRADE_X, 96, MUTED_COLOR, false);

        ShieldUpgrade offered = controller.getRolledUpgrade();
        if (offered == null) {
            // The offer text starts 24 px right of the column, past the 20 px offer slot and a 4
            // px gap.
            guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.upgrade_none"), UPGRADE_X + 24, 114, MUTED_COLOR, false);
        } else {
            guiGraphics.drawString(this.font, Component.translatable(offered.translationKey()), UPGRADE_X + 24, 114, LABEL_COLOR, false);
        }
    }

    /**
     * super.render draws the background, widgets, slots and labels first, so the upgrade icons and
     * the custom tooltips are painted over them. The vanilla item tooltip comes last.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderUpgradePanel(guiGraphics);
        renderUpgradeTooltip(guiGraphics, mouseX, mouseY);
        renderEffectColorTooltip(guiGraphics, mouseX, mouseY);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is checked against the upgrade slots. A hit is consumed there and
        // never reaches the widgets or the container slot handling.
        if (button == 0 && handleUpgradeClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Called from render rather than renderLabels, so positions add leftPos/topPos themselves. The
     * slot geometry must match handleUpgradeClick and renderUpgradeTooltip.
     */
    private void renderUpgradePanel(GuiGraphics guiGraphics) {
        DirectionalShieldControllerBlockEntity controller = this.menu.getController();
        if (controller == null) {
            return;
        }

        for (int slot = 0; slot < controller.getUpgradeSlotCount(); slot++) {
            int x = this.leftPos + UPGRADE_X + slot * (UPGRADE_SLOT_SIZE + 4);
            int y = this.topPos + UPGRADE_SLOT_Y;
            drawUpgradeSlot(guiGraphics, x, y, controller.getUpgradeInSlot(slot), controller.getUpgradeLockSecondsRemaining(slot, 0.0F));
        }

        // The offer slot is passed zero lock seconds, so it never shows the lock bar.
        drawUpgradeSlot(guiGraphics, this.leftPos + UPGRADE_X, this.topPos + UPGRADE_OFFER_Y, controller.getRolledUpgrade(), 0.0F);
    }

    private void drawUpgradeSlot(GuiGraphics guiGraphics, int x, int y, ShieldUpgrade upgrade, float lockSeconds) {
        // The 20 px frame is drawn first and the 16 px icon is inset 2 px on each side, which
        // centres it.
        guiGraphics.blit(BUTTON_SQUARE_TEXTURE, x, y, 0, 0, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE);
        if (upgrade != null) {
            guiGraphics.blit(upgrade.texture(), x + 2, y + 2, 0, 0, 16, 16, 16, 16);
        } else {
            guiGraphics.drawString(this.font, "+", x + 7, y + 6, 0x8098B8, false);
        }

        // Lock indicator bar along the bottom of the slot
        if (lockSeconds > 0.0F) {
            // The strip spans x+1 to x+19 and y+16 to y+19, an 18x3 band in orange at alpha 0xCC.
            guiGraphics.fill(x + 1, y + UPGRADE_SLOT_SIZE - 4, x + UPGRADE_SLOT_SIZE - 1, y + UPGRADE_SLOT_SIZE - 1, 0xCCFFB86C);
        }
    }

    /**
     * Returns true at the first slot under the cursor and false when no slot is hit or there is no
     * controller. The offer slot is not clickable here, and the state checks are left to the
     * server.
     */
    private boolean handleUpgradeClick(double mouseX, double mouseY) {
        DirectionalShieldControllerBlockEntity controller = this.menu.getController();
        if (controller == null) {
            return false;
        }

        for (int slot = 0; slot < controller.getUpgradeSlotCount(); slot++) {
            int x = this.leftPos + UPGRADE_X + slot * (UPGRADE_SLOT_SIZE + 4);
            int y = this.topPos + UPGRADE_SLOT_Y;
            if (isInside(mouseX, mouseY, x, y, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE)) {
                ShieldUpgrade installed = controller.getUpgradeInSlot(slot);
                // An empty slot sends an install and a filled slot a removal, with the slot index as
                // a decimal string.
                int action = installed == null
                        ? DirectionalShieldPayload.INSTALL_UPGRADE
                        : DirectionalShieldPayload.REMOVE_UPGRADE;
                PacketDistributor.sendToServer(DirectionalShieldPayload.at(
                        this.menu.getControllerPos(),
                        action,
                        Integer.toString(slot)
                ));
                return true;
            }
        }

        return false;
    }

    /**
     * A slot hit renders its tooltip and returns, so at most one upgrade tooltip is drawn per
     * frame. The offer slot is only tested when no slot matched.
     */
    private void renderUpgradeTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        DirectionalShieldControllerBlockEntity controller = this.menu.getController();
        if (controller == null) {
            return;
        }

        for (int slot = 0; slot < controller.getUpgradeSlotCount(); slot++) {
            int x = this.leftPos + UPGRADE_X + slot * (UPGRADE_SLOT_SIZE + 4);
            int y = this.topPos + UPGRADE_SLOT_Y;
            if (isInside(mouseX, mouseY, x, y, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE)) {
                guiGraphics.renderComponentTooltip(this.font, slotTooltip(controller, slot), mouseX, mouseY);
                return;
            }
        }

        int offerX = this.leftPos + UPGRADE_X;
        int offerY = this.topPos + UPGRADE_OFFER_Y;
        if (isInside(mouseX, mouseY, offerX, offerY, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE)) {
            ShieldUpgrade offered = controller.getRolledUpgrade();
            List<Component> lines = new ArrayList<>();
            // An empty offer shows the level cost of a roll; a present offer shows the upgrade and
            // a hint to click a slot.
            if (offered == null) {
                lines.add(Component.translatable("screen.shieldgrid.upgrade_none"));
                lines.add(Component.translatable(
                        "screen.shieldgrid.upgrade_roll_cost",
                        DirectionalShieldControllerBlockEntity.UPGRADE_ROLL_LEVEL_COST
                ).withStyle(ChatFormatting.GRAY));
            } else {
                addUpgradeTooltip(lines, offered);
                lines.add(Component.translatable("screen.shieldgrid.upgrade_click_slot").withStyle(ChatFormatting.GRAY));
            }
            guiGraphics.renderComponentTooltip(this.font, lines, mouseX, mouseY);
        }
    }

    /**
     * An empty slot gives two lines: the empty label and the install cost. A filled slot gives
     * three: name, description, then either the remaining lock time in gold or the removal hint in
     * grey.
     */
    private List<Component> slotTooltip(DirectionalShieldControllerBlockEntity controller, int slot) {
        List<Component> lines = new ArrayList<>();
        ShieldUpgrade installed = controller.getUpgradeInSlot(slot);
        if (installed == null) {
            lines.add(Component.translatable("screen.shieldgrid.upgrade_empty"));
            lines.add(Component.translatable(
                    "screen.shieldgrid.upgrade_install_cost",
                    DirectionalShieldControllerBlockEntity.UPGRADE_INSTALL_LEVEL_COST
            ).withStyle(ChatFormatting.GRAY));
            return lines;
        }

        addUpgradeTooltip(lines, installed);
        float lockSeconds = controller.getUpgradeLockSecondsRemaining(slot, 0.0F);
        if (lockSeconds > 0.0F) {
            lines.add(Component.translatable(
                    "screen.shieldgrid.upgrade_locked",
                    formatSeconds(lockSeconds)
            ).withStyle(ChatFormatting.GOLD));
        } else {
            lines.add(Component.translatable("screen.shieldgrid.upgrade_click_remove").withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    /**
     * Adds the upgrade name in aqua followed by its description in grey.
     */
    private void addUpgradeTooltip(List<Component> lines, ShieldUpgrade upgrade) {
        lines.add(Component.translatable(upgrade.translationKey()).withStyle(ChatFormatting.AQUA));
        lines.add(Component.translatable(upgrade.descriptionKey()).withStyle(ChatFormatting.GRAY));
    }

    private static ResourceLocation guiTexture(String name) {
        return ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/gui/shield_control/" + name + ".png");
    }

    /**
     * The first two overloads take onPress before the coordinates and the last two after. All of
     * them end in the seven-argument version, and the ones without a texture use
     * BUTTON_RECT_TEXTURE.
     */
    private static TexturedButton texturedButton(Component message, Button.OnPress onPress, int x, int y, int width, int height) {
        return texturedButton(message, x, y, width, height, onPress, BUTTON_RECT_TEXTURE);
    }

    private static TexturedButton texturedButton(Component message, Button.OnPress onPress, int x, int y, int width, int height, ResourceLocation texture) {
        return texturedButton(message, x, y, width, height, onPress, texture);
    }

    private static TexturedButton texturedButton(Component message, int x, int y, int width, int height, Button.OnPress onPress) {
        return texturedButton(message, x, y, width, height, onPress, BUTTON_RECT_TEXTURE);
    }

    private static TexturedButton texturedButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ResourceLocation texture) {
        return new TexturedButton(x, y, width, height, message, onPress, texture);
    }

    /**
     * The box is half-open: the left and top edges count, the right and bottom do not. A 20 px
     * slot at x 200 takes 219.9 but not 220.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Values of 10 or more lose their decimals (12.4 gives "12"); smaller ones keep one (3.44
     * gives "3.4"). String.format uses the default locale, so the decimal separator may be a
     * comma.
     */
    private static String formatSeconds(float seconds) {
        if (seconds >= 10.0F) {
            return String.format("%.0f", seconds);
        }
        return String.format("%.1f", seconds);
    }

    private void renderEffectColorTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        DirectionalShieldControllerBlockEntity controller = this.menu.getController();
        if (controller == null) {
            return;
        }

        // The tooltip shows a fixed label and then the controller's current colour name in aqua.
        if (isInside(mouseX, mouseY, this.leftPos + 176, this.topPos + 122, 20, 20)) {
            guiGraphics.renderComponentTooltip(
                    this.font,
                    List.of(
                            Component.translatable("screen.shieldgrid.effect_color"),
                            Component.translatable(controller.getEffectColorTranslationKey()).withStyle(ChatFormatting.AQUA)
                    ),
                    mouseX,
                    mouseY
            );
        }
    }

    /**
     * Stretches one texture to the widget's full size. It then darkens the whole button at alpha
     * 0x88 when inactive, or adds a faint white fill inset by 1 px when hovered or focused.
     */
    private static class TexturedButton extends Button {
        private final ResourceLocation texture;

        private TexturedButton(int x, int y, int width, int height, Component message, OnPress onPress, ResourceLocation texture) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.texture = texture;
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Passing the widget size as both region and texture size draws the whole texture
            // scaled to the button.
            guiGraphics.blit(this.texture, this.getX(), this.getY(), 0, 0, this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());
            if (!this.active) {
                guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), 0x88000000);
            } else if (this.isHoveredOrFocused()) {
                guiGraphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.getWidth() - 1, this.getY() + this.getHeight() - 1, 0x22FFFFFF);
            }

            int color = this.active ? 0xFFFFFFFF : 0xFF7B8797;
            // The nested class is static and has no screen font, so it takes the font from the
            // Minecraft instance; inactive text is drawn in 0xFF7B8797 over the dark overlay.
            this.renderString(guiGraphics, Minecraft.getInstance().font, color);
        }
    }
}
