// Plain stand-in for MixinSquared's MixinCanceller, written from this mod's calls.
package com.bawnorton.mixinsquared.api;

public interface MixinCanceller {}
