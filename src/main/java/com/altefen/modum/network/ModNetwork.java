/*
 * Registers every custom payload of the mod with NeoForge when the payload registration event
 * fires. Two payloads go from server to client and are handled by client-side managers, and four
 * go from client to server as screen commands. Each entry pairs a payload TYPE with its codec and
 * its handler.
 */
package com.altefen.modum.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "shieldgrid")
public class ModNetwork {
    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string "1" is compared with the other side during connection setup; change
        // it whenever a payload's wire format changes, so that builds with different formats are
        // told apart.
        event.registrar("1")
                .playToClient(
                        ShieldImpactPayload.TYPE,
                        ShieldImpactPayload.STREAM_CODEC,
                        ShieldImpactPayload::handle
                )
                .playToClient(
                        ShieldDamagePayload.TYPE,
                        ShieldDamagePayload.STREAM_CODEC,
                        ShieldDamagePayload::handle
                )
                .playToServer(
                        ShieldControlPayload.TYPE,
                        ShieldControlPayload.STREAM_CODEC,
                        ShieldControlPayload::handle
                )
                .playToServer(
                        ShieldRadarPayload.TYPE,
                        ShieldRadarPayload.STREAM_CODEC,
                        ShieldRadarPayload::handle
                )
                .playToServer(
                        ShieldRelayPayload.TYPE,
                        ShieldRelayPayload.STREAM_CODEC,
                        ShieldRelayPayload::handle
                )
                .playToServer(
                        DirectionalShieldPayload.TYPE,
                        DirectionalShieldPayload.STREAM_CODEC,
                        DirectionalShieldPayload::handle
                );
    }
}
