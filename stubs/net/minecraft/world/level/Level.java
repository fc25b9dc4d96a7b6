// Stand-in for Minecraft's Level: blocks, block entities, entities, redstone power, ticks scheduled,
// explosions; sounds, particles and level events recorded in public lists. Implements Sable's
// SubLevelContainerHolder as Sable's mixin makes every level do.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor, SubLevelContainerHolder {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;

    protected final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<BlockPos, Integer> redstonePower = new HashMap<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private long tickOrder;

    // Recorded effects, for tests and runs to read.
    public final List<SoundRecord> sounds = new ArrayList<>();
    public final List<LevelEventRecord> levelEvents = new ArrayList<>();
    public final List<ParticleRecord> particles = new ArrayList<>();
    public final List<Explosion> explosions = new ArrayList<>();
    public final List<BlockPos> blockUpdates = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public MinecraftServer getServer() {
        // Always null in this stub, even on a server-side level.
        return null;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    // Stand-in: lets a host (e.g. the client mirror) follow another level's clock.
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public int getMinBuildHeight() {
        // Fixed for every dimension here; Minecraft takes build limits from the dimension type, so
        // the nether's would differ.
        return -64;
    }

    @Override
    public int getMaxBuildHeight() {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), p -> new LevelChunk(this, p));
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blockStates.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blockStates.remove(at);
        } else {
            blockStates.put(at, state);
        }
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) {
            old.onRemove(this, at, state, moved);
        }
        BlockEntity existing = blockEntities.get(at);
        if (existing != null) {
            if (state.hasBlockEntity() && state.is(old.getBlock())) {
                existing.setBlockState(state);
            } else {
                removeBlockEntity(at);
                existing = null;
            }
        }
        BlockEntity created = null;
        if (existing == null && state.getBlock() instanceof EntityBlock entityBlock && getBlockState(at) == state) {
            created = entityBlock.newBlockEntity(at, state);
            if (created != null) {
                created.setLevel(this);
                created.clearRemoved();
                blockEntities.put(at, created);
            }
        }
        if (!isClientSide && !moved) {
            state.onPlace(this, at, old, false);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(at, old, getBlockState(at), flags);
        }
        // Only neighbour-changed calls are made; Minecraft also updates the neighbours' shapes and
        // comparator outputs at this point, which this stub skips.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(at, state.getBlock());
        }
        if (created != null && blockEntities.get(at) == created) {
            // As NeoForge does, a server level calls onLoad at its next block entity tick (after a
            // block item has applied its data); the client stand-in has no such tick.
            if (isClientSide) {
                created.onLoad();
            } else {
                freshBlockEntities.add(created);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Air replaces even a waterlogged block here, where Minecraft leaves the block's fluid in
        // place.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        levelEvent(null, 2001, pos, Block.getId(state));
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), entity, ItemStack.EMPTY);
        }
        // Always leaves air, where Minecraft leaves the block's fluid (water from a waterlogged
        // block) and also fires a block-destroy game event.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        if (isClientSide) {
            return;
        }
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    // Recorded here; the server level also hands the update to the client.
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos.immutable());
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.immutable();
        for (ScheduledTick tick : scheduledTicks) {
            if (tick.pos().equals(at) && tick.block() == block) {
                return;
            }
        }
        scheduledTicks.add(new ScheduledTick(at, block, gameTime + delay, tickOrder++));
    }

    // ---- block entities ----

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
        }
    }

    // ---- redstone ----

    // Stand-in: sets the redstone power emitted at pos (0 removes it) and tells the neighbours.
    public void setRedstonePower(BlockPos pos, int power) {
        BlockPos at = pos.immutable();
        if (power <= 0) {
            redstonePower.remove(at);
        } else {
            redstonePower.put(at, Math.min(15, power));
        }
        updateNeighborsAt(at, getBlockState(at).getBlock());
    }

    public int getSignal(BlockPos pos, Direction direction) {
        // Reads the power stored by setRedstonePower and ignores the direction; Minecraft asks the
        // block state at pos for the signal it emits that way.
        return redstonePower.getOrDefault(pos, 0);
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        EntityJoinLevelEvent event = NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        if (event.isCanceled()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    // True when no block with collision (all are full cubes here) overlaps the box.
    public boolean noCollision(Entity entity, AABB box) {
        // Only blocks are checked; Minecraft also fails on colliding entities and on boxes that
        // cross the world border.
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.ceil(box.maxX) - 1;
        int maxY = (int) Math.ceil(box.maxY) - 1;
        int maxZ = (int) Math.ceil(box.maxZ) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (getBlockState(new BlockPos(x, y, z)).isCollisionFull()
                            && box.minX < x + 1 && box.maxX > x && box.minY < y + 1 && box.maxY > y
                            && box.minZ < z + 1 && box.maxZ > z) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // ---- explosions ----

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Fixed mapping with no game rules: Minecraft turns MOB into KEEP when mob griefing is off
        // and picks decay for BLOCK, MOB and TNT from the drop-decay rules.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            case TNT -> Explosion.BlockInteraction.DESTROY;
            case BLOCK, MOB -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks);
        // Only a server-side level runs the explosion here, and no ExplosionEvent.Start is posted
        // first, unlike NeoForge's Level.explode, which lets that event cancel it.
        if (!isClientSide) {
            explosion.explode();
            explosion.finalizeExplosion(true);
            explosions.add(explosion);
        }
        return explosion;
    }

    // ---- recorded effects ----

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new SoundRecord(player, x, y, z, sound, source, volume, pitch));
    }

    @Override
    public void levelEvent(Player player, int type, BlockPos pos, int data) {
        levelEvents.add(new LevelEventRecord(player, type, pos.immutable(), data));
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new ParticleRecord(options, x, y, z, 1, dx, dy, dz, 0.0D));
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }

    public record SoundRecord(Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public record LevelEventRecord(Player player, int type, BlockPos pos, int data) {
    }

    public record ParticleRecord(ParticleOptions options, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
    }

    protected record ScheduledTick(BlockPos pos, Block block, long dueTime, long order) {
    }
}
