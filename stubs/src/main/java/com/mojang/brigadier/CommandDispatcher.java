// Plain stand-in for Minecraft 1.21.1's CommandDispatcher, written from this mod's calls.
package com.mojang.brigadier;

public class CommandDispatcher<S> {}
