// Plain stand-in for MixinSquared's TargetHandler, written from this mod's calls.
package com.bawnorton.mixinsquared;

public @interface TargetHandler {}
