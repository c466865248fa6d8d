// Plain stand-in for NeoForge's PayloadRegistrar, written from this mod's calls.
package net.neoforged.neoforge.network.registration;

import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registrations are only stored in the event's list, with their direction and version; unlike
 * NeoForge, nothing here encodes, sends or runs a handler.
 */
public class PayloadRegistrar {
    public record Payload<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, boolean toServer, IPayloadHandler<T> handler,
            String version) {}

    private final String version;
    private final List<Payload<?>> payloads;

    public PayloadRegistrar(String version, List<Payload<?>> payloads) {
        this.version = version;
        this.payloads = payloads;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Payload<>(type, codec, true, handler, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Payload<>(type, codec, false, handler, version));
    }

    private PayloadRegistrar add(Payload<?> payload) {
        if (payloads.stream().anyMatch(known -> known.type().id().equals(payload.type().id()))) {
            throw new IllegalStateException("Payload registered twice: " + payload.type().id());
        }
        payloads.add(payload);
        return this;
    }
}
