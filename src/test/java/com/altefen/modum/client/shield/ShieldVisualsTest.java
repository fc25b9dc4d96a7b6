/*
 * Runs shield visuals on a test client driven by the same launcher as the server: impact waves and
 * damage numbers, zone outline previews, full-screen tint overlays, inspect text, radar jam
 * particles and an item model property. Each test takes the client's player from player() and
 * places it with stand(), so the camera looks at a chosen point. It then advances the game by
 * ticks and renders frames. Finally it reads back what was drawn: vertices per render type, text
 * entries, GUI fills and strings, or particles. Drawn vertices are relative to the camera, so they
 * are shifted by the camera position before being compared with world positions.
 */
package com.altefen.modum.client.shield;

import static com.altefen.modum.GameTestSupport.build;
import static com.altefen.modum.GameTestSupport.chargedBattery;
import static com.altefen.modum.GameTestSupport.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ShieldBatteryBlockEntity;
import com.altefen.modum.shield.ShieldRegistry;

import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ShieldVisualsTest {
    /**
     * Key of the item property the last test reads from shield items.
     */
    private static final ResourceLocation ACTIVE = ResourceLocation.fromNamespaceAndPath("shieldgrid", "active");

    /**
     * Starts the client game if needed before returning the client instance.
     */
    static Minecraft mc() {
        GameTestSupport.clientGame();
        return Minecraft.getInstance();
    }

    /** The server player the client plays as (the first player added once the client runs), hands empty, no screen. */
    static ServerPlayer player() {
        StandInLauncher game = GameTestSupport.clientGame();
        Minecraft mc = Minecraft.getInstance();
        // Reuses the server player that matches the client's player when one exists, so every test
        // acts through the same client. It also drops sneaking and any item use left by an earlier
        // test.
        ServerPlayer player = mc.player == null ? game.addPlayer("Steve")
                : (ServerPlayer) game.level().getPlayerByUUID(mc.player.getUUID());
        player.closeContainer();
        mc.setScreen(null);
        player.setShiftKeyDown(false);
        player.stopUsingItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return player;
    }

    /** Puts the player's feet at (x, y, z) looking at target. */
    static void stand(ServerPlayer player, double x, double y, double z, Vec3 target) {
        // The first move puts the feet in place, so getEyePosition measures from the new spot; the
        // second move sets the angles.
        player.moveTo(x, y, z);
        Vec3 d = target.subtract(player.getEyePosition());
        // Yaw is 0 toward positive z; a target straight north (dx 0, dz -1) gives atan2(0, -1) =
        // 180 degrees.
        float yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Pitch comes from the height difference over the horizontal distance and is negative when
        // the target is above the eyes.
        float xRot = (float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        player.moveTo(x, y, z, yRot, xRot);
    }

    /** A box shield (GameTestSupport.build), turned on. */
    static KalkanBlockEntity boxShield(ServerPlayer player, BlockPos c) {
        KalkanBlockEntity shield = build(player, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), c);
        // The shield gets 25 ticks to turn on before it is checked.
        GameTestSupport.clientGame().tick(25);
        assertTrue(shield.isShieldActive());
        return shield;
    }

    static MultiBufferSource.BufferSource buffers() {
        // The frame renders into this shared buffer source; the tests read drawn vertices and text
        // from it.
        return mc().renderBuffers().bufferSource();
    }

    @Test
    void arrowHitDrawsWaveAtTheHitAndARisingFadingDamageNumber() {
        ServerPlayer player = player();
        ServerLevel level = GameTestSupport.clientGame().level();
        BlockPos c = new BlockPos(7000, 65, 0);
        boxShield(player, c);
        stand(player, 7000.5, 65, 20, Vec3.atCenterOf(c));

        // The arrow starts 12 blocks south of the shield and flies north toward it at speed 2 with
        // no spread.
        Arrow arrow = new Arrow(level, 7000.5, 66.5, 12, new ItemStack(Items.ARROW), null);
        arrow.shoot(0, 0, -1, 2.0F, 0.0F);
        level.addFreshEntity(arrow);
        int ticks = 0;
        // Ticks until the first impact is recorded, giving up after 10 ticks so the size check
        // below fails instead of looping forever.
        while (ShieldImpactManager.getActive().isEmpty() && ticks++ < 10) {
            GameTestSupport.clientGame().tick();
        }
        assertEquals(1, ShieldImpactManager.getActive().size());
        ShieldImpactEffect effect = ShieldImpactManager.getActive().get(0);
        assertEquals(1, ShieldDamageIndicatorManager.getActive().size());

        mc().frame(0.0F);
        List<BufferBuilder.Vertex> wave = buffers().drawn("entity_translucent");
        // The wave is one quad: its 4 vertices average, once shifted back to world space, to the
        // wave's centre.
        assertEquals(4, wave.size());
        Vec3 camera = mc().getCamera().getPosition();
        double cx = wave.stream().mapToDouble(v -> v.x).average().orElseThrow() + camera.x;
        double cz = wave.stream().mapToDouble(v -> v.z).average().orElseThrow() + camera.z;
        assertEquals(effect.position().x, cx, 0.05);
        assertEquals(effect.position().z, cz, 0.05);
        // The damage number is drawn as a minus sign followed by the damage of the recorded hit.
        String number = "-" + ShieldDamageIndicatorManager.getActive().get(0).getDamage();

        // Frames are taken 8 and then 20 ticks after the hit. Between them the text must rise by
        // more than 0.2, and its alpha byte must drop. The alpha is read with an unsigned shift so
        // a high alpha stays positive.
        GameTestSupport.clientGame().tick(8);
        mc().frame(0.0F);
        MultiBufferSource.BufferSource.Text early = buffers().texts.stream().filter(t -> t.text().equals(number)).findFirst().orElseThrow();
        GameTestSupport.clientGame().tick(12);
        mc().frame(0.0F);
        MultiBufferSource.BufferSource.Text late = buffers().texts.stream().filter(t -> t.text().equals(number)).findFirst().orElseThrow();
        assertTrue(late.y() > early.y() + 0.2, "rises");
        assertTrue((late.color() >>> 24) < (early.color() >>> 24), "fades");

        // Thirty ticks after the hit, both the number and the wave are gone.
        GameTestSupport.clientGame().tick(10);
        mc().frame(0.0F);
        assertTrue(buffers().texts.isEmpty());
        assertTrue(buffers().drawn("entity_translucent").isEmpty());
    }

    @Test
    void sneakRightClickShowsTheZoneOutlineAndOnAProjectorTheControllersWall() {
        ServerPlayer player = player();
        BlockPos c = new BlockPos(7300, 65, 0);
        boxShield(player, c);
        stand(player, 7300.5, 65, 3, Vec3.atCenterOf(c));

        // a plain right-click goes through to the server: the control menu opens
        mc().frame();
        // Without sneaking, the use reaches the server and opens the controller's menu. The
        // container therefore differs from the inventory menu, and no preview is made.
        assertTrue(mc().startUseItem().consumesAction());
        assertFalse(player.containerMenu == player.inventoryMenu);
        player.closeContainer();
        mc().setScreen(null);
        assertTrue(ShieldZonePreviewManager.getActive().stream().noneMatch(p -> p.getSourcePos().equals(c)));

        player.setShiftKeyDown(true);
        mc().frame();
        // With sneaking, the use succeeds without opening a menu, and the next frame draws the
        // outline.
        assertEquals(InteractionResult.SUCCESS, mc().startUseItem());
        assertTrue(player.containerMenu == player.inventoryMenu);
        mc().frame();
        List<BufferBuilder.Vertex> lines = buffers().drawn("lines");
        assertFalse(lines.isEmpty());
        Vec3 camera = mc().getCamera().getPosition();
        // The outline's extreme x values, back in world space, match the active shield's bounds.
        double minX = lines.stream().mapToDouble(v -> v.x).min().orElseThrow() + camera.x;
        double maxX = lines.stream().mapToDouble(v -> v.x).max().orElseThrow() + camera.x;
        AABB bounds = ShieldRegistry.getActive(player.level(), c).bounds();
        assertEquals(bounds.minX, minX, 0.01);
        assertEquals(bounds.maxX, maxX, 0.01);

        // directional: controller, a projector facing south beside it, a charged battery
        BlockPos d = new BlockPos(7300, 65, 60);
        put(player, ShieldGridMod.DIRECTIONAL_SHIELD_CONTROLLER_ITEM.get(), d);
        // The player looks south from the north side while placing. The battery, charged to 400,
        // goes on the controller's west side, and 25 ticks then let the setup turn on.
        stand(player, 7301.5, 65, 58, Vec3.atCenterOf(d.east()).add(0, 0, 3));
        put(player, ShieldGridMod.DIRECTIONAL_SHIELD_PROJECTOR_ITEM.get(), d.east());
        put(player, chargedBattery(400), d.west());
        GameTestSupport.clientGame().tick(25);
        // Standing south of the projector and sneak-using it shows the preview of the controller
        // at d, not of the projector.
        stand(player, 7301.5, 65, 63, Vec3.atCenterOf(d.east()));
        player.setShiftKeyDown(true);
        mc().frame();
        assertEquals(InteractionResult.SUCCESS, mc().startUseItem());
        ShieldZonePreview wall = ShieldZonePreviewManager.getActive().stream()
                .filter(p -> p.getSourcePos().equals(d)).findFirst().orElseThrow();
        assertFalse(wall.getOutlineLines().isEmpty());
        mc().frame();
        // Each outline line takes two vertices, so at least twice as many line vertices must be
        // drawn.
        assertTrue(buffers().drawn("lines").size() >= 2 * wall.getOutlineLines().size());
    }

    @Test
    void proximityAndSpyglassOverlaysAndTheInspectOverlay() {
        ServerPlayer player = player();
        BlockPos c = new BlockPos(7600, 65, 0);
        KalkanBlockEntity shield = boxShield(player, c);
        AABB bounds = ShieldRegistry.getActive(player.level(), c).bounds();
        Minecraft mc = mc();
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();

        // one block outside the south face, looking away
        stand(player, 7600.5, 65, bounds.maxZ + 1.0, new Vec3(7600.5, 66.6, 100));
        mc.frame();
        // One block outside the face, the tint alpha is (1 - 1 / 2.5) * 60 = 0.6 * 60 = 36, over
        // colour 0x2060C0 across the whole screen.
        assertTrue(mc.lastGui.fills.contains(new GuiGraphics.Fill(0, 0, width, height,
                ((int) ((1.0F - 1.0F / 2.5F) * 60F) << 24) | 0x2060C0)), mc.lastGui.fills.toString());

        // far off: nothing, unless looking at the shield through a spyglass
        stand(player, 7600.5, 65, bounds.maxZ + 30, Vec3.atCenterOf(c));
        mc.frame();
        // Thirty blocks out, with no spyglass, no tint is drawn at all.
        assertTrue(mc.lastGui.fills.isEmpty());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
        player.startUsingItem(InteractionHand.MAIN_HAND);
        mc.frame();
        // Through the spyglass aimed at the shield, the only fill is the same colour at a fixed
        // alpha of 27.
        assertEquals(List.of(new GuiGraphics.Fill(0, 0, width, height, (27 << 24) | 0x2060C0)),
                mc.lastGui.fills);
        // ...and the spyglass inspect shows the looked-at shield's status
        assertTrue(mc.lastGui.strings().contains("Energy: " + shield.getDurability() + " / " + shield.getMaxDurability()),
                mc.lastGui.strings().toString());
        player.stopUsingItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // inspect: the battery, then a generator, under the crosshair
        stand(player, 7600.5, 65, -3, Vec3.atCenterOf(c.north()));
        // The crosshair is on the block north of the controller, which the test reads as a battery
        // of capacity 400.
        mc.frame();
        assertTrue(mc.lastGui.strings().contains("Stored energy: "
                + ((ShieldBatteryBlockEntity) player.level().getBlockEntity(c.north())).getStoredEnergy()
                + " / 400"), mc.lastGui.strings().toString());
        BlockPos g = c.offset(-2, 0, -2);
        put(player, ShieldGridMod.SHIELD_GENERATOR_ITEM.get(), g);
        // One tick after placing, the new generator is inspected from 2.5 blocks north.
        GameTestSupport.clientGame().tick();
        stand(player, g.getX() + 0.5, 65, g.getZ() - 2.5, Vec3.atCenterOf(g));
        mc.frame();
        assertTrue(mc.lastGui.strings().contains("Idle: 0 / 100 energy"), mc.lastGui.strings().toString());
    }

    @Test
    void radarJamSpawnsJamParticlesOnTheClient() {
        ServerPlayer player = player();
        BlockPos r = new BlockPos(7900, 65, 0);
        put(player, ShieldGridMod.SHIELD_RADAR_ITEM.get(), r);
        stand(player, 7900.5, 65, 6, Vec3.atCenterOf(r));
        ClientLevel client = mc().level;
        // Particles from earlier tests are cleared, so the count covers only this jam.
        client.activeParticles().clear();
        // Full redstone power beside the radar triggers the jam; two ticks later there must be
        // exactly 72 jam particles on the client.
        player.level().setRedstonePower(r.west(), 15);
        GameTestSupport.clientGame().tick(2);
        List<Particle> jam = client.activeParticles().stream()
                .filter(p -> p instanceof ShieldRadarJamParticle).toList();
        assertEquals(72, jam.size());
        // Within thirty frames, all jam particles must have expired.
        for (int i = 0; i < 30; i++) {
            mc().frame();
        }
        assertTrue(client.activeParticles().stream().noneMatch(p -> p instanceof ShieldRadarJamParticle));
    }

    @Test
    void activeItemPropertyReadsOneWithoutStoredStateAndZeroForAnInactiveShield() {
        ServerPlayer player = player();
        BlockPos c = new BlockPos(8200, 65, 0);
        put(player, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), c);
        // A pickaxe in hand makes breaking the controller drop it as an item.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        assertTrue(player.gameMode.destroyBlock(c));
        // Finds the dropped controller among the entities within 2 blocks of where it stood.
        ItemStack dropped = player.level().getEntities(null, new AABB(c).inflate(2)).stream()
                .filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).getItem()).findFirst().orElseThrow();
        // This controller was placed but never powered, and its drop reads 0. The plain item below
        // carries no stored state and reads 1.
        assertEquals(0.0F, ItemProperties.getProperty(dropped, ACTIVE).call(dropped, mc().level, null, 0));
        ItemStack plain = new ItemStack(ShieldGridMod.NETHERITE_SHIELD_GRID_ITEM.get());
        assertEquals(1.0F, ItemProperties.getProperty(plain, ACTIVE).call(plain, mc().level, null, 0));
    }

    @Test
    void previewFromTheAirHeldBlockPlacesInsteadAndPreviewExpires() {
        ServerPlayer player = player();
        BlockPos c = new BlockPos(8500, 65, 0);
        boxShield(player, c);
        AABB bounds = ShieldRegistry.getActive(player.level(), c).bounds();
        player.setShiftKeyDown(true);

        // sneak-click into the air at the shield from outside: its outline shows
        stand(player, 8500.5, 65, bounds.maxZ + 6, Vec3.atCenterOf(c));
        mc().frame();
        assertEquals(HitResult.Type.MISS, mc().hitResult.getType());
        mc().startUseItem();
        assertTrue(ShieldZonePreviewManager.getActive().stream().anyMatch(p -> p.getSourcePos().equals(c)));

        // holding a block, a sneak-click on a block places it: no preview takes the click
        BlockPos floor = new BlockPos(8500, 64, 12);
        player.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // The player looks at the stone's top face from 2.5 blocks south while holding a
        // projector, so the sneak-use places the projector above the stone instead of making a
        // preview.
        stand(player, 8500.5, 65, 14.5, Vec3.atCenterOf(floor).add(0, 0.5, 0));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ShieldGridMod.SHIELD_PROJECTOR_ITEM.get()));
        mc().frame();
        assertTrue(mc().startUseItem().consumesAction());
        assertEquals(ShieldGridMod.SHIELD_PROJECTOR.get(), player.level().getBlockState(floor.above()).getBlock());

        // a preview lasts 200 ticks
        GameTestSupport.clientGame().tick(201);
        mc().frame();
        assertTrue(ShieldZonePreviewManager.getActive().stream().noneMatch(p -> p.getSourcePos().equals(c)));
    }
}
