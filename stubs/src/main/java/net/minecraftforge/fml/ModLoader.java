// Stand-in for the host's mod loader (FML), not the real one. It finds every @Mod class in the mod files
// (class-path roots holding META-INF/mods.toml), builds it with its loading context (a mod bus group of its own), runs the registers that the
// mod put on that group, and adds the static @SubscribeEvent methods of every @Mod.EventBusSubscriber
// class of the mod (for this side) to the BUS of the event type each method takes.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class ModLoader {
    /**
     * Mods are found by searching raw class bytes for this annotation descriptor, not by reading
     * parsed annotation data as the host's scanner does, so any class whose bytes hold the string
     * is listed; the getAnnotation check in loadMods then drops classes that are not annotated.
     */
    private static final byte[] MOD = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);
    private static final Map<String, Object> MODS = new LinkedHashMap<>();
    private static final List<String> LISTENERS = new ArrayList<>();
    private static final List<BusGroup> MOD_BUSES = new ArrayList<>();

    private ModLoader() {}

    /** Loads the mods once per process; later calls return the mods already loaded, by id. */
    public static synchronized Map<String, Object> loadMods() {
        if (!MODS.isEmpty()) return MODS;
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        for (Path root : modRoots()) scan(root, modClasses, subscriberClasses);
        for (String name : modClasses) {
            Class<?> type = load(name);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null) continue;
            BusGroup modBus = BusGroup.create(mod.value());
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(mod.value(), modBus);
            MODS.put(mod.value(), construct(type, context));
            MOD_BUSES.add(modBus);
            // The host fires registration only after every mod has been constructed; here each
            // mod's registers run right after its own constructor, before the next mod is built.
            modBus.fireRegistration();
        }
        for (String name : subscriberClasses) {
            Class<?> type = load(name);
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !MODS.containsKey(subscriber.modid())) continue;
            if (!Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class)) addListener(method);
            }
        }
        return MODS;
    }

    /** Posts a mod-bus event to every loaded mod's bus group, as the host does while it starts. */
    public static <T> void postModBusEvent(Class<T> type, T event) {
        for (BusGroup modBus : MOD_BUSES) EventBus.create(modBus, type).post(event);
    }

    /** "Class.method(Event)" for every listener the loader added, in order. */
    public static List<String> listeners() {
        return List.copyOf(LISTENERS);
    }

    private static Object construct(Class<?> type, FMLJavaModLoadingContext context) {
        try {
            try {
                return type.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                return type.getConstructor().newInstance();
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + type.getName() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + type.getName() + " cannot be constructed", e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addListener(Method method) {
        if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
            throw new IllegalStateException("@SubscribeEvent method must be static with one parameter: " + method);
        }
        Class<?> eventType = method.getParameterTypes()[0];
        Object bus;
        try {
            bus = eventType.getField("BUS").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Event type has no BUS: " + eventType.getName(), e);
        }
        method.setAccessible(true);
        if (method.getReturnType() == boolean.class) {
            ((CancellableEventBus) bus).addListener((Predicate) event -> (Boolean) invoke(method, event));
        } else {
            ((EventBus) bus).addListener((Consumer) event -> invoke(method, event));
        }
        LISTENERS.add(method.getDeclaringClass().getSimpleName() + "." + method.getName() + "(" + eventType.getSimpleName() + ")");
    }

    private static Object invoke(Method method, Object event) {
        try {
            return method.invoke(null, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The resource paths (such as "data/ns/dimension/x.json") in the mod files that start with
     * prefix and end with suffix: the host reads a mod's data packs this way.
     */
    public static List<String> modResources(String prefix, String suffix) {
        List<String> found = new ArrayList<>();
        try {
            for (Path root : modRoots()) {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                                .filter(name -> name.startsWith(prefix) && name.endsWith(suffix)).forEach(found::add);
                    }
                } else if (Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        jar.stream().map(JarEntry::getName).filter(name -> name.startsWith(prefix) && name.endsWith(suffix)).forEach(found::add);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** Mod files are the class-path roots (folders or jars) that hold META-INF/mods.toml. */
    private static List<Path> modRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                String url = tomls.nextElement().toString();
                if (url.startsWith("jar:")) {
                    roots.add(Path.of(URI.create(url.substring(4, url.indexOf("!/")))));
                } else {
                    roots.add(Path.of(URI.create(url)).getParent().getParent());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return roots;
    }

    private static void scan(Path entry, List<String> mods, List<String> subscribers) {
        try {
            if (Files.isDirectory(entry)) {
                try (Stream<Path> files = Files.walk(entry)) {
                    for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        String name = entry.relativize(file).toString().replace(File.separatorChar, '.');
                        classify(name.substring(0, name.length() - 6), Files.readAllBytes(file), mods, subscribers);
                    }
                }
            } else if (entry.toString().endsWith(".jar") && Files.isRegularFile(entry)) {
                try (JarFile jar = new JarFile(entry.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry je = e.nextElement();
                        if (!je.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(je)) {
                            String name = je.getName().replace('/', '.');
                            classify(name.substring(0, name.length() - 6), in.readAllBytes(), mods, subscribers);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void classify(String name, byte[] bytes, List<String> mods, List<String> subscribers) {
        // Classes under net.minecraftforge are never taken as mods or subscribers here, while the
        // host loads its own forge mod from that package.
        if (name.startsWith("net.minecraftforge.")) return;
        if (contains(bytes, MOD)) mods.add(name);
        if (contains(bytes, SUBSCRIBER)) subscribers.add(name);
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }
}
