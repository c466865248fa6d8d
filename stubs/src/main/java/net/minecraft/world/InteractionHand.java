// Plain stand-in for Minecraft 1.21.1's InteractionHand, written from this mod's calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
