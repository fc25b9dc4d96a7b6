/*
 * Draws a few centred lines of status text just below the crosshair for whatever shield-related
 * block or live shield the player is looking at. render picks the target from a spyglass pick
 * while scoping, or from the normal crosshair hit otherwise. Battery, generator and directional
 * controller block entities each get their own panel, and a KalkanBlock backed by a
 * KalkanBlockEntity gets renderKalkan. Every other case falls back to casting the view ray against
 * active shields from ShieldRegistry and drawing the panel of the closest one's source. Nothing is
 * kept between frames; each call reads fresh state.
 */
package com.altefen.modum.client.shield;

import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ShieldBatteryBlockEntity;
import com.altefen.modum.block.entity.ShieldGeneratorBlockEntity;
import com.altefen.modum.shield.ActiveShield;
import com.altefen.modum.shield.ShieldRegistry;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class KalkanInspectOverlay {

  /**
   * Used both for the spyglass block pick and for the shield ray length while scoping, far past
   * normal reach.
   */
  private static final double SPYGLASS_INSPECT_DISTANCE = 128.0D;

  private KalkanInspectOverlay() {
  }

  public static void render(GuiGraphics graphics, float partialTick) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.player == null || minecraft.level == null) {
      return;
    }

    if (minecraft.options.hideGui) {
      return;
    }

    Font font = minecraft.font;
    int screenWidth = minecraft.getWindow().getGuiScaledWidth();
    int screenHeight = minecraft.getWindow().getGuiScaledHeight();
    int centerX = screenWidth / 2;
    HitResult hitResult = getInspectHitResult(minecraft, partialTick);

    // A miss or an entity hit still tries the shield ray, so a shield hanging in open air can be
    // inspected.
    if (hitResult == null || hitResult.getType() != HitResult.Type.BLOCK) {
      renderLookedAtActiveShield(minecraft, graphics, font, centerX, screenHeight / 2 + 14, partialTick);
      return;
    }

    BlockPos hitPos = ((BlockHitResult) hitResult).getBlockPos();
    BlockEntity blockEntity = minecraft.level.getBlockEntity(hitPos);
    // These three entity types are matched before the block check below, so they show whatever
    // block holds them.
    if (blockEntity instanceof ShieldBatteryBlockEntity battery) {
      renderBattery(graphics, font, centerX, screenHeight / 2 + 14, battery);
      return;
    }

    if (blockEntity instanceof ShieldGeneratorBlockEntity generator) {
      renderGenerator(graphics, font, centerX, screenHeight / 2 + 14, generator);
      return;
    }

    if (blockEntity instanceof DirectionalShieldControllerBlockEntity directional) {
      renderDirectional(graphics, font, centerX, screenHeight / 2 + 14, directional, partialTick);
      return;
    }

    // Any other block still runs the shield ray, which spans the full distance regardless of this
    // hit, so a shield beyond or around the block can still be shown.
    if (!(minecraft.level.getBlockState(hitPos).getBlock() instanceof KalkanBlock)) {
      renderLookedAtActiveShield(minecraft, graphics, font, centerX, screenHeight / 2 + 14, partialTick);
      return;
    }

    if (blockEntity instanceof KalkanBlockEntity kalkan) {
      renderKalkan(graphics, font, centerX, screenHeight / 2 + 14, kalkan, partialTick);
      return;
    }

    // Reached for a KalkanBlock whose block entity is missing or of another type.
    renderLookedAtActiveShield(minecraft, graphics, font, centerX, screenHeight / 2 + 14, partialTick);
  }

  /**
   * Rows go down in 10-pixel steps from y; colours mark status, e.g. green for an active shield
   * and orange otherwise.
   */
  private static void renderKalkan(GuiGraphics graphics, Font font, int centerX, int y, KalkanBlockEntity kalkan, float partialTick) {
    int size = kalkan.getShieldSize();
    int maxDurability = kalkan.getMaxDurability();
    // Optional rows advance the counter only when drawn, so later rows close up; with both module
    // rows skipped the battery row sits at y + 30 instead of y + 50.
    int line = 0;

    drawCenteredLine(graphics, font, Component.translatable("tooltip.shieldgrid.size", size, size, size), centerX, y + line * 10, 0x88DDFF);
    line++;
    drawCenteredLine(graphics, font, Component.translatable(kalkan.getSystemStatusTranslationKey()), centerX, y + line * 10, kalkan.isShieldActive() ? 0x88FFAA : 0xFFCC88);
    line++;
    drawCenteredLine(graphics, font, Component.translatable("tooltip.shieldgrid.durability", kalkan.getDurability(), maxDurability), centerX, y + line * 10, 0x66CCFF);
    line++;
    if (kalkan.getModuleProjectorCount() < KalkanBlockEntity.REQUIRED_PROJECTORS) {
      drawCenteredLine(graphics, font, Component.translatable(
          "tooltip.shieldgrid.module_needed",
          kalkan.getModuleProjectorCount(),
          KalkanBlockEntity.REQUIRED_PROJECTORS), centerX, y + line * 10, 0xFFAA66);
      line++;
    }
    if (kalkan.getModuleStabilizerCount() < KalkanBlockEntity.REQUIRED_STABILIZERS) {
      drawCenteredLine(graphics, font, Component.translatable(
          "tooltip.shieldgrid.stabilizer_needed",
          kalkan.getModuleStabilizerCount(),
          KalkanBlockEntity.REQUIRED_STABILIZERS), centerX, y + line * 10, 0xFFAA66);
      line++;
    }
    // Capacity scales with the module battery count: three batteries show three times
    // MAX_STORED_ENERGY, and none shows a capacity of 0.
    drawCenteredLine(graphics, font, Component.translatable(
        "tooltip.shieldgrid.battery_energy",
        kalkan.getBatteryStoredEnergy(),
        ShieldBatteryBlockEntity.MAX_STORED_ENERGY * kalkan.getModuleBatteryCount()), centerX, y + line * 10, 0x77BBFF);
    line++;
    // Stored energy in batteries plus generators, or a generator currently producing, counts as a
    // source; e.g. 0 + 0 with an idle generator gives false.
    boolean hasEnergySource = kalkan.getBatteryStoredEnergy() + kalkan.getGeneratorStoredEnergy() > 0
        || kalkan.hasProducingGenerator();
    // The regen row appears only when the shield is damaged and nothing blocks or starves
    // regeneration; otherwise the panel ends after the battery row.
    if (!kalkan.isRadarJammed()
        && !kalkan.isRedstoneSuppressed()
        && kalkan.getDurability() < maxDurability
        && hasEnergySource) {
      float regenWait = kalkan.getRegenIdleSecondsRemaining(partialTick);
      // A positive wait shows the countdown, and zero or less switches to the regenerating label.
      Component regenStatus = regenWait > 0.0F
          ? Component.translatable("tooltip.shieldgrid.regen_wait", formatSeconds(regenWait))
          : Component.translatable("tooltip.shieldgrid.regenerating");
      drawCenteredLine(graphics, font, regenStatus, centerX, y + line * 10, 0xD7E0E8);
    }
  }

  /**
   * Returns whether a panel was drawn; render ignores the result and simply draws nothing when no
   * shield is hit.
   */
  private static boolean renderLookedAtActiveShield(Minecraft minecraft, GuiGraphics graphics, Font font, int centerX, int y, float partialTick) {
    ActiveShield shield = findLookedAtActiveShield(minecraft, partialTick);
    if (shield == null || minecraft.level == null) {
      return false;
    }

    // A directional source entity attached to the shield is preferred, then a Kalkan one, and only
    // then a lookup at sourcePos.
    if (shield.directionalSourceBlockEntity() != null) {
      renderDirectional(graphics, font, centerX, y, shield.directionalSourceBlockEntity(), partialTick);
      return true;
    }

    if (shield.sourceBlockEntity() != null) {
      renderKalkan(graphics, font, centerX, y, shield.sourceBlockEntity(), partialTick);
      return true;
    }

    // Covers shields that carry only a position, by reading whatever block entity the client
    // currently has there.
    BlockEntity source = minecraft.level.getBlockEntity(shield.sourcePos());
    if (source instanceof DirectionalShieldControllerBlockEntity directional) {
      renderDirectional(graphics, font, centerX, y, directional, partialTick);
      return true;
    }
    if (source instanceof KalkanBlockEntity kalkan) {
      renderKalkan(graphics, font, centerX, y, kalkan, partialTick);
      return true;
    }

    return false;
  }

  /**
   * Returns null when no player or level exists or when no active shield's bounds cross the view
   * ray.
   */
  private static ActiveShield findLookedAtActiveShield(Minecraft minecraft, float partialTick) {
    if (minecraft.player == null || minecraft.level == null) {
      return null;
    }

    Vec3 eye = minecraft.player.getEyePosition(partialTick);
    // Ray length is 128 while scoping, otherwise the player's block interaction range plus 8, e.g.
    // 4.5 + 8 = 12.5.
    double distance = minecraft.player.isScoping()
        ? SPYGLASS_INSPECT_DISTANCE
        : minecraft.player.blockInteractionRange() + 8.0D;
    // Queried with a margin of 16 beyond the ray length, so shields whose bounds reach the ray
    // without lying close to the eye are still returned.
    Vec3 end = eye.add(minecraft.player.getViewVector(partialTick).scale(distance));

    // Closest shield whose slightly inflated bounds intersect the view ray
    return ShieldRegistry.getActiveNear(minecraft.level, eye, distance + 16.0D)
        .stream()
        .filter(shield -> shield.bounds().inflate(0.2D).clip(eye, end).isPresent())
        .min(Comparator.comparingDouble(shield -> shield.bounds()
            .inflate(0.2D)
            .clip(eye, end)
            .map(hit -> hit.distanceToSqr(eye))
            .orElse(Double.MAX_VALUE)))
        .orElse(null);
  }

  /**
   * Shows a single battery's own charge against the fixed per-battery capacity.
   */
  private static void renderBattery(GuiGraphics graphics, Font font, int centerX, int y, ShieldBatteryBlockEntity battery) {
    drawCenteredLine(graphics, font, Component.translatable("block.shieldgrid.shield_battery"), centerX, y, 0x88DDFF);
    drawCenteredLine(graphics, font, Component.translatable(
        "tooltip.shieldgrid.battery_energy",
        battery.getStoredEnergy(),
        ShieldBatteryBlockEntity.MAX_STORED_ENERGY), centerX, y + 10, 0x77BBFF);
  }

  /**
   * The producing or idle key is chosen by state, and both receive the same stored and maximum
   * energy arguments.
   */
  private static void renderGenerator(GuiGraphics graphics, Font font, int centerX, int y, ShieldGeneratorBlockEntity generator) {
    drawCenteredLine(graphics, font, Component.translatable("block.shieldgrid.shield_generator"), centerX, y, 0xFFCC88);
    drawCenteredLine(graphics, font, Component.translatable(
        generator.isProducing()
            ? "tooltip.shieldgrid.generator_producing"
            : "tooltip.shieldgrid.generator_idle",
        generator.getStoredEnergy(),
        ShieldGeneratorBlockEntity.MAX_STORED_ENERGY), centerX, y + 10, 0xFFCC88);
    drawCenteredLine(graphics, font, Component.translatable(
        "screen.shieldgrid.generator_fuel",
        generator.getFuelCount()), centerX, y + 20, 0xE6E6E6);
  }

  private static void renderDirectional(GuiGraphics graphics, Font font, int centerX, int y, DirectionalShieldControllerBlockEntity controller, float partialTick) {
    drawCenteredLine(graphics, font, Component.translatable("block.shieldgrid.directional_shield_controller"), centerX, y, 0x88DDFF);
    int line = 1;
    float recharge = controller.getRechargeSecondsRemaining(partialTick);
    // Status priority is recharge countdown, then radar jam countdown, then redstone suppression,
    // then active or offline.
    Component statusText = recharge > 0.0F
        ? Component.translatable("tooltip.shieldgrid.recharging", formatSeconds(recharge))
        : controller.isRadarJammed()
            ? Component.translatable("screen.shieldgrid.radar_jammed_short", formatSeconds(controller.getRadarJamSecondsRemaining(0.0F)))
            : controller.isRedstoneSuppressed()
                ? Component.translatable("tooltip.shieldgrid.status_redstone")
                : Component.translatable(controller.isShieldActive()
                    ? "screen.shieldgrid.directional_active"
                    : "screen.shieldgrid.directional_offline");
    // Colour follows the same priority, but in the last case it depends on whether the controller
    // holds any energy rather than on whether it is active.
    drawCenteredLine(graphics, font, statusText, centerX, y + line * 10,
        recharge > 0.0F ? 0xFFCC88
            : controller.isRadarJammed() ? 0xE2B7FF
            : controller.isRedstoneSuppressed() ? 0xFF7777
            : controller.getEnergy() > 0 ? 0x88FFAA : 0xFFCC88);
    line++;
    drawCenteredLine(graphics, font, Component.translatable("screen.shieldgrid.energy", controller.getEnergy(), controller.getMaxEnergy()), centerX, y + line * 10, 0x66CCFF);
    line++;
    drawCenteredLine(graphics, font, Component.translatable("screen.shieldgrid.directional_projectors", controller.getProjectorCount()), centerX, y + line * 10, 0xD7E0E8);
    line++;
    drawCenteredLine(graphics, font, Component.translatable("screen.shieldgrid.directional_direction", controller.getLastProjectorDirection().getName()), centerX, y + line * 10, 0xD7E0E8);
    line++;
    // Capacity here is one battery's maximum, not scaled by a module count as in renderKalkan.
    drawCenteredLine(graphics, font, Component.translatable(
        "tooltip.shieldgrid.battery_energy",
        controller.getBatteryStoredEnergy(),
        ShieldBatteryBlockEntity.MAX_STORED_ENERGY), centerX, y + line * 10, 0x77BBFF);
    line++;
    boolean hasEnergySource = controller.getBatteryStoredEnergy() + controller.getGeneratorStoredEnergy() > 0
        || controller.hasProducingGenerator();
    // The regen row needs no jam, no recharge in progress, energy below maximum and some energy
    // source; redstone suppression is not part of this test.
    if (!controller.isRadarJammed()
        && recharge <= 0.0F
        && controller.getEnergy() < controller.getMaxEnergy()
        && hasEnergySource) {
      float regenWait = controller.getRegenIdleSecondsRemaining(partialTick);
      Component regenStatus = regenWait > 0.0F
          ? Component.translatable("tooltip.shieldgrid.regen_wait", formatSeconds(regenWait))
          : Component.translatable("tooltip.shieldgrid.regenerating");
      drawCenteredLine(graphics, font, regenStatus, centerX, y + line * 10, 0xD7E0E8);
    }
  }

  /**
   * Left edge is centre minus half the width with integer division, e.g. width 51 at centre 200
   * starts at x = 175; text is drawn with a shadow.
   */
  private static void drawCenteredLine(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
    int width = font.width(text);
    graphics.drawString(font, text, centerX - width / 2, y, color, true);
  }

  /**
   * While scoping, a fresh block pick is cast out to 128 with fluids ignored, otherwise the
   * vanilla crosshair result is reused, which may be null.
   */
  private static HitResult getInspectHitResult(Minecraft minecraft, float partialTick) {
    if (minecraft.player != null && minecraft.player.isScoping()) {
      return minecraft.player.pick(SPYGLASS_INSPECT_DISTANCE, partialTick, false);
    }

    return minecraft.hitResult;
  }

  /**
   * Values of 10 or more round to whole seconds, e.g. 12.4 gives "12", and smaller values keep one
   * decimal, e.g. 3.46 gives "3.5"; String.format uses the default locale's decimal separator.
   */
  private static String formatSeconds(float seconds) {
    if (seconds >= 10.0F) {
      return String.format("%.0f", seconds);
    }
    return String.format("%.1f", seconds);
  }
}
