// Plain stand-in for MixinSquared's MixinSquaredBootstrap, written from this mod's calls.
package com.bawnorton.mixinsquared;

public final class MixinSquaredBootstrap {}
