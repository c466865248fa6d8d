// Plain stand-in for MixinSquared's MixinCancellerRegistrar, written from this mod's calls.
package com.bawnorton.mixinsquared.canceller;

public final class MixinCancellerRegistrar {}
