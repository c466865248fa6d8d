// Plain stand-in for Jade's Accessor, written from this mod's calls.
package snownee.jade.api;

public interface Accessor<T extends net.minecraft.world.phys.HitResult> {}
