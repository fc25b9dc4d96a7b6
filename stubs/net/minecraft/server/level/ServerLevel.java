// Stand-in for Minecraft's ServerLevel: the server world; tick() runs block ticks, entities and
// block entity tickers in the game's order, and block updates are handed to the client stand-in when one runs.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Set<BlockPos> changedForClient = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    public boolean addNewPlayer(ServerPlayer player) {
        return addFreshEntity(player);
    }

    // Recorded and sent to the clients of the players within 32 blocks; returns how many they are.
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particles.add(new ParticleRecord(options, x, y, z, count, dx, dy, dz, speed));
        int sent = 0;
        for (ServerPlayer player : players()) {
            double ox = player.getX() - x;
            double oy = player.getY() - y;
            double oz = player.getZ() - z;
            // Here the distance is taken from the player's exact position and may equal 32.
            // Minecraft measures from the centre of the player's block and needs strictly less.
            if (ox * ox + oy * oy + oz * oz <= 32.0D * 32.0D) {
                sent++;
                spawnOnClient(player, options, x, y, z, count, dx, dy, dz, speed);
            }
        }
        return sent;
    }

    // The particle packet reaching the client of this player: spread and speed drawn as the game's client does.
    private void spawnOnClient(ServerPlayer player, ParticleOptions options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null || !client.player.getUUID().equals(player.getUUID())) {
            return;
        }
        if (count == 0) {
            client.level.addParticle(options, x, y, z, dx * speed, dy * speed, dz * speed);
        }
        var r = client.level.random;
        for (int i = 0; i < count; i++) {
            client.level.addParticle(options, x + r.nextGaussian() * dx, y + r.nextGaussian() * dy,
                    z + r.nextGaussian() * dz, r.nextGaussian() * speed, r.nextGaussian() * speed, r.nextGaussian() * speed);
        }
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        super.sendBlockUpdated(pos, oldState, newState, flags);
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            BlockEntity be = getBlockEntity(pos);
            // This always sends the getUpdateTag data. Minecraft sends only what getUpdatePacket
            // returns, and that is nothing by default.
            client.receiveBlockUpdate(pos, newState, be == null ? null : be.getUpdateTag(registryAccess()));
            changedForClient.add(pos.immutable());
        }
    }

    // Stand-in for one server tick of this level; changed blocks go to the client again at its end, as the game
    // broadcasts chunk changes then (so data set after the change, e.g. by setPlacedBy, reaches the client).
    public void tick() {
        // Only time, scheduled ticks, entities and block entities run here. Minecraft's tick also
        // covers weather, fluid ticks, raids and block events.
        gameTime++;
        runScheduledTicks();
        tickEntities();
        tickBlockEntities();
        Minecraft client = Minecraft.getInstance();
        for (BlockPos pos : List.copyOf(changedForClient)) {
            BlockEntity be = getBlockEntity(pos);
            if (client != null) {
                client.receiveBlockUpdate(pos, getBlockState(pos), be == null ? null : be.getUpdateTag(registryAccess()));
            }
            changedForClient.remove(pos);
        }
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (ScheduledTick tick : scheduledTicks) {
            if (tick.dueTime() <= gameTime) {
                due.add(tick);
            }
        }
        scheduledTicks.removeAll(due);
        // Minecraft also sorts by tick priority between due time and order, and it caps the number
        // of ticks per game tick.
        due.sort(Comparator.comparingLong(ScheduledTick::dueTime).thenComparingLong(ScheduledTick::order));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) {
                state.tick(this, tick.pos(), random);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        List<BlockEntity> fresh = new ArrayList<>(freshBlockEntities);
        freshBlockEntities.clear();
        for (BlockEntity be : fresh) {
            if (!be.isRemoved() && blockEntities.get(be.getBlockPos()) == be) {
                be.onLoad();
            }
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            BlockPos pos = be.getBlockPos();
            if (be.isRemoved() || blockEntities.get(pos) != be) {
                continue;
            }
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                // The ticker is looked up from the current state on every tick. Minecraft binds it
                // when the block entity is added and rebinds it when the state changes.
                BlockEntityTicker ticker = entityBlock.getTicker(this, state, (BlockEntityType) be.getType());
                if (ticker != null) {
                    ticker.tick(this, pos, state, be);
                }
            }
        }
    }

    private void tickEntities() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved()) {
                continue;
            }
            EntityTickEvent.Pre pre = NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
            if (pre instanceof ICancellableEvent cancellable && cancellable.isCanceled()) {
                continue;
            }
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
        }
        entities.removeIf(Entity::isRemoved);
    }
}
