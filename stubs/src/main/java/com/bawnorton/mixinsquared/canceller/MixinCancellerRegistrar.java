// Plain stand-in for MixinSquared's MixinCancellerRegistrar, written from this mod's calls.
package com.bawnorton.mixinsquared.canceller;

import com.bawnorton.mixinsquared.MixinSquaredBootstrap;
import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

public final class MixinCancellerRegistrar {
    private static final List<MixinCanceller> CANCELLERS = new ArrayList<>();

    // Before a class gets its mixins, drops each one a canceller cancels, asked with the mixin's own targets.
    public static final IExtension EXTENSION = new IExtension() {
        @Override public boolean checkActive(MixinEnvironment environment) { return true; }
        @Override public void postApply(ITargetClassContext context) {}
        @Override public void export(MixinEnvironment env, String name, boolean force, ClassNode node) {}

        @Override
        @SuppressWarnings("unchecked")
        public void preApply(ITargetClassContext context) {
            try {
                Field mixins = context.getClass().getDeclaredField("mixins");
                mixins.setAccessible(true);
                ((SortedSet<IMixinInfo>) mixins.get(context)).removeIf(mixin -> shouldCancel(
                        mixin.getTargetClasses().stream().map(name -> name.replace('/', '.')).toList(), mixin.getClassName()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private MixinCancellerRegistrar() {}

    public static void register(MixinCanceller canceller) {
        if (!MixinSquaredBootstrap.isInitialized()) {
            throw new IllegalStateException("MixinSquared is not initialized");
        }
        CANCELLERS.add(canceller);
    }

    public static List<MixinCanceller> getCancellers() {
        return List.copyOf(CANCELLERS);
    }

    public static boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        return CANCELLERS.stream().anyMatch(c -> c.shouldCancel(targetClassNames, mixinClassName));
    }
}
