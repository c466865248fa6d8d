// Plain stand-in for NeoForge's EventBusSubscriber, written from this mod's calls.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {}
