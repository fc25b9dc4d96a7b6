/*
 * Draws and drives the client-side control panel of a shield block. It reads the shield's block
 * entity from the menu whenever it draws or ticks, and it sends each user action to the server as
 * a ShieldControlPayload carrying the shield position, an action code and a string argument. Apart
 * from the chosen list name and the scroll position, the screen changes no shield state itself.
 * Button labels, enabled states and the rebuilt name list follow from containerTick comparing the
 * shield's current values with what was last shown. init must run before containerTick and render,
 * because those use the widgets that init creates.
 */
package com.altefen.modum.client.screen;

import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.menu.ShieldControlMenu;
import com.altefen.modum.network.ShieldControlPayload;
import com.altefen.modum.shield.ShieldShapeMode;
import com.altefen.modum.upgrade.ShieldUpgrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The panel is 330 by 208 pixels. Widgets are placed in absolute screen coordinates from leftPos
 * and topPos, while renderLabels draws in coordinates relative to the panel's top-left corner, so
 * the same spot appears as 12 in one and leftPos + 12 in the other.
 */
public class ShieldControlScreen extends AbstractContainerScreen<ShieldControlMenu> {
    private static final ResourceLocation BACKGROUND_TEXTURE = guiTexture("background");
    private static final ResourceLocation BUTTON_RECT_TEXTURE = guiTexture("button_rect");
    private static final ResourceLocation BUTTON_SQUARE_TEXTURE = guiTexture("button_square");
    private static final ResourceLocation COLOR_BUTTON_TEXTURE = guiTexture("color_button");
    private static final ResourceLocation TEXT_FIELD_TEXTURE = guiTexture("text_field");

    /**
     * The text field background is 118 by 20 at (12, 76) in the panel; the edit box itself sits 6
     * pixels inside it so the text lines up with the drawn frame.
     */
    private static final int TEXT_FIELD_X = 12;
    private static final int TEXT_FIELD_Y = 76;
    private static final int TEXT_FIELD_WIDTH = 118;
    private static final int TEXT_FIELD_HEIGHT = 20;
    private static final int TITLE_COLOR = 0xE7EDF2;
    private static final int LABEL_COLOR = 0xD7E0E8;
    private static final int MUTED_COLOR = 0xAEB8C2;
    /**
     * Upgrade slots are 20-pixel squares spaced 24 pixels apart from UPGRADE_X, so slot 2 starts
     * at 266. The offered-upgrade square sits 44 pixels lower at row 120.
     */
    private static final int UPGRADE_X = 218;
    private static final int UPGRADE_PANEL_WIDTH = 100;
    private static final int UPGRADE_SLOT_Y = 76;
    private static final int UPGRADE_OFFER_Y = 120;
    private static final int UPGRADE_SLOT_SIZE = 20;
    /**
     * Visible name rows start at panel row 120 and are 18 pixels apart, so four rows span 72
     * pixels down to row 192.
     */
    private static final int TRUSTED_LIST_X = 12;
    private static final int TRUSTED_LIST_Y = 120;
    private static final int TRUSTED_ROW_HEIGHT = 18;
    private static final int TRUSTED_VISIBLE_ROWS = 4;

    private EditBox trustedNameBox;
    private Button playerEntryButton;
    private Button mobEntryButton;
    private Button leafBreakingButton;
    private Button effectColorButton;
    private Button shapeModeButton;
    private Button removeTrustedButton;
    private Button rollUpgradeButton;
    /**
     * Holds only the currently visible row buttons, at most TRUSTED_VISIBLE_ROWS. They are removed
     * from the screen and recreated on every rebuild.
     */
    private final List<Button> trustedButtons = new ArrayList<>();
    /**
     * The empty string means no name is selected. The value survives rebuilds, so it can still
     * name an entry that has been scrolled out of view or removed on the server.
     */
    private String selectedTrusted = "";
    /**
     * Holds a copy of the shield's name list as it was when the rows were last built;
     * containerTick compares against it to notice server-side changes.
     */
    private List<String> lastTrustedSnapshot = List.of();
    /**
     * Index of the first visible name. It is kept between 0 and size minus TRUSTED_VISIBLE_ROWS by
     * clampTrustedScroll.
     */
    private int trustedScrollOffset;

