// Plain stand-in host: NeoForge's mod loading (mod list, mixins, @Mod, configs, registration, subscribers, setup), written for this mod's start.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.mixin.MixinHost;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.impl.WailaClientRegistration;
import snownee.jade.overlay.WailaTickHandler;

/**
 * Stands in for NeoForge's loader in two steps: discover runs before the game's classes load,
 * finds the mod files and annotated classes, and starts mixins. load then builds one bus per mod
 * from that list and posts each lifecycle event to every mod bus in construction order.
 */
public final class HostLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;", SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;",
            WAILA = "Lsnownee/jade/api/WailaPlugin;";
    private static final Logger LOGGER = LoggerFactory.getLogger("host");
    private static final List<ClassNode> ANNOTATED = new ArrayList<>();
    private static final Map<String, IEventBus> BUSES = new LinkedHashMap<>();
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();
    private static RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
    private static EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    private static boolean discovered, loaded;

    private HostLoader() {}

    // Called by the agent before the game's classes load: the mod files on the class path, their ids
    // (less those in -Dhost.absentMods; connectivity only when -Dhost.extraMods names it), the classes they
    // annotate, then their mixin configs applied (each only when the mods in its requiredMods are loaded).
    public static synchronized void discover() {
        if (discovered) return;
        discovered = true;
        Set<String> absent = new HashSet<>(List.of(System.getProperty("host.absentMods", "").split(",")));
        if (!List.of(System.getProperty("host.extraMods", "").split(",")).contains("connectivity")) absent.add("connectivity");
        List<ModFileInfo> files = new ArrayList<>();
        List<String> mixins = new ArrayList<>(), loadedIds = new ArrayList<>();
        List<Config> mixinEntries = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
                Config toml = new TomlParser().parse(url);
                List<String> ids = new ArrayList<>();
                for (Config mod : toml.<List<Config>>get("mods")) if (!absent.contains(mod.<String>get("modId"))) ids.add(mod.get("modId"));
                if (ids.isEmpty()) continue;
                loadedIds.addAll(ids);
                mixinEntries.addAll(toml.<List<Config>>getOrElse("mixins", List.of()));
                String uri = url.toURI().toString();
                Path root = uri.startsWith("jar:") ? Path.of(URI.create(uri.substring(4, uri.indexOf("!/")))) : Path.of(url.toURI()).getParent().getParent();
                files.add(new ModFileInfo(root.toString(), ids));
                scan(root);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Mod discovery failed", e);
        }
        for (Config mixin : mixinEntries) if (loadedIds.containsAll(mixin.getOrElse("requiredMods", List.of()))) mixins.add(mixin.get("config"));
        FMLLoader.setup(Dist.CLIENT, new LoadingModList(files));
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinHost.start(mixins);
    }

    private static void scan(Path root) throws IOException {
        try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
             Stream<Path> paths = Files.walk(jar == null ? root : jar.getPath("/"))) {
            for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(path)).accept(node, ClassReader.SKIP_CODE);
                if (annotation(node, MOD) != null || annotation(node, SUBSCRIBER) != null || annotation(node, WAILA) != null) ANNOTATED.add(node);
            }
        }
    }

    private static Map<String, Object> annotation(ClassNode node, String desc) {
        for (AnnotationNode a : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
            if (!a.desc.equals(desc)) continue;
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; a.values != null && i < a.values.size(); i += 2) values.put((String) a.values.get(i), a.values.get(i + 1));
            return values;
        }
        return null;
    }

    // Constructs each @Mod class with its mod bus and container and subscribes its @EventBusSubscriber classes,
    // loads the COMMON configs, then fires registration, payloads, common setup and, on a client, renderers.
    @SuppressWarnings("unchecked")
    public static synchronized void load(boolean client) {
        if (loaded) return;
        loaded = true;
        discover();
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLLoader.setup(dist, FMLLoader.getLoadingModList());
        for (ClassNode node : ANNOTATED) {
            Map<String, Object> mod = annotation(node, MOD);
            if (mod != null) construct((String) mod.get("value"), type(node), dist);
        }
        for (ClassNode node : ANNOTATED) {
            Map<String, Object> subscriber = annotation(node, SUBSCRIBER);
            List<String[]> sides = subscriber == null ? null : (List<String[]>) subscriber.get("value");
            IEventBus modBus = subscriber == null ? null : BUSES.get(subscriber.getOrDefault("modid", ""));
            if (modBus != null && (sides == null || sides.stream().anyMatch(side -> side[1].equals(dist.name())))) subscribe(type(node), modBus);
        }
        reloadConfigs();
        // Only these six registries get a RegisterEvent, whereas NeoForge posts one for every
        // registry, items included.
        Object[][] registries = {{Registries.BLOCK, BuiltInRegistries.BLOCK}, {Registries.FLUID, BuiltInRegistries.FLUID},
            {Registries.SOUND_EVENT, BuiltInRegistries.SOUND_EVENT}, {Registries.PARTICLE_TYPE, BuiltInRegistries.PARTICLE_TYPE},
            {Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE}, {Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE}};
        for (Object[] r : registries) post(new RegisterEvent((ResourceKey<Registry<?>>) r[0], (id, value) -> Registry.register((Registry<Object>) r[1], id, value)));
        payloads = post(new RegisterPayloadHandlersEvent());
        // No construct-mod or client setup event is posted here, unlike NeoForge, which fires both
        // during startup.
        post(new FMLCommonSetupEvent()).runEnqueuedWork();
        if (!client) return;
        renderers = post(new EntityRenderersEvent.RegisterRenderers());
        if (!ModList.get().isLoaded("jade")) return;
        // Only registerClient is called on each Jade plugin, whereas Jade itself also calls
        // register with its common registration.
        for (ClassNode node : ANNOTATED) if (annotation(node, WAILA) != null) ((IWailaPlugin) create(type(node).getConstructors()[0], new Object[0])).registerClient(WailaClientRegistration.INSTANCE);
        // Jade traces what the player looks at on every client tick and keeps what its overlay shows.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> WailaTickHandler.instance().tickClient());
    }

    private static void construct(String modId, Class<?> type, Dist dist) {
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId);
        BUSES.put(modId, bus);
        CONTAINERS.add(container);
        // Takes the first public constructor and passes null for any parameter besides IEventBus,
        // ModContainer and Dist, whereas NeoForge rejects a mod constructor with other parameter
        // types.
        Constructor<?> constructor = type.getConstructors()[0];
        create(constructor, Arrays.stream(constructor.getParameterTypes())
                .map(p -> p == IEventBus.class ? bus : p == ModContainer.class ? container : p == Dist.class ? dist : null).toArray());
    }

    // All of a subscriber's listeners go on the bus their events belong to; the real bus refuses a class that mixes them.
    private static void subscribe(Class<?> type, IEventBus modBus) {
        boolean mod = false;
        for (Method m : type.getDeclaredMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0])) mod = true;
        }
        (mod ? modBus : NeoForge.EVENT_BUS).register(type);
    }

    private static Class<?> type(ClassNode node) {
        try {
            return Class.forName(node.name.replace('/', '.'), true, HostLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object create(Constructor<?> constructor, Object[] args) {
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing " + constructor.getDeclaringClass().getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E extends Event & IModBusEvent> E post(E event) {
        BUSES.values().forEach(bus -> bus.post(event));
        return event;
    }

    // Reads each COMMON config file into its spec; a missing file, key or value of the wrong type gets the default, a
    // number out of range its nearest bound, and the file is written back with every value and comment.
    public static void reloadConfigs() {
        for (ModContainer container : CONTAINERS) {
            for (ModConfig config : container.getConfigs()) {
                // Only COMMON configs are read here, whereas NeoForge also loads CLIENT configs
                // and, for each world, SERVER configs.
                if (config.getType() != ModConfig.Type.COMMON) continue;
                Path file = Path.of("config", config.getFileName());
                try {
                    Files.createDirectories(file.getParent());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                LOGGER.info("{} {}", Files.exists(file) ? "Reading config" : "Writing default config", file.toAbsolutePath());
                CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
                data.load();
                // No ModConfigEvent is posted after a config is filled, unlike NeoForge, which
                // posts a loading event to the mod's bus.
                config.getSpec().acceptConfig(data);
                data.save();
            }
        }
    }

    public static List<PayloadRegistrar.Payload<?>> payloads() {
        return payloads.getPayloads();
    }

    public static EntityRenderersEvent.RegisterRenderers renderers() {
        return renderers;
    }
}
