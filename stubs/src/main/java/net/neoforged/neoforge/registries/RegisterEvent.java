// Plain stand-in for NeoForge's RegisterEvent, written from this mod's calls.
package net.neoforged.neoforge.registries;

import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final BiConsumer<ResourceLocation, Object> sink;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, BiConsumer<ResourceLocation, Object> sink) {
        this.registryKey = registryKey;
        this.sink = sink;
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<T> value) {
        if (key.equals(registryKey)) sink.accept(id, value.get());
    }
}
