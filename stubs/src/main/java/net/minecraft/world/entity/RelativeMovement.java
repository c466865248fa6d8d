// Plain stand-in for Minecraft 1.21.1's RelativeMovement, written from this mod's calls.
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
