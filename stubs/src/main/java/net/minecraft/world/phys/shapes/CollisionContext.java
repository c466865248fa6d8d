// Plain stand-in for Minecraft 1.21.1's CollisionContext, written from this mod's calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {}
