/*
 * Burns coal, charcoal, blaze rods, lava buckets and wood items to make energy, and feeds that
 * energy into the shield energy network found by scanning from this block. serverTick runs at most
 * once per game tick and does real work only on every 20th tick. On those ticks it refreshes the
 * LIT state, burns one fuel item, pushes buffered energy out, refreshes LIT again and emits smoke.
 * Energy the network cannot take goes into an internal buffer capped at MAX_STORED_ENERGY, which
 * later cycles offer to the network again. Each change to energy or items goes through
 * syncToClients, and the client update tag uses the same data as the saved tag.
 */
package com.altefen.modum.block.entity;

import com.altefen.modum.block.ShieldGeneratorBlock;
import com.altefen.modum.compat.sable.SableShieldGeneratorBlockEntity;
import com.altefen.modum.shield.ShieldEnergyNetwork;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Two slots: slot 0 holds fuel, and slot 1 collects the empty buckets left after lava buckets are
 * burned.
 */
public class ShieldGeneratorBlockEntity extends BlockEntity implements WorldlyContainer {
    private static final int FUEL_SLOT = 0;
    private static final int OUTPUT_SLOT = 1;
    private static final int[] FUEL_SLOTS = new int[]{FUEL_SLOT};
    private static final int[] OUTPUT_SLOTS = new int[]{OUTPUT_SLOT};

    /**
     * Energy from burning one item; at most one item burns per 20-tick cycle, so coal gives 10
     * energy per cycle.
     */
    public static final int COAL_ENERGY = 10;
    public static final int WOOD_ENERGY = 1;
    public static final int BLAZE_ROD_ENERGY = 20;
    public static final int LAVA_BUCKET_ENERGY = 60;

    /**
     * Cap on the internal buffer; getEnergySpace measures against it and loadAdditional clamps
     * saved values to it.
     */
    public static final int MAX_STORED_ENERGY = 100;
    /**
     * Also serves as getMaxStackSize and as the clamp on fuel counts in setItem.
     */
    public static final int MAX_FUEL_STACK = 64;

