// Stand-in for Minecraft's client: one in-JVM client with a mirrored level, a local player, screens and per-frame rendering events.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    @Nullable
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    /** Stand-in: mouse position in GUI pixels, used when a frame renders the screen. */
    public int mouseX;
    public int mouseY;
    /** Stand-in: what the last frame drew on the GUI (overlays and the open screen). */
    @Nullable
    public GuiGraphics lastGui;

    private final Window window = new Window(854, 480, 2);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Camera camera = new Camera();
    @Nullable
    private Level serverLevel;

    private Minecraft() {
    }

    @Nullable
    public static Minecraft getInstance() {
        return instance;
    }

    /** Stand-in: starts the client with an empty overworld mirror; from now on getInstance() returns it. */
    public static Minecraft start() {
        instance = new Minecraft();
        instance.level = new ClientLevel(Level.OVERWORLD);
        return instance;
    }

    /** Stand-in: the client plays as this server player (same profile, so the same UUID). */
    public LocalPlayer join(Player serverPlayer) {
        serverLevel = serverPlayer.level();
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        syncPlayer();
        level.addFreshEntity(player);
        return player;
    }

    public Window getWindow() {
        return window;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** Stand-in for gameRenderer.getMainCamera(). */
    public Camera getCamera() {
        return camera;
    }

    public void setScreen(@Nullable Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        // Minecraft swaps a null screen for the title screen when no level is loaded, or the death
        // screen for a dead player; this stub keeps null.
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Stand-in for the block update packet: mirrors the state (the level makes the block entity), then loads the block entity from the update tag. */
    public void receiveBlockUpdate(BlockPos pos, BlockState state, @Nullable CompoundTag updateTag) {
        if (level == null) {
            return;
        }
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && updateTag != null) {
            blockEntity.handleUpdateTag(updateTag, level.registryAccess());
        }
    }

    /** Stand-in for the open-screen packet: the client menu from the buffer, shown in its registered screen. */
    public void openMenuFromServer(MenuType<?> menuType, int containerId, Component title, RegistryFriendlyByteBuf buf) {
        if (player == null) {
            return;
        }
        MenuScreens.ScreenConstructor<AbstractContainerMenu, ?> constructor = MenuScreens.getConstructor(menuType);
        if (constructor == null) {
            return;
        }
        AbstractContainerMenu menu = menuType.create(containerId, player.getInventory(), buf);
        player.containerMenu = menu;
        setScreen(constructor.create(menu, player.getInventory(), title));
    }

    public void frame() {
        frame(1.0F);
    }

    /** Stand-in: one client tick after a server tick: the client's clock and player follow the server's. */
    public void tick() {
        syncPlayer();
    }

    /** Stand-in for the container click packet: the server player's open menu takes the click and sends its changed slots back. */
    public void handleInventoryMouseClick(int slotId, int button, ClickType clickType) {
        if (player != null && serverLevel != null && serverLevel.getPlayerByUUID(player.getUUID()) instanceof ServerPlayer serverPlayer) {
            serverPlayer.containerMenu.clicked(slotId, button, clickType, serverPlayer);
            serverPlayer.containerMenu.broadcastChanges();
        }
    }

    /**
     * Stand-in for the use key on the last frame's hit result: each hand fires the client-side right-click events
     * (RightClickBlock, RightClickEmpty, RightClickItem) with the client player; unless one is cancelled, a block
     * use then goes to the server player's game mode as the game sends it.
     */
    public InteractionResult startUseItem() {
        if (player == null || serverLevel == null
                || !(serverLevel.getPlayerByUUID(player.getUUID()) instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hitResult instanceof BlockHitResult blockHit && blockHit.getType() == HitResult.Type.BLOCK) {
                PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                        new PlayerInteractEvent.RightClickBlock(player, hand, blockHit.getBlockPos(), blockHit));
                if (event.isCanceled()) {
                    return event.getCancellationResult();
                }
                InteractionResult result = serverPlayer.gameMode.useItemOn(serverPlayer, serverLevel,
                        serverPlayer.getItemInHand(hand), hand, blockHit);
                if (result.consumesAction()) {
                    return result;
                }
            }
            if (stack.isEmpty() && (hitResult == null || hitResult.getType() == HitResult.Type.MISS)) {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(player, hand));
            } else if (!stack.isEmpty()) {
                // A RightClickItem that is not cancelled ends here; Minecraft would then send the
                // item use to the server, which this stub never does.
                PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
                if (event.isCanceled()) {
                    return event.getCancellationResult();
                }
            }
        }
        return InteractionResult.PASS;
    }

    /** Stand-in: one client frame (sync, screen tick, level and GUI render events, screen render). */
    public void frame(float partialTick) {
        DeltaTracker delta = new DeltaTracker.DefaultValue(partialTick);
        syncPlayer();
        if (level != null) {
            level.tickParticles();
        }
        if (screen != null) {
            screen.tick();
        }
        renderBuffers.bufferSource().clear();
        GuiGraphics graphics = new GuiGraphics();
        lastGui = graphics;
        if (level != null && player != null) {
            // Blocks only here; Minecraft's pick also finds entities within reach.
            hitResult = player.pick(player.blockInteractionRange(), partialTick, false);
            camera.setup(player, partialTick);
            // Only the AFTER_PARTICLES stage is posted; NeoForge posts one event per stage each
            // frame.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                    new PoseStack(), camera, delta));
            renderBuffers.bufferSource().endBatch();
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
        }
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void syncPlayer() {
        if (player == null || serverLevel == null) {
            return;
        }
        Player source = serverLevel.getPlayerByUUID(player.getUUID());
        if (source == null) {
            return;
        }
        player.xOld = source.xOld;
        player.yOld = source.yOld;
        player.zOld = source.zOld;
        player.setPos(source.getX(), source.getY(), source.getZ());
        player.yRotO = source.yRotO;
        player.xRotO = source.xRotO;
        player.setYRot(source.getYRot());
        player.setXRot(source.getXRot());
        player.setShiftKeyDown(source.isShiftKeyDown());
        player.tickCount = source.tickCount;
        for (InteractionHand hand : InteractionHand.values()) {
            player.setItemInHand(hand, source.getItemInHand(hand).copy());
        }
        if (source.isUsingItem()) {
            player.startUsingItem(source.getUseItem() == source.getOffhandItem() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        } else {
            player.stopUsingItem();
        }
        if (level != null) {
            level.setGameTime(serverLevel.getGameTime());
        }
    }
}
