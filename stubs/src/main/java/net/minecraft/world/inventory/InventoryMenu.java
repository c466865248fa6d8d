// Plain stand-in for Minecraft 1.21.1's InventoryMenu, written from this mod's calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends net.minecraft.world.inventory.AbstractContainerMenu {}
