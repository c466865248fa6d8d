// Plain stand-in for Minecraft 1.21.1's CommandSourceStack, written from this mod's calls.
package net.minecraft.commands;

public class CommandSourceStack {}
