// Plain stand-in for Minecraft 1.21.1's PoseStack, written from this mod's calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {}
