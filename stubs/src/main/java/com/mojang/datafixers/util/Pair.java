// Plain stand-in for Minecraft 1.21.1's Pair, written from this mod's calls.
package com.mojang.datafixers.util;

public class Pair<F, S> {}
