// Plain stand-in host: the java agent that applies mixin configs with the real Mixin at class load, written for this mod's start.
package net.neoforged.fml.loading.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.fml.loading.HostLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinHost implements ClassFileTransformer {
    static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    private static final Set<String> TARGETS = ConcurrentHashMap.newKeySet();
    private static final Set<String> CONFIGS = ConcurrentHashMap.newKeySet();
    private static final List<Throwable> FAILURES = new ArrayList<>();
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
    private static Instrumentation instrumentation;
    private static volatile IMixinTransformer transformer;

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
        inst.addTransformer(new MixinHost());
        HostLoader.discover();
    }

    public static synchronized void start(List<String> configs) {
        if (instrumentation == null) throw new IllegalStateException("Mixin needs the host agent: start the JVM with -javaagent:<fullimmersion-stubs jar>");
        if (transformer == null) {
            MixinBootstrap.init();
            for (Phase p : List.of(Phase.PREINIT, Phase.INIT, Phase.DEFAULT)) MixinEnvironment.getEnvironment(p).setSide(MixinEnvironment.Side.CLIENT);
        }
        for (String c : configs) if (CONFIGS.add(c)) Mixins.addConfiguration(c);
        if (transformer == null) {
            try {
                Method go = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
                go.setAccessible(true);
                go.invoke(null, Phase.INIT);
                go.invoke(null, Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            transformer = HostMixinService.factory.createTransformer();
        }
        BUSY.set(true);
        try (var in = MixinHost.class.getResourceAsStream("MixinHost.class")) {
            transformer.transformClassBytes(MixinHost.class.getName(), MixinHost.class.getName(), in.readAllBytes());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        } finally {
            BUSY.set(false);
        }
        for (Config c : Mixins.getConfigs()) TARGETS.addAll(c.getConfig().getTargets());
    }

    // Loads every target a mixin config names that no class load has reached yet, as Mixin's audit does.
    public static synchronized void audit() {
        transformer.audit(MixinEnvironment.getCurrentEnvironment());
    }

    public static synchronized List<Throwable> failures() {
        return new ArrayList<>(FAILURES);
    }

    @Override
    public byte[] transform(ClassLoader loader, String path, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Classes from the bootstrap loader and classes being redefined or retransformed pass
        // through unchanged, since under the Instrumentation contract a null return means no
        // change.
        if (loader == null || path == null || redefined != null) return null;
        String name = path.replace('/', '.');
        try {
            if (transformer == null || skipped(name) || BUSY.get() && !TARGETS.contains(name)) return null;
            boolean outer = !BUSY.get();
            BUSY.set(true);
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                synchronized (MixinHost.class) { FAILURES.add(t); }
                System.err.println("Mixin failed on " + name + ", the class will not load:");
                t.printStackTrace();
                // A one-byte array is not a valid class file, so defining the class fails instead
                // of loading it without its mixins.
                return new byte[1];
            } finally {
                if (outer) BUSY.set(false);
            }
        } finally {
            LOADED.add(name);
        }
    }

    private static boolean skipped(String name) {
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") || name.startsWith("sun.")
            || name.startsWith("com.sun.") || name.startsWith("org.spongepowered.") || name.startsWith("org.objectweb.")
            || name.startsWith(MixinHost.class.getPackageName() + ".");
    }
}
