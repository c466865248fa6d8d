// Plain stand-in for Minecraft 1.21.1's DataComponents, written from this mod's calls.
package net.minecraft.core.component;

public final class DataComponents {}
