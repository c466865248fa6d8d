// Plain stand-in for NeoForge's FMLCommonSetupEvent, written from this mod's calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {}