    private int storedEnergy;
    /**
     * Starts at Long.MIN_VALUE so that the first serverTick call always passes the same-tick
     * guard.
     */
    private long lastServerTick = Long.MIN_VALUE;
    private final NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);

    public ShieldGeneratorBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SHIELD_GENERATOR.get(), pos, blockState);
    }

    /**
     * Returns the compat subclass when the "sable" mod is loaded, so callers should build
     * instances here rather than through the constructor.
     */
    public static ShieldGeneratorBlockEntity create(BlockPos pos, BlockState blockState) {
        if (ModList.get().isLoaded("sable")) {
            return SableShieldGeneratorBlockEntity.create(pos, blockState);
        }
        return new ShieldGeneratorBlockEntity(pos, blockState);
    }

    /**
     * A second call within the same game tick returns early, so the generator never burns fuel
     * twice in one tick. Work runs only when gameTime is a multiple of 20, e.g. tick 40 runs and
     * tick 41 does not.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ShieldGeneratorBlockEntity generator) {
        long gameTime = level.getGameTime();
        if (generator.lastServerTick == gameTime) {
            return;
        }
        generator.lastServerTick = gameTime;
        if (gameTime % 20L == 0L) {
            generator.updateLitState(state);
            generator.tickFuel();
            generator.pushStoredEnergyToNetwork();
            // The state is read again here because the first updateLitState may already have
            // replaced the block state with setBlock, and burning fuel may have changed
            // isProducing.
            generator.updateLitState(level.getBlockState(pos));
            generator.spawnWorkingSmoke();
        }
    }

    public int getStoredEnergy() {
        return storedEnergy;
    }

    /**
     * Clamped at zero so callers never see negative space.
     */
    public int getEnergySpace() {
        return Math.max(0, MAX_STORED_ENERGY - storedEnergy);
    }

    public int getFuelCount() {
        ItemStack fuel = items.get(FUEL_SLOT);
        return fuel.isEmpty() ? 0 : fuel.getCount();
    }

    /**
     * The same test tickFuel uses before burning, so LIT and the smoke follow whether fuel would
     * burn this cycle.
     */
    public boolean isProducing() {
        return !items.get(FUEL_SLOT).isEmpty() && hasNetworkEnergySpace() && canGenerateIntoNetwork();
    }

    private void spawnWorkingSmoke() {
        // Server only, and only while producing: four smoke particles are sent one block above the
        // block's centre.
        if (!(level instanceof ServerLevel serverLevel) || !isProducing()) {
            return;
        }

        serverLevel.sendParticles(
                ParticleTypes.SMOKE,
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.0,
                worldPosition.getZ() + 0.5,
                4,
                0.08,
                0.02,
                0.08,
                0.015
        );
    }

    private void updateLitState(BlockState state) {
        if (level == null || level.isClientSide() || !state.hasProperty(ShieldGeneratorBlock.LIT)) {
            return;
        }

        boolean producing = isProducing();
        // setBlock is called only when LIT actually differs, which avoids a block update every
        // cycle.
        if (state.getValue(ShieldGeneratorBlock.LIT) != producing) {
            level.setBlock(worldPosition, state.setValue(ShieldGeneratorBlock.LIT, producing), Block.UPDATE_ALL);
        }
    }

    /**
     * Returns how much was accepted, and the caller loses the rest: with 95 stored, addEnergy(10)
     * stores 5 and returns 5.
     */
    public int addEnergy(int amount) {
        if (amount <= 0) {
            return 0;
        }

        int accepted = Math.min(amount, getEnergySpace());
        if (accepted <= 0) {
            return 0;
        }

        storedEnergy += accepted;
        syncToClients();
        return accepted;
    }

    /**
     * Returns the amount actually removed, never more than is stored; with 3 stored,
     * extractEnergy(10) returns 3.
     */
    public int extractEnergy(int amount) {
        if (amount <= 0 || storedEnergy <= 0) {
            return 0;
        }

        int extracted = Math.min(amount, storedEnergy);
        storedEnergy -= extracted;
        syncToClients();
        return extracted;
    }

    /**
     * Burns exactly one fuel item per call. The energy goes to the network first, and the leftover
     * goes to the buffer. Example: coal gives 10 and the network takes 6, so the buffer is offered
     * 4; if it has only 2 space, the other 2 are dropped.
     */
    public void tickFuel() {
        if (level == null || level.isClientSide()) {
            return;
        }

        ItemStack fuel = items.get(FUEL_SLOT);
        if (fuel.isEmpty() || !hasNetworkEnergySpace() || !canGenerateIntoNetwork()) {
            return;
        }

        int generatedEnergy = getFuelEnergy(fuel);
        // This check comes before consumeFuel, so a lava bucket is never used up while the output
        // slot cannot take the empty bucket.
        if (generatedEnergy <= 0 || (fuel.is(Items.LAVA_BUCKET) && !canStoreEmptyBucket())) {
            return;
        }

        consumeFuel(fuel);
        int remaining = generatedEnergy;
        remaining -= insertEnergyIntoNetwork(remaining);
        if (remaining > 0) {
            addEnergy(remaining);
        }
        syncToClients();
    }

    public void pushStoredEnergyToNetwork() {
        if (level == null || level.isClientSide() || storedEnergy <= 0 || !canGenerateIntoNetwork()) {
            return;
        }

        // The transferred amount is counted on the generator side, relay losses included, so this
        // is the amount taken out of the buffer.
        int transferred = insertEnergyIntoNetwork(storedEnergy);
        if (transferred > 0) {
            storedEnergy -= transferred;
            syncToClients();
        }
    }

    private boolean hasNetworkEnergySpace() {
        ShieldEnergyNetwork.Network network = ShieldEnergyNetwork.scan(level, worldPosition);
        // Counts the generator's own buffer space too, so fuel keeps burning while the buffer can
        // still absorb output, even if the network is full.
        return controllerEnergySpace(network) > 0 || network.batterySpace() > 0 || getEnergySpace() > 0;
    }

    // Local targets are filled first, remote ones afterwards; within each pass the nearest relay depth goes first.
    private int insertEnergyIntoNetwork(int amount) {
        // Six passes in turn: Kalkan controllers, directional controllers and batteries that are
        // not remote, then the same three kinds that are remote. Each target is offered the amount
        // left after relay loss. The remaining pool is then reduced by the larger pre-loss amount
        // worked back from what the target accepted.
        if (level == null || amount <= 0) {
            return 0;
        }

        // The network is scanned again on every call, so the targets match the current world
        // layout.
        ShieldEnergyNetwork.Network network = ShieldEnergyNetwork.scan(level, worldPosition);
        int remaining = amount;
        int inserted = 0;

        for (KalkanBlockEntity controller : sortedByRelayDepth(network.controllers(), network)) {
            if (remaining <= 0) {
                break;
            }
            if (network.isRemote(controller.getBlockPos())) {
                continue;
            }

            // Example at relay depth 1: remaining 100 is offered as 80; if the controller accepts
            // 50, consumed is ceil(50 / 0.8) = 63, leaving 37.
            int accepted = controller.addGeneratedEnergy(energyDeliveredToTarget(network, controller.getBlockPos(), remaining));
            int consumed = energyConsumedByTarget(network, controller.getBlockPos(), accepted);
            remaining -= consumed;
            inserted += consumed;
        }

        for (DirectionalShieldControllerBlockEntity controller : sortedByRelayDepth(network.directionalControllers(), network)) {
            if (remaining <= 0) {
                break;
            }
            if (network.isRemote(controller.getBlockPos())) {
                continue;
            }

            int accepted = controller.addGeneratedEnergy(energyDeliveredToTarget(network, controller.getBlockPos(), remaining));
            int consumed = energyConsumedByTarget(network, controller.getBlockPos(), accepted);
            remaining -= consumed;
            inserted += consumed;
        }

        // Batteries are filled only after both kinds of controller in the same pass.
        for (ShieldBatteryBlockEntity battery : sortedByRelayDepth(network.batteries(), network)) {
            if (remaining <= 0) {
                break;
            }
            if (network.isRemote(battery.getBlockPos())) {
                continue;
            }

            int accepted = battery.addEnergy(energyDeliveredToTarget(network, battery.getBlockPos(), remaining));
            int consumed = energyConsumedByTarget(network, battery.getBlockPos(), accepted);
            remaining -= consumed;
            inserted += consumed;
        }

        // Same as the three passes above, but only for targets the network marks as remote.
        for (KalkanBlockEntity controller : sortedByRelayDepth(network.controllers(), network)) {
            if (remaining <= 0) {
                break;
            }
            if (!network.isRemote(controller.getBlockPos())) {
                continue;
            }

            int accepted = controller.addGeneratedEnergy(energyDeliveredToTarget(network, controller.getBlockPos(), remaining));
            int consumed = energyConsumedByTarget(network, controller.getBlockPos(), accepted);
            remaining -= consumed;
            inserted += consumed;
        }

        for (DirectionalShieldControllerBlockEntity controller : sortedByRelayDepth(network.directionalControllers(), network)) {
            if (remaining <= 0) {
                break;
            }
            if (!network.isRemote(controller.getBlockPos())) {
                continue;
            }

            int accepted = controller.addGeneratedEnergy(energyDeliveredToTarget(network, controller.getBlockPos(), remaining));
            int consumed = energyConsumedByTarget(network, controller.getBlockPos(), accepted);
            remaining -= consumed;
            inserted += consumed;
        }

        for (ShieldBatteryBlockEntity battery : sortedByRelayDepth(network.batteries(), network)) {
            if (remaining <= 0) {
                break;
            }
            if (!network.isRemote(battery.getBlockPos())) {
                continue;
            }

            int accepted = battery.addEnergy(energyDeliveredToTarget(network, battery.getBlockPos(), remaining));
            int consumed = energyConsumedByTarget(network, battery.getBlockPos(), accepted);
            remaining -= consumed;
            inserted += consumed;
        }

        // The total is counted on the generator side, not as energy that arrived, so callers can
        // subtract it straight from their own pool.
        return inserted;
    }

    // Each relay hop passes on 80% of the energy it receives.
    private int energyDeliveredToTarget(ShieldEnergyNetwork.Network network, BlockPos targetPos, int amount) {
        // Depth zero or below returns the amount unchanged. Integer division rounds down at each
        // hop: 10 at depth 2 becomes 8, then 6.
        int relayDepth = network.relayDepth(targetPos);
        if (relayDepth <= 0) {
            return amount;
        }

        int delivered = amount;
        for (int i = 0; i < relayDepth; i++) {
            delivered = delivered * 80 / 100;
        }
        return Math.max(0, delivered);
    }

    // Energy drawn from the generator so that the given amount arrives after relay losses.
    private int energyConsumedByTarget(ShieldEnergyNetwork.Network network, BlockPos targetPos, int delivered) {
        // Works back from the delivered amount with floating point and rounds up, never below
        // delivered. Example: 6 delivered at depth 2 gives 6 × 1.25 × 1.25 = 9.375, which becomes
        // 10, matching the 10-to-6 trace in energyDeliveredToTarget. Zero delivered returns zero.
        int relayDepth = network.relayDepth(targetPos);
        if (delivered <= 0 || relayDepth <= 0) {
            return delivered;
        }

        double consumed = delivered;
        for (int i = 0; i < relayDepth; i++) {
            consumed = consumed * 100.0D / 80.0D;
        }
        return Math.max(delivered, (int) Math.ceil(consumed));
    }

    private <T extends BlockEntity> List<T> sortedByRelayDepth(List<T> blockEntities, ShieldEnergyNetwork.Network network) {
        // Stream sorting is stable, so targets at equal depth keep the network's order; the result
        // is a new list.
        return blockEntities.stream()
                .sorted(Comparator.comparingInt(blockEntity -> network.relayDepth(blockEntity.getBlockPos())))
                .toList();
    }

    /**
     * Adds up space only for controllers that report they can receive generated energy now;
     * batteries are counted separately in hasNetworkEnergySpace.
     */
    private int controllerEnergySpace(ShieldEnergyNetwork.Network network) {
        int space = 0;
        for (KalkanBlockEntity controller : network.controllers()) {
            if (controller.canReceiveGeneratedEnergyNow()) {
                space += controller.getShieldEnergySpace();
            }
        }
        for (DirectionalShieldControllerBlockEntity controller : network.directionalControllers()) {
            if (controller.canReceiveGeneratedEnergyNow()) {
                space += controller.getShieldEnergySpace();
            }
        }
        return space;
    }

    private boolean canStoreInBatteries(ShieldEnergyNetwork.Network network) {
        for (KalkanBlockEntity controller : network.controllers()) {
            if (controller.shouldReceiveEnergyBeforeStorage()) {
                return false;
            }
        }
        return true;
    }

    private boolean canGenerateIntoNetwork() {
        return level != null;
    }

    private void syncToClients() {
        // setChanged marks the block for saving, and sendBlockUpdated causes the client to be sent
        // this block entity's update packet.
        if (level != null && !level.isClientSide()) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // StoredEnergy and the item list are the saved tag and also the client update tag, through
        // getUpdateTag.
        tag.putInt("StoredEnergy", storedEnergy);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Loaded energy is clamped into 0..MAX_STORED_ENERGY. Both slots are cleared first because
        // loadAllItems only sets slots present in the tag. After loading, non-fuel in slot 0 and
        // anything other than buckets in slot 1 are dropped.
        storedEnergy = Math.max(0, Math.min(MAX_STORED_ENERGY, tag.getInt("StoredEnergy")));
        items.set(FUEL_SLOT, ItemStack.EMPTY);
        items.set(OUTPUT_SLOT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        if (!isFuel(items.get(FUEL_SLOT))) {
            items.set(FUEL_SLOT, ItemStack.EMPTY);
        }
        if (!items.get(OUTPUT_SLOT).is(Items.BUCKET)) {
            items.set(OUTPUT_SLOT, ItemStack.EMPTY);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Uses the full save format, so the client gets both the energy and the slot contents;
        // handleUpdateTag reads it back through loadAdditional.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet built from this block entity carries the getUpdateTag data to the client.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.get(FUEL_SLOT).isEmpty() && items.get(OUTPUT_SLOT).isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        // An out-of-range index gives EMPTY instead of throwing.
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= items.size()) {
            return ItemStack.EMPTY;
        }

        // Clients are synced only when something was actually removed.
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) {
            syncToClients();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= items.size()) {
            return ItemStack.EMPTY;
        }
        // No client sync here, unlike removeItem.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.size()) {
            return;
        }

        // A copy is stored, so the caller's stack is never held. Fuel counts are capped, so 80
        // coal is stored as 64. A stack that does not fit the slot's rule clears the slot instead
        // of being stored.
        if (slot == FUEL_SLOT && isFuel(stack)) {
            ItemStack copy = stack.copy();
            copy.setCount(Math.min(MAX_FUEL_STACK, stack.getCount()));
            items.set(FUEL_SLOT, copy);
        } else if (slot == OUTPUT_SLOT && stack.is(Items.BUCKET)) {
            items.set(OUTPUT_SLOT, stack.copy());
        } else {
            items.set(slot, ItemStack.EMPTY);
        }
        syncToClients();
    }

    @Override
    public int getMaxStackSize() {
        return MAX_FUEL_STACK;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is the squared distance, which allows up to 8 blocks from the block's centre.
        return level != null
                && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the fuel slot accepts placement; the output slot is filled only by the generator
        // itself.
        return slot == FUEL_SLOT && isFuel(stack);
    }

    @Override
    public void clearContent() {
        items.set(FUEL_SLOT, ItemStack.EMPTY);
        items.set(OUTPUT_SLOT, ItemStack.EMPTY);
        syncToClients();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The bottom face exposes the bucket output, and every other face exposes the fuel slot.
        return side == Direction.DOWN ? OUTPUT_SLOTS : FUEL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
        return direction != Direction.DOWN && slot == FUEL_SLOT && isFuel(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        // Items can be taken only from the bottom, and only buckets from the output slot.
        return direction == Direction.DOWN && slot == OUTPUT_SLOT && stack.is(Items.BUCKET);
    }

    public static boolean isFuel(ItemStack stack) {
        return getFuelEnergy(stack) > 0;
    }

    /**
     * Fixed items are checked first; anything else falls back to the wood test, which gives
     * WOOD_ENERGY or 0.
     */
    public static int getFuelEnergy(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }

        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) {
            return COAL_ENERGY;
        }
        if (stack.is(Items.BLAZE_ROD)) {
            return BLAZE_ROD_ENERGY;
        }
        if (stack.is(Items.LAVA_BUCKET)) {
            return LAVA_BUCKET_ENERGY;
        }
        return isWoodFuel(stack) ? WOOD_ENERGY : 0;
    }

    private static boolean isWoodFuel(ItemStack stack) {
        // Matches on the suffix of the registry id path, so any namespace's item ending in
        // "_planks", "_log" and so on counts as wood.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = id.getPath();
        return path.endsWith("_log")
                || path.endsWith("_wood")
                || path.endsWith("_stem")
                || path.endsWith("_hyphae")
                || path.endsWith("_planks");
    }

    private void consumeFuel(ItemStack fuel) {
        if (fuel.is(Items.LAVA_BUCKET)) {
            // The empty bucket is added right after the lava bucket shrinks; tickFuel has already
            // confirmed through canStoreEmptyBucket that there is room.
            fuel.shrink(1);
            if (fuel.isEmpty()) {
                items.set(FUEL_SLOT, ItemStack.EMPTY);
            }
            storeEmptyBucket();
            return;
        }

        fuel.shrink(1);
        // An emptied stack is replaced by the shared EMPTY instance so that the slot reads as
        // empty.
        if (fuel.isEmpty()) {
            items.set(FUEL_SLOT, ItemStack.EMPTY);
        }
    }

    private boolean canStoreEmptyBucket() {
        ItemStack output = items.get(OUTPUT_SLOT);
        // && binds tighter than ||, so this means the slot is empty, or it holds buckets below
        // their maximum stack size.
        return output.isEmpty() || output.is(Items.BUCKET) && output.getCount() < output.getMaxStackSize();
    }

    private void storeEmptyBucket() {
        ItemStack output = items.get(OUTPUT_SLOT);
        if (output.isEmpty()) {
            items.set(OUTPUT_SLOT, new ItemStack(Items.BUCKET));
        } else if (output.is(Items.BUCKET)) {
            // storeEmptyBucket adds one to the existing bucket stack; any item other than a bucket
            // is left untouched.
            output.grow(1);
        }
    }
}
