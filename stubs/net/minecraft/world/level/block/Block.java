// Stand-in for Minecraft's Block: state definition, placement/break hooks, names, drops from plain loot tables.
package net.minecraft.world.level.block;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;

    private static final List<BlockState> STATE_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> ID_BY_STATE = new HashMap<>();
    private static final Map<ResourceLocation, List<ResourceLocation>> LOOT_CACHE = new HashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /**
     * Only the level event is sent here, whereas the game also emits a block-destroy game event
     * and may anger nearby piglins.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        level.levelEvent(player, 2001, pos, getId(state));
        return state;
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        return Item.BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    /**
     * Ids are handed out on the first call for each state, in call order, and kept for the whole
     * run, so a state's id depends on which states were asked for first; in the game ids are fixed
     * when blocks are registered.
     */
    public static synchronized int getId(BlockState state) {
        if (state == null) {
            return 0;
        }
        Integer id = ID_BY_STATE.get(state);
        if (id == null) {
            id = STATE_BY_ID.size();
            STATE_BY_ID.add(state);
            ID_BY_STATE.put(state, id);
        }
        return id;
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike the game, the block-drops game rule is not checked here.
        if (level.isClientSide() || stack.isEmpty()) {
            return;
        }
        double x = pos.getX() + 0.5D + (level.random.nextDouble() - 0.5D) * 0.5D;
        double y = pos.getY() + 0.5D + (level.random.nextDouble() - 0.5D) * 0.5D;
        double z = pos.getZ() + 0.5D + (level.random.nextDouble() - 0.5D) * 0.5D;
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack));
    }

    /**
     * The entity and tool are ignored, so drops never depend on the tool used, unlike the game's
     * loot context.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel serverLevel) {
            for (ItemStack stack : getDrops(state, serverLevel, pos, blockEntity)) {
                popResource(level, pos, stack);
            }
        }
    }

    // Stand-in loot: each item entry of each pool in data/<ns>/loot_table/blocks/<path>.json, one of each.
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        List<ItemStack> drops = new ArrayList<>();
        if (key == null) {
            return drops;
        }
        List<ResourceLocation> items;
        synchronized (LOOT_CACHE) {
            // Conditions, functions, roll counts and nested entries are ignored; a missing file
            // gives no drops, a malformed one throws IllegalStateException, and each block's list
            // is cached for the rest of the run.
            items = LOOT_CACHE.computeIfAbsent(key, Block::readLootTable);
        }
        for (ResourceLocation itemId : items) {
            Item item = BuiltInRegistries.ITEM.get(itemId);
            if (item != null && item != Items.AIR) {
                drops.add(new ItemStack(item));
            }
        }
        return drops;
    }

    private static List<ResourceLocation> readLootTable(ResourceLocation key) {
        List<ResourceLocation> items = new ArrayList<>();
        String path = "data/" + key.getNamespace() + "/loot_table/blocks/" + key.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Block.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return items;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has("pools")) {
                return items;
            }
            for (JsonElement pool : root.getAsJsonArray("pools")) {
                JsonObject poolObject = pool.getAsJsonObject();
                if (!poolObject.has("entries")) {
                    continue;
                }
                for (JsonElement entry : poolObject.getAsJsonArray("entries")) {
                    JsonObject e = entry.getAsJsonObject();
                    String type = e.has("type") ? e.get("type").getAsString() : "";
                    if ((type.equals("minecraft:item") || type.equals("item")) && e.has("name")) {
                        items.add(parseId(e.get("name").getAsString()));
                    }
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Bad loot table " + path, ex);
        }
        return items;
    }

    private static ResourceLocation parseId(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? ResourceLocation.fromNamespaceAndPath("minecraft", id)
                : ResourceLocation.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
