// Plain stand-in for NeoForge's NeoForge, written from this mod's calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /**
     * Live at once here; NeoForge's game bus starts shut down.
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " belongs on the mod bus, not the game bus");
        }
    }).build();

    private NeoForge() {}
}