    public ShieldControlScreen(ShieldControlMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 330;
        this.imageHeight = 208;
        // Moves the inherited inventory label far below the 208-pixel panel so it never appears on
        // the panel.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        // super.init sets leftPos and topPos from imageWidth and imageHeight, and every position
        // computed below depends on them.
        super.init();

        int x = leftPos + TEXT_FIELD_X;
        int y = topPos + TEXT_FIELD_Y;

        // The edit box has no border and is inset 6 pixels into the text-field texture drawn in
        // renderBg. Input is capped at 16 characters.
        trustedNameBox = new EditBox(font, x + 6, y + 6, 106, 10, Component.translatable("screen.shieldgrid.trusted_name"));
        trustedNameBox.setMaxLength(16);
        trustedNameBox.setBordered(false);
        trustedNameBox.setTextColor(0xF4F7FA);
        trustedNameBox.setTextColorUneditable(MUTED_COLOR);
        addRenderableWidget(trustedNameBox);

        addRenderableWidget(texturedButton(Component.translatable("screen.shieldgrid.add"), x + 124, y, 76, 20, button -> {
            // The name is trimmed and blank input is ignored. The box is cleared right after
            // sending, and the list only changes once the server's updated list reaches the
            // client.
            String trusted = trustedNameBox.getValue().trim();
            if (!trusted.isBlank()) {
                PacketDistributor.sendToServer(ShieldControlPayload.at(menu.getShieldPos(), ShieldControlPayload.ADD_TRUSTED, trusted));
                trustedNameBox.setValue("");
            }
        }));

        playerEntryButton = addRenderableWidget(texturedButton(Component.empty(), x, topPos + 50, 64, 20, button -> {
            KalkanBlockEntity shield = menu.getShield();
            // The request asks for the opposite of the value the client currently sees. With no
            // shield it asks for true; the two buttons below follow the same pattern.
            boolean next = shield == null || !shield.allowsPlayerEntry();
            PacketDistributor.sendToServer(ShieldControlPayload.at(menu.getShieldPos(), ShieldControlPayload.SET_PLAYER_ENTRY, Boolean.toString(next)));
        }));

        mobEntryButton = addRenderableWidget(texturedButton(Component.empty(), x + 68, topPos + 50, 64, 20, button -> {
            KalkanBlockEntity shield = menu.getShield();
            boolean next = shield == null || !shield.allowsMobEntry();
            PacketDistributor.sendToServer(ShieldControlPayload.at(menu.getShieldPos(), ShieldControlPayload.SET_MOB_ENTRY, Boolean.toString(next)));
        }));

        leafBreakingButton = addRenderableWidget(texturedButton(Component.empty(), x + 136, topPos + 50, 64, 20, button -> {
            KalkanBlockEntity shield = menu.getShield();
            boolean next = shield == null || !shield.allowsLeafBreaking();
            PacketDistributor.sendToServer(ShieldControlPayload.at(menu.getShieldPos(), ShieldControlPayload.SET_LEAF_BREAKING, Boolean.toString(next)));
        }));

        // The colour button has no label text; the current colour is shown only through
        // renderEffectColorTooltip, which tests the same rectangle of 28 by 28 at (192, 18).
        effectColorButton = addRenderableWidget(texturedButton(
                Component.empty(),
                leftPos + 192,
                topPos + 18,
                28,
                28,
                COLOR_BUTTON_TEXTURE,
                button -> PacketDistributor.sendToServer(ShieldControlPayload.at(
                        menu.getShieldPos(),
                        ShieldControlPayload.CYCLE_EFFECT_COLOR,
                        ""
                ))
        ));

        // The label starts empty and is filled in by containerTick with the shield's shape-mode
        // translation key.
        shapeModeButton = addRenderableWidget(texturedButton(
                Component.empty(),
                leftPos + 224,
                topPos + 18,
                94,
                28,
                button -> PacketDistributor.sendToServer(ShieldControlPayload.at(
                        menu.getShieldPos(),
                        ShieldControlPayload.CYCLE_SHAPE_MODE,
                        ""
                ))
        ));

        rollUpgradeButton = addRenderableWidget(texturedButton(
                Component.translatable("screen.shieldgrid.upgrade_roll"),
                leftPos + UPGRADE_X,
                topPos + 174,
                UPGRADE_PANEL_WIDTH,
                20,
                button -> PacketDistributor.sendToServer(ShieldControlPayload.at(
                        menu.getShieldPos(),
                        ShieldControlPayload.ROLL_UPGRADE,
                        ""
                ))
        ));

        // Builds the row buttons once here. After that, only containerTick, on a list change, and
        // mouseScrolled, on an offset change, rebuild them.
        rebuildTrustedButtons();
    }

