// Plain stand-in for MixinSquared's TargetHandler, written from this mod's calls.
package com.bawnorton.mixinsquared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface TargetHandler {
    String mixin();

    String name();

    String prefix() default "";
}
