// Plain stand-in for Minecraft 1.21.1's Frustum, written from this mod's calls.
package net.minecraft.client.renderer.culling;

public class Frustum {}
