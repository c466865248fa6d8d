// Plain stand-in for MixinSquared's MixinCanceller, written from this mod's calls.
package com.bawnorton.mixinsquared.api;

import java.util.List;

public interface MixinCanceller {
    boolean shouldCancel(List<String> targetClassNames, String mixinClassName);
}
