// Stand-in for NeoForge's PacketDistributor: encodes payloads with their registered codec, decodes them and runs
// the receiving side's handler in this JVM; every send is recorded.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    /**
     * Neither list exists in NeoForge; each send appends to one of them, and nothing in this class
     * clears them.
     */
    public static final List<CustomPacketPayload> SENT_TO_SERVER = new ArrayList<>();
    public static final List<Sent> SENT_TO_PLAYERS = new ArrayList<>();

    private PacketDistributor() {
    }

    /**
     * Unlike NeoForge's network send, each payload is encoded, decoded and handled at once in this
     * JVM, and its handler is skipped when no server player matches the client's player.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : all(payload, payloads)) {
            SENT_TO_SERVER.add(p);
            PayloadRegistrar.Registration<?> registration = require(PayloadRegistrar.serverbound(p.type().id()), p);
            ServerPlayer sender = serverPlayerOfClient();
            if (sender != null) {
                deliver(registration, p, new Context(sender));
            }
        }
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> list = all(payload, payloads);
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            if (player == excluded) {
                continue;
            }
            double dx = player.getX() - x;
            double dy = player.getY() - y;
            double dz = player.getZ() - z;
            if (dx * dx + dy * dy + dz * dz >= radius * radius) {
                continue;
            }
            for (CustomPacketPayload p : list) {
                SENT_TO_PLAYERS.add(new Sent(player, p));
                PayloadRegistrar.Registration<?> registration = require(PayloadRegistrar.clientbound(p.type().id()), p);
                Minecraft client = Minecraft.getInstance();
                // Only the local client's player has the handler run; other players in range are
                // only recorded.
                if (client != null && client.player != null && client.player.getUUID().equals(player.getUUID())) {
                    deliver(registration, p, new Context(client.player));
                }
            }
        }
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload first, CustomPacketPayload[] rest) {
        List<CustomPacketPayload> list = new ArrayList<>();
        list.add(first);
        list.addAll(List.of(rest));
        return list;
    }

    private static PayloadRegistrar.Registration<?> require(PayloadRegistrar.Registration<?> registration, CustomPacketPayload payload) {
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        return registration;
    }

    // The server player whose UUID is the client's local player's, or null with no client or server.
    private static ServerPlayer serverPlayerOfClient() {
        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (client == null || client.player == null || server == null) {
            return null;
        }
        ServerLevel level = server.getLevel(client.player.level().dimension());
        if (level == null) {
            level = server.overworld();
        }
        for (ServerPlayer player : level.players()) {
            if (player.getUUID().equals(client.player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration,
            CustomPacketPayload payload, IPayloadContext context) {
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN);
        codec.encode(buffer, (T) payload);
        T decoded = codec.decode(buffer);
        registration.handler().handle(decoded, context);
    }

    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Runs the task at once on the calling thread, where NeoForge schedules it on the
            // receiving side's main thread.
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
