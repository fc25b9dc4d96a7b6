// Stand-in for NeoForge's PayloadRegistrar: records each payload type's codec and handler per direction.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /**
     * Registrations go into static maps that every registrar shares and that are never cleared,
     * and nothing here rejects a payload registered after the event has fired, unlike NeoForge,
     * which refuses registration once its payload setup is done.
     */
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new HashMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(TO_CLIENT, new Registration<>(type, codec, handler, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(TO_SERVER, new Registration<>(type, codec, handler, version));
        return this;
    }

    private static void add(Map<ResourceLocation, Registration<?>> map, Registration<?> registration) {
        if (map.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " registered twice");
        }
    }

    // Stand-in lookups used by PacketDistributor; null when the payload type was never registered.
    public static Registration<?> clientbound(ResourceLocation id) {
        return TO_CLIENT.get(id);
    }

    public static Registration<?> serverbound(ResourceLocation id) {
        return TO_SERVER.get(id);
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }
}