    private void rebuildTrustedButtons() {
        // Old row and remove buttons must be taken off the screen first; otherwise every rebuild
        // would stack another set of widgets on top of the last.
        trustedButtons.forEach(this::removeWidget);
        trustedButtons.clear();
        if (removeTrustedButton != null) {
            removeWidget(removeTrustedButton);
            removeTrustedButton = null;
        }

        KalkanBlockEntity shield = menu.getShield();
        // Without a shield the snapshot is emptied and no remove button is recreated, so the list
        // area stays blank until the shield appears.
        if (shield == null) {
            lastTrustedSnapshot = List.of();
            return;
        }
        List<String> trusted = shield.getTrustedPlayers();
        lastTrustedSnapshot = List.copyOf(trusted);
        // The list may have shrunk since the last build, so the stored offset is clamped again.
        // With 5 names and offset 1, removing two names leaves 3 names, and the offset becomes 0.
        trustedScrollOffset = clampTrustedScroll(trustedScrollOffset, trusted.size());

        int x = leftPos + TRUSTED_LIST_X;
        int y = topPos + TRUSTED_LIST_Y;
        // Shows at most four names starting at the offset. With 6 names and offset 2, count is
        // min(4, 6 − 2) = 4, covering indexes 2 to 5.
        int count = Math.min(TRUSTED_VISIBLE_ROWS, trusted.size() - trustedScrollOffset);
        for (int i = 0; i < count; i++) {
            String name = trusted.get(trustedScrollOffset + i);
            Button button = texturedButton(Component.literal(name), x, y + i * TRUSTED_ROW_HEIGHT, 118, 16,
                    clicked -> selectedTrusted = name);
            trustedButtons.add(addRenderableWidget(button));
        }

        removeTrustedButton = addRenderableWidget(texturedButton(
                Component.translatable("screen.shieldgrid.remove"),
                x + 124,
                y,
                76,
                20,
                clicked -> {
                    // Nothing is sent while no name is selected. After sending, the selection is
                    // cleared, and the row disappears only when the server's updated list arrives
                    // and containerTick rebuilds.
                    if (!selectedTrusted.isBlank()) {
                        PacketDistributor.sendToServer(ShieldControlPayload.at(menu.getShieldPos(), ShieldControlPayload.REMOVE_TRUSTED, selectedTrusted));
                        selectedTrusted = "";
                    }
                }
        ));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Runs every client tick, so labels and enabled states follow the shield's synced values
        // without any explicit refresh call.
        KalkanBlockEntity shield = menu.getShield();
        if (shield != null) {
            playerEntryButton.active = true;
            mobEntryButton.active = true;
            leafBreakingButton.active = true;
            playerEntryButton.setMessage(Component.translatable(shield.allowsPlayerEntry() ? "screen.shieldgrid.player_entry_on" : "screen.shieldgrid.player_entry_off"));
            mobEntryButton.setMessage(Component.translatable(shield.allowsMobEntry() ? "screen.shieldgrid.mob_entry_on" : "screen.shieldgrid.mob_entry_off"));
            leafBreakingButton.setMessage(Component.translatable(shield.allowsLeafBreaking() ? "screen.shieldgrid.leaf_breaking_on" : "screen.shieldgrid.leaf_breaking_off"));
            if (effectColorButton != null) {
                effectColorButton.active = true;
            }
            if (shapeModeButton != null) {
                shapeModeButton.active = true;
                shapeModeButton.setMessage(Component.translatable(shield.getShapeModeTranslationKey()));
            }
            if (rollUpgradeButton != null) {
                rollUpgradeButton.active = true;
            }
            // List.equals compares element by element in order. The rows are rebuilt only when the
            // names or their order change, not on every tick.
            if (!lastTrustedSnapshot.equals(shield.getTrustedPlayers())) {
                rebuildTrustedButtons();
            }
        } else {
            // Only the action buttons are disabled here; the add button, the name rows and the
            // remove button keep their state.
            playerEntryButton.active = false;
            mobEntryButton.active = false;
            leafBreakingButton.active = false;
            if (rollUpgradeButton != null) {
                rollUpgradeButton.active = false;
            }
            if (effectColorButton != null) {
                effectColorButton.active = false;
            }
            if (shapeModeButton != null) {
                shapeModeButton.active = false;
            }
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the name box has focus, every key except code 256 goes only to the box and is
        // reported as handled, so typed letters are not treated as screen shortcuts. Code 256
        // still reaches the default handling.
        if (trustedNameBox != null && trustedNameBox.isFocused() && keyCode != 256) {
            trustedNameBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks on the upgrade slots are handled before the widgets see them; other buttons
        // and other positions go to the normal handling.
        if (button == 0 && handleUpgradeClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        KalkanBlockEntity shield = menu.getShield();
        // Scrolling applies only when more names exist than fit and the pointer is over the list
        // area. That area is 132 pixels wide, so it also covers the scrollbar to the right of the
        // rows.
        if (shield != null
                && shield.getTrustedPlayers().size() > TRUSTED_VISIBLE_ROWS
                && isInside(mouseX, mouseY, leftPos + TRUSTED_LIST_X, topPos + TRUSTED_LIST_Y, 118 + 14, TRUSTED_ROW_HEIGHT * TRUSTED_VISIBLE_ROWS)) {
            // Scrolling down (negative scrollY) moves one name further down the list; any other
            // value, including zero, moves one name up.
            int nextOffset = trustedScrollOffset + (scrollY < 0 ? 1 : -1);
            int clamped = clampTrustedScroll(nextOffset, shield.getTrustedPlayers().size());
            if (clamped != trustedScrollOffset) {
                trustedScrollOffset = clamped;
                rebuildTrustedButtons();
            }
            // The event is consumed even when the offset is already at a limit, so it does not
            // reach other handlers.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: super.render draws the background, then widgets and labels; then the
        // scrollbar, then tooltips. Drawing tooltips last keeps them above everything else.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTrustedScrollbar(guiGraphics);
        renderTooltip(guiGraphics, mouseX, mouseY);
        renderEffectColorTooltip(guiGraphics, mouseX, mouseY);
        renderShapeModeTooltip(guiGraphics, mouseX, mouseY);
        renderUpgradeTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Source size and texture size both equal the panel size, so the whole background texture
        // is drawn at one texel per pixel.
        guiGraphics.blit(BACKGROUND_TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
        guiGraphics.blit(TEXT_FIELD_TEXTURE, leftPos + TEXT_FIELD_X, topPos + TEXT_FIELD_Y, 0, 0,
                TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT, TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
        // Drawn as part of the background so that the labels drawn later can overlap the upgrade
        // squares.
        renderUpgradePanel(guiGraphics);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        KalkanBlockEntity shield = menu.getShield();
        guiGraphics.drawString(font, title, 12, 12, TITLE_COLOR, false);

        // With no shield, only the title and a warning in red are drawn; every shield-dependent
        // label below is skipped.
        if (shield == null) {
            guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.missing"), 12, 30, 0xFF7777, false);
            return;
        }

        guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.owner", shield.getOwnerName()), 12, 28, LABEL_COLOR, false);
        Component energyText = Component.translatable("screen.shieldgrid.energy", shield.getDurability(), shield.getMaxDurability());
        guiGraphics.drawString(font, energyText, 12, 40, TITLE_COLOR, false);
        renderEnergyFill(guiGraphics, energyText, shield);
        renderRegenStatus(guiGraphics, shield);
        // The jam notice and the regeneration status share position (113, 28). renderRegenStatus
        // returns early while the radar is jammed, so the two never overlap.
        if (shield.isRadarJammed()) {
            guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.radar_jammed_short",
                    formatSeconds(shield.getRadarJamSecondsRemaining(0.0F))), 113, 28, 0xE2B7FF, false);
        }
        if (shield.getShapeMode() == ShieldShapeMode.HULL) {
            guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.shape_mode.beta_short"), 224, 48, 0xFFCC88, false);
        }
        guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.trusted"), 12, 108, LABEL_COLOR, false);

        if (!selectedTrusted.isBlank()) {
            guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.selected", selectedTrusted), 136, 154, TITLE_COLOR, false);
        }
        renderUpgradeLabels(guiGraphics, shield);
    }

    private void renderRegenStatus(GuiGraphics guiGraphics, KalkanBlockEntity shield) {
        // Counts as having an energy source when the battery and generator together store more
        // than zero, or when a generator is producing.
        boolean hasEnergySource = shield.getBatteryStoredEnergy() + shield.getGeneratorStoredEnergy() > 0
                || shield.hasProducingGenerator();
        // Nothing is shown when durability is full, when the radar is jammed or
        // redstone-suppressed, or when there is no energy source.
        if (shield.getDurability() >= shield.getMaxDurability() || shield.isRadarJammed() || shield.isRedstoneSuppressed() || !hasEnergySource) {
            return;
        }
        // Passing 0.0F as the partial tick gives the remaining wait at the start of the current
        // tick. A positive value shows a countdown; zero or less shows that regeneration is
        // running.
        float waitSeconds = shield.getRegenIdleSecondsRemaining(0.0F);
        Component text = waitSeconds > 0.0F
                ? Component.translatable("tooltip.shieldgrid.regen_wait", formatSeconds(waitSeconds))
                : Component.translatable("tooltip.shieldgrid.regenerating");
        guiGraphics.drawString(font, text, 113, 28, MUTED_COLOR, false);
    }

    private void renderUpgradeLabels(GuiGraphics guiGraphics, KalkanBlockEntity shield) {
        guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.upgrades"), UPGRADE_X, 54, LABEL_COLOR, false);
        guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.upgrade_slots"), UPGRADE_X, 66, MUTED_COLOR, false);
        guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.upgrade_offer"), UPGRADE_X, 108, MUTED_COLOR, false);

        ShieldUpgrade offered = shield.getRolledUpgrade();
        if (offered == null) {
            // Drawn 21 pixels right of UPGRADE_X, just past the 20-pixel offer square, so the text
            // sits beside the empty square.
            guiGraphics.drawString(font, Component.translatable("screen.shieldgrid.upgrade_none"), UPGRADE_X + 21, 126, MUTED_COLOR, false);
        }
    }

    private void renderEnergyFill(GuiGraphics guiGraphics, Component energyText, KalkanBlockEntity shield) {
        // The bar starts 8 pixels after the energy text and is clamped to 24–64 pixels, without
        // running past panel column 184 unless the 24-pixel minimum forces it. A text width of 100
        // gives x = 120 and width = min(64, 64) = 64.
        int x = 12 + font.width(energyText) + 8;
        int y = 43;
        int width = Math.max(24, Math.min(64, 184 - x));
        int height = 5;
        int max = Math.max(1, shield.getMaxDurability());
        // The fill uses the inner width of width − 2. With a 64-wide bar and durability 50 of 100:
        // round(62 × 0.5) = 31 pixels. The outer clamp keeps values out of range from drawing past
        // the frame, and the max of 1 on the line above avoids dividing by zero.
        int filled = Math.max(0, Math.min(width - 2, Math.round((width - 2) * ((float) shield.getDurability() / max))));
        // Sets full alpha on the shield's RGB colour so the fill is opaque whatever the top byte
        // of the colour holds.
        int color = 0xFF000000 | shield.getEffectColorRgb();

        guiGraphics.fill(x, y, x + width, y + height, 0xCC202830);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xAA0A1116);
        if (filled > 0) {
            guiGraphics.fill(x + 1, y + 1, x + 1 + filled, y + height - 1, color);
            // A one-pixel translucent white line along the top of the fill adds a highlight.
            guiGraphics.fill(x + 1, y + 1, x + 1 + filled, y + 2, 0x55FFFFFF);
        }
    }

    private void renderTrustedScrollbar(GuiGraphics guiGraphics) {
        KalkanBlockEntity shield = menu.getShield();
        if (shield == null) {
            return;
        }

        int total = shield.getTrustedPlayers().size();
        if (total <= TRUSTED_VISIBLE_ROWS) {
            return;
        }

        // The scrollbar sits 4 pixels right of the 118-pixel rows and is 3 pixels wide.
        int x = leftPos + TRUSTED_LIST_X + 118 + 4;
        int y = topPos + TRUSTED_LIST_Y;
        int height = 70;
        int maxOffset = Math.max(1, total - TRUSTED_VISIBLE_ROWS);
        // With 10 names: maxOffset = 6 and thumbHeight = max(12, 70 × 4 / 10) = 28. At offset 3
        // the thumb starts round(42 × 0.5) = 21 pixels down the track.
        int thumbHeight = Math.max(12, height * TRUSTED_VISIBLE_ROWS / total);
        int thumbY = y + Math.round((height - thumbHeight) * ((float) trustedScrollOffset / maxOffset));

        guiGraphics.fill(x, y, x + 3, y + height, 0xAA1B252D);
        guiGraphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, 0xFFD7E0E8);
    }

    private void renderUpgradePanel(GuiGraphics guiGraphics) {
        KalkanBlockEntity shield = menu.getShield();
        if (shield == null) {
            return;
        }

        int slotCount = shield.getUpgradeSlotCount();
        // Three slot squares are always drawn. Those at or above the shield's slot count are
        // shaded as unavailable but still show any upgrade and lock bar that the shield reports
        // for them.
        for (int slot = 0; slot < 3; slot++) {
            int x = leftPos + UPGRADE_X + slot * 24;
            int y = topPos + UPGRADE_SLOT_Y;
            boolean available = slot < slotCount;
            drawUpgradeSlot(guiGraphics, x, y, available, shield.getUpgradeInSlot(slot), shield.getUpgradeLockSecondsRemaining(slot, 0.0F));
        }

        // The offer square is drawn as available and never shows a lock bar.
        drawUpgradeSlot(guiGraphics, leftPos + UPGRADE_X, topPos + UPGRADE_OFFER_Y, true, shield.getRolledUpgrade(), 0.0F);
    }

    private void drawUpgradeSlot(GuiGraphics guiGraphics, int x, int y, boolean available, ShieldUpgrade upgrade, float lockSeconds) {
        guiGraphics.blit(BUTTON_SQUARE_TEXTURE, x, y, 0, 0, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE);
        if (!available) {
            guiGraphics.fill(x + 1, y + 1, x + UPGRADE_SLOT_SIZE - 1, y + UPGRADE_SLOT_SIZE - 1, 0x99000000);
        }
        if (upgrade != null) {
            guiGraphics.blit(upgrade.texture(), x + 2, y + 2, 0, 0, 16, 16, 16, 16);
        } else if (available) {
            guiGraphics.drawString(font, "+", x + 7, y + 6, 0x8098B8, false);
        }
        // Any remaining lock time draws an orange bar 3 pixels high along the bottom edge inside
        // the frame.
        if (lockSeconds > 0.0F) {
            guiGraphics.fill(x + 1, y + UPGRADE_SLOT_SIZE - 4, x + UPGRADE_SLOT_SIZE - 1, y + UPGRADE_SLOT_SIZE - 1, 0xCCFFB86C);
        }
    }

    private boolean handleUpgradeClick(double mouseX, double mouseY) {
        KalkanBlockEntity shield = menu.getShield();
        if (shield == null) {
            return false;
        }

        // Only slots below the shield's slot count react to clicks. This checks neither an offered
        // upgrade nor a lock; the server receives the slot index as text and decides what happens.
        for (int slot = 0; slot < shield.getUpgradeSlotCount(); slot++) {
            int x = leftPos + UPGRADE_X + slot * 24;
            int y = topPos + UPGRADE_SLOT_Y;
            if (isInside(mouseX, mouseY, x, y, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE)) {
                // An empty slot installs the offered upgrade, a filled one removes its upgrade
                int action = shield.getUpgradeInSlot(slot) == null
                        ? ShieldControlPayload.INSTALL_UPGRADE
                        : ShieldControlPayload.REMOVE_UPGRADE;
                PacketDistributor.sendToServer(ShieldControlPayload.at(menu.getShieldPos(), action, Integer.toString(slot)));
                return true;
            }
        }
        return false;
    }

    private void renderUpgradeTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        KalkanBlockEntity shield = menu.getShield();
        if (shield == null) {
            return;
        }

        // A hovered slot's tooltip wins and returns at once; the offer square is tested only when
        // no slot is under the pointer.
        for (int slot = 0; slot < shield.getUpgradeSlotCount(); slot++) {
            int x = leftPos + UPGRADE_X + slot * 24;
            int y = topPos + UPGRADE_SLOT_Y;
            if (isInside(mouseX, mouseY, x, y, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE)) {
                guiGraphics.renderComponentTooltip(font, slotTooltip(shield, slot), mouseX, mouseY);
                return;
            }
        }

        int offerX = leftPos + UPGRADE_X;
        int offerY = topPos + UPGRADE_OFFER_Y;
        if (isInside(mouseX, mouseY, offerX, offerY, UPGRADE_SLOT_SIZE, UPGRADE_SLOT_SIZE)) {
            ShieldUpgrade offered = shield.getRolledUpgrade();
            List<Component> lines = new ArrayList<>();
            if (offered == null) {
                lines.add(Component.translatable("screen.shieldgrid.upgrade_none"));
                lines.add(Component.translatable("screen.shieldgrid.upgrade_roll_cost", KalkanBlockEntity.UPGRADE_ROLL_LEVEL_COST)
                        .withStyle(ChatFormatting.GRAY));
            } else {
                addUpgradeTooltip(lines, offered);
                lines.add(Component.translatable("screen.shieldgrid.upgrade_click_slot").withStyle(ChatFormatting.GRAY));
            }
            guiGraphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    private void renderEffectColorTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        KalkanBlockEntity shield = menu.getShield();
        // Hit-tests the same rectangle as the colour button created in init.
        if (shield == null || !isInside(mouseX, mouseY, leftPos + 192, topPos + 18, 28, 28)) {
            return;
        }

        guiGraphics.renderComponentTooltip(font, List.of(
                Component.translatable("screen.shieldgrid.effect_color"),
                Component.translatable(shield.getEffectColorTranslationKey()).withStyle(ChatFormatting.AQUA)
        ), mouseX, mouseY);
    }

    private void renderShapeModeTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        KalkanBlockEntity shield = menu.getShield();
        // Hit-tests the same rectangle as the shape-mode button created in init.
        if (shield == null || !isInside(mouseX, mouseY, leftPos + 224, topPos + 18, 94, 28)) {
            return;
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("screen.shieldgrid.shape_mode"));
        lines.add(Component.translatable("screen.shieldgrid.shape_mode.desc").withStyle(ChatFormatting.GRAY));
        if (shield.getShapeMode() == ShieldShapeMode.HULL) {
            lines.add(Component.translatable("screen.shieldgrid.shape_mode.beta").withStyle(ChatFormatting.GOLD));
        }
        guiGraphics.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /**
     * An empty slot lists its install level cost. A filled slot names its upgrade and then shows
     * the remaining lock time, or, once unlocked, the click-to-remove hint.
     */
    private List<Component> slotTooltip(KalkanBlockEntity shield, int slot) {
        List<Component> lines = new ArrayList<>();
        ShieldUpgrade installed = shield.getUpgradeInSlot(slot);
        if (installed == null) {
            lines.add(Component.translatable("screen.shieldgrid.upgrade_empty"));
            lines.add(Component.translatable("screen.shieldgrid.upgrade_install_cost", KalkanBlockEntity.UPGRADE_INSTALL_LEVEL_COST)
                    .withStyle(ChatFormatting.GRAY));
            return lines;
        }

        addUpgradeTooltip(lines, installed);
        float lockSeconds = shield.getUpgradeLockSecondsRemaining(slot, 0.0F);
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
        // The rectangle includes its left and top edges and excludes its right and bottom edges.
        // With x = 10 and width = 20, 29.9 is inside and 30 is not.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Keeps the offset between 0 and the last start index that still fills four rows. With 6 names
     * the maximum is 2, so 5 becomes 2 and −1 becomes 0; with 3 names the maximum is 0.
     */
    private static int clampTrustedScroll(int offset, int trustedCount) {
        int maxOffset = Math.max(0, trustedCount - TRUSTED_VISIBLE_ROWS);
        return Math.max(0, Math.min(offset, maxOffset));
    }

    /**
     * Uses the rectangular button texture by default; only the colour button passes a different
     * one.
     */
    private static TexturedButton texturedButton(Component message, int x, int y, int width, int height, Button.OnPress onPress) {
        return texturedButton(message, x, y, width, height, BUTTON_RECT_TEXTURE, onPress);
    }

    private static TexturedButton texturedButton(
            Component message,
            int x,
            int y,
            int width,
            int height,
            ResourceLocation texture,
            Button.OnPress onPress
    ) {
        return new TexturedButton(x, y, width, height, message, onPress, texture);
    }

    private static ResourceLocation guiTexture(String name) {
        // Builds paths of the form shieldgrid:textures/gui/shield_control/<name>.png.
        return ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/gui/shield_control/" + name + ".png");
    }

    private static String formatSeconds(float seconds) {
        // Values of 10 or more show whole seconds, smaller values show one decimal place: 12.34
        // becomes "12" and 3.46 becomes "3.5". String.format uses the default locale, so the
        // decimal separator can differ.
        return seconds >= 10.0F ? String.format("%.0f", seconds) : String.format("%.1f", seconds);
    }

    /**
     * Replaces the vanilla button look with one texture stretched to the button's size, plus
     * overlays for the inactive and hover states.
     */
    private static class TexturedButton extends Button {
        private final ResourceLocation texture;

        private TexturedButton(int x, int y, int width, int height, Component message, OnPress onPress, ResourceLocation texture) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.texture = texture;
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.blit(texture, getX(), getY(), 0, 0, getWidth(), getHeight(), getWidth(), getHeight());
            // Inactive buttons are dimmed with a dark overlay and get no hover tint; the faint
            // white tint appears only on active buttons that are hovered or focused.
            if (!active) {
                guiGraphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0x88000000);
            } else if (isHoveredOrFocused()) {
                guiGraphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, 0x22FFFFFF);
            }

            int color = active ? 0xFFFFFFFF : 0xFF7B8797;
            // The message is drawn in white when active and grey-blue when inactive, inside the
            // button's bounds.
            renderString(guiGraphics, Minecraft.getInstance().font, color);
        }
    }
}
