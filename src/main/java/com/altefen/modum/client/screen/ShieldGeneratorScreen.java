/*
 * Draws the shield generator's container screen. It paints a background texture, hand-drawn frames
 * for the player inventory and two machine slots, an energy bar, and text for fuel, energy and
 * whether the generator is producing. The generator is read from the menu each frame, and a null
 * generator shows as zero energy, zero fuel and idle. The frames and the bar track reuse the
 * shield_control button textures.
 */
package com.altefen.modum.client.screen;

import com.altefen.modum.block.entity.ShieldGeneratorBlockEntity;
import com.altefen.modum.menu.ShieldGeneratorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class ShieldGeneratorScreen extends AbstractContainerScreen<ShieldGeneratorMenu> {
    private static final ResourceLocation BACKGROUND_TEXTURE = generatorTexture("background");
    private static final ResourceLocation BUTTON_RECT_TEXTURE = controlTexture("button_rect");
    private static final ResourceLocation BUTTON_SQUARE_TEXTURE = controlTexture("button_square");
    private static final int ENERGY_COLOR = 0xFF55FFF2;
    private static final int TEXT_COLOR = 0xFFE6E6E6;

    public ShieldGeneratorScreen(ShieldGeneratorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 174;
        // renderLabels reads this value itself when drawing the inventory title, so it sets where
        // that title appears.
        this.inventoryLabelY = 80;
    }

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
        // The frames are painted over the background after it has been drawn.
        drawInventorySlots(guiGraphics);
        // The two machine frames are 20 px wide and 24 px apart, at panel x 22 and 46 on row 36.
        drawSlotFrame(guiGraphics, this.leftPos + 22, this.topPos + 36, 20);
        drawSlotFrame(guiGraphics, this.leftPos + 46, this.topPos + 36, 20);

        ShieldGeneratorBlockEntity generator = this.menu.getGenerator();
        int energy = generator == null ? 0 : generator.getStoredEnergy();
        // Fill width is round(86 * energy / 100), so 50 energy gives 43 px. Since nothing clamps
        // it, the fill stays inside the track only for energy from 0 to 100.
        int maxEnergy = ShieldGeneratorBlockEntity.MAX_STORED_ENERGY;
        int barWidth = 86;
        // The float cast keeps the ratio fractional; integer division would give 0 px for any
        // energy below the maximum.
        int filled = Math.round(barWidth * (energy / (float) maxEnergy));
        int barX = this.leftPos + 72;
        int barY = this.topPos + 56;

        // The 88x10 track frame sits 1 px outside the 86x8 bar. A dark fill covers the full bar
        // and the energy fill is drawn over it from the left.
        guiGraphics.blit(BUTTON_RECT_TEXTURE, barX - 1, barY - 1, 0, 0, barWidth + 2, 10, barWidth + 2, 10);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + 8, 0xDD101820);
        guiGraphics.fill(barX, barY, barX + filled, barY + 8, ENERGY_COLOR);
    }

    private void drawInventorySlots(GuiGraphics guiGraphics) {
        // Three 9-slot rows start at y 91 with an 18 px pitch and end at 145; the hotbar row at
        // 149 leaves a 4 px gap.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlotFrame(guiGraphics, leftPos + 7 + column * 18, topPos + 91 + row * 18, 18);
            }
        }

        for (int column = 0; column < 9; column++) {
            drawSlotFrame(guiGraphics, leftPos + 7 + column * 18, topPos + 149, 18);
        }
    }

    private void drawSlotFrame(GuiGraphics guiGraphics, int x, int y, int size) {
        guiGraphics.blit(BUTTON_SQUARE_TEXTURE, x, y, 0, 0, size, size, size, size);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ShieldGeneratorBlockEntity generator = this.menu.getGenerator();
        int energy = generator == null ? 0 : generator.getStoredEnergy();
        int fuel = generator == null ? 0 : generator.getFuelCount();
        // A null generator counts as idle, which picks the idle text and the 0xFFCC88 colour
        // below.
        boolean producing = generator != null && generator.isProducing();

        guiGraphics.drawString(this.font, this.title, 8, 8, ENERGY_COLOR, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.generator_fuel", fuel), 8, 62, TEXT_COLOR, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.shieldgrid.generator_energy", energy, ShieldGeneratorBlockEntity.MAX_STORED_ENERGY), 72, 44, TEXT_COLOR, false);
        guiGraphics.drawString(
                this.font,
                Component.translatable(producing ? "screen.shieldgrid.generator_producing" : "screen.shieldgrid.generator_idle"),
                72,
                26,
                producing ? 0x88FFAA : 0xFFCC88,
                false
        );
        // The inventory title is drawn here at inventoryLabelY, in the same text colour as the
        // other labels.
        guiGraphics.drawString(this.font, this.playerInventoryTitle, 8, this.inventoryLabelY, TEXT_COLOR, false);
    }

    private static ResourceLocation generatorTexture(String name) {
        return ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/gui/shield_generator/" + name + ".png");
    }

    private static ResourceLocation controlTexture(String name) {
        return ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/gui/shield_control/" + name + ".png");
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Draws the hover tooltip for the item under the cursor after the rest of the screen.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
