/*
 * Finds a connected shield network by breadth-first search from one block, following face-adjacent
 * network blocks and relay links, and returns a snapshot of what it found. scan crosses only
 * relays that are provider endpoints, and scanSources crosses only those that are receiver
 * endpoints. The Network record holds immutable lists of block entities and positions, per-type
 * block counts, and the relay hop depth of each block reached through a relay. It sums stored
 * energy and battery space on demand. The walk stops once more than MAX_NETWORK_BLOCKS positions
 * have been visited, so very large networks come back partial.
 */
package com.altefen.modum.shield;

import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ShieldBatteryBlockEntity;
import com.altefen.modum.block.entity.ShieldGeneratorBlockEntity;
import com.altefen.modum.block.entity.ShieldRelayBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ShieldEnergyNetwork {
    /**
     * Positions count as visited when they are queued, so this cap limits discovered positions,
     * not just the processed ones.
     */
    private static final int MAX_NETWORK_BLOCKS = 512;

    private ShieldEnergyNetwork() {
    }

    public static Network scan(Level level, BlockPos origin) {
        return scan(level, origin, RelayTraversal.OUTGOING);
    }

    public static Network scanSources(Level level, BlockPos origin) {
        return scan(level, origin, RelayTraversal.INCOMING);
    }

    /**
     * Returns an empty network when the level or origin is null or when the origin is not a
     * network block.
     */
    private static Network scan(Level level, BlockPos origin, RelayTraversal relayTraversal) {
        if (level == null || origin == null || !isNetworkBlock(level.getBlockState(origin))) {
            return Network.empty();
        }

        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<QueueEntry> queue = new ArrayDeque<>();
        Map<BlockPos, Integer> relayDepths = new HashMap<>();
        List<ShieldBatteryBlockEntity> batteries = new ArrayList<>();
        List<ShieldGeneratorBlockEntity> generators = new ArrayList<>();
        List<KalkanBlockEntity> controllers = new ArrayList<>();
        List<DirectionalShieldControllerBlockEntity> directionalControllers = new ArrayList<>();
        List<BlockPos> directionalProjectorPositions = new ArrayList<>();
        List<BlockPos> rangeExtenderPositions = new ArrayList<>();
        int projectors = 0;
        int capacitors = 0;
        int rangeExtenders = 0;
        int stabilizers = 0;
        boolean relayLinked = false;
        // The origin is marked visited before the loop so neighbours can never queue it again.
        // Relay depth 0 means the block was reached without crossing a relay.
        BlockPos start = origin.immutable();
        visited.add(start);
        queue.add(new QueueEntry(start, 0));

        // Breadth-first walk over adjacent network blocks and relay links.
        while (!queue.isEmpty() && visited.size() <= MAX_NETWORK_BLOCKS) {
            QueueEntry entry = queue.removeFirst();
            BlockPos pos = entry.pos();
            int relayDepth = entry.relayDepth();
            BlockState state = level.getBlockState(pos);
            // A position that is no longer a network block when dequeued is dropped without being
            // counted or expanded.
            if (!isNetworkBlock(state)) {
                continue;
            }

            // Only blocks reached across at least one relay are recorded, which is why relayDepth
            // defaults to 0.
            if (relayDepth > 0) {
                relayDepths.put(pos, relayDepth);
            }

            // Counts come from the block state and the lists from the block entity, so the two
            // chains run independently for each position.
            if (state.is(ShieldGridMod.SHIELD_PROJECTOR.get())) {
                projectors++;
            } else if (state.is(ShieldGridMod.DIRECTIONAL_SHIELD_PROJECTOR.get())) {
                directionalProjectorPositions.add(pos.immutable());
            } else if (state.is(ShieldGridMod.SHIELD_RANGE_EXTENDER.get())) {
                rangeExtenders++;
                rangeExtenderPositions.add(pos.immutable());
            } else if (state.is(ShieldGridMod.SHIELD_STABILIZER.get())) {
                stabilizers++;
            }

            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof ShieldBatteryBlockEntity battery) {
                batteries.add(battery);
            } else if (blockEntity instanceof ShieldGeneratorBlockEntity generator) {
                generators.add(generator);
            } else if (blockEntity instanceof KalkanBlockEntity controller) {
                controllers.add(controller);
            } else if (blockEntity instanceof DirectionalShieldControllerBlockEntity directionalController) {
                directionalControllers.add(directionalController);
            }

            // The relay's linked target is queued one hop deeper, but only if it has not been
            // visited and is itself a network block. relayLinked records that at least one link
            // was followed.
            if (blockEntity instanceof ShieldRelayBlockEntity relay && canTraverseRelay(relay, relayTraversal) && relay.getLinkedPos() != null) {
                BlockPos linked = relay.getLinkedPos().immutable();
                if (!visited.contains(linked) && isNetworkBlock(level.getBlockState(linked))) {
                    visited.add(linked);
                    queue.add(new QueueEntry(linked, relayDepth + 1));
                    relayLinked = true;
                }
            }

            // Neighbours inherit the current depth. For example, a battery reached by a relay link
            // at depth 1 passes depth 1 to the generator beside it.
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                BlockPos immutable = next.immutable();
                if (visited.contains(immutable) || !isNetworkBlock(level.getBlockState(next))) {
                    continue;
                }

                visited.add(immutable);
                queue.add(new QueueEntry(immutable, relayDepth));
            }
        }

        // Copies into immutable collections so the snapshot's membership cannot change after it is
        // returned. The block entity objects in the lists are still live, so their energy can
        // still change.
        return new Network(
                List.copyOf(batteries),
                List.copyOf(generators),
                List.copyOf(controllers),
                List.copyOf(directionalControllers),
                List.copyOf(directionalProjectorPositions),
                List.copyOf(rangeExtenderPositions),
                projectors,
                capacitors,
                rangeExtenders,
                stabilizers,
                relayLinked,
                Map.copyOf(relayDepths)
        );
    }

    /**
     * The switch over the enum has no default branch, so adding a traversal constant fails to
     * compile until it is handled here.
     */
    private static boolean canTraverseRelay(ShieldRelayBlockEntity relay, RelayTraversal relayTraversal) {
        return switch (relayTraversal) {
            case OUTGOING -> relay.isProviderEndpoint();
            case INCOMING -> relay.isReceiverEndpoint();
        };
    }

    /**
     * Any block that is a KalkanBlock or a subclass counts, while every other type must match its
     * registered block exactly.
     */
    public static boolean isNetworkBlock(BlockState state) {
        return state.getBlock() instanceof KalkanBlock
                || state.is(ShieldGridMod.SHIELD_PROJECTOR.get())
                || state.is(ShieldGridMod.SHIELD_BATTERY.get())
                || state.is(ShieldGridMod.SHIELD_GENERATOR.get())
                || state.is(ShieldGridMod.SHIELD_RANGE_EXTENDER.get())
                || state.is(ShieldGridMod.SHIELD_STABILIZER.get())
                || state.is(ShieldGridMod.SHIELD_RELAY.get())
                || state.is(ShieldGridMod.DIRECTIONAL_SHIELD_CONTROLLER.get())
                || state.is(ShieldGridMod.DIRECTIONAL_SHIELD_PROJECTOR.get());
    }

    /**
     * Snapshot of one scan. relayDepths holds entries only for blocks at depth 1 or more.
     */
    public record Network(
            List<ShieldBatteryBlockEntity> batteries,
            List<ShieldGeneratorBlockEntity> generators,
            List<KalkanBlockEntity> controllers,
            List<DirectionalShieldControllerBlockEntity> directionalControllers,
            List<BlockPos> directionalProjectorPositions,
            List<BlockPos> rangeExtenderPositions,
            int projectorCount,
            int capacitorCount,
            int rangeExtenderCount,
            int stabilizerCount,
            boolean relayLinked,
            Map<BlockPos, Integer> relayDepths
    ) {
        private static Network empty() {
            return new Network(List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), 0, 0, 0, 0, false, Map.of());
        }

        /**
         * False for blocks reached without a relay and for positions the scan never visited.
         */
        public boolean isRemote(BlockPos pos) {
            return relayDepth(pos) > 0;
        }

        public int relayDepth(BlockPos pos) {
            return relayDepths.getOrDefault(pos, 0);
        }

        /**
         * Reads each battery's current store on every call, so the total reflects changes made
         * after the scan.
         */
        public int batteryEnergy() {
            int energy = 0;
            for (ShieldBatteryBlockEntity battery : batteries) {
                energy += battery.getStoredEnergy();
            }
            return energy;
        }

        /**
         * Like batteryEnergy, this sums each generator's current store at call time.
         */
        public int generatorEnergy() {
            int energy = 0;
            for (ShieldGeneratorBlockEntity generator : generators) {
                energy += generator.getStoredEnergy();
            }
            return energy;
        }

        /**
         * Total free capacity across the batteries, read at call time.
         */
        public int batterySpace() {
            int space = 0;
            for (ShieldBatteryBlockEntity battery : batteries) {
                space += battery.getEnergySpace();
            }
            return space;
        }
    }

    private enum RelayTraversal {
        OUTGOING,
        INCOMING
    }

    /**
     * A queued position paired with the number of relay links crossed to reach it.
     */
    private record QueueEntry(BlockPos pos, int relayDepth) {
    }
}
