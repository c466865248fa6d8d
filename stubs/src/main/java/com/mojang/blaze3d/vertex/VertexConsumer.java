// Plain stand-in for Minecraft 1.21.1's VertexConsumer, written from this mod's calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {}
