// Plain stand-in for NeoForge's RegisterPayloadHandlersEvent, written from this mod's calls.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final List<PayloadRegistrar.Payload<?>> payloads = new ArrayList<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, payloads);
    }

    public List<PayloadRegistrar.Payload<?>> getPayloads() {
        return payloads;
    }
}
