// Plain stand-in for Minecraft 1.21.1's BucketItem, written from this mod's calls.
package net.minecraft.world.item;

public class BucketItem extends net.minecraft.world.item.Item {}
