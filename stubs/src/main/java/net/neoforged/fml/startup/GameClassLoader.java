// Stand-in for NeoForge FML's game class loader: the JVM's system class loader
// (-Djava.system.class.loader=net.neoforged.fml.startup.GameClassLoader). It defines the game's, the mods' and the
// stand-ins' classes itself, passing each through the real Mixin library as it loads, as the mod loader does;
// libraries come from the class path as usual.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class GameClassLoader extends ClassLoader {
    /** The mixin configs of the mods: this mod's, and the player animation library's. */
    public static final String[] MIXIN_CONFIGS = {"generic_henshin.mixins.json", "playeranim.mixins.json"};
    private static final String[] LIBRARY_PREFIXES = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
            "com.google.", "org.slf4j.", "org.apache.", "io.netty.", "org.joml.", "net.jodah.", "net.neoforged.bus.", "net.neoforged.fml.startup.",
            "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.", "org.codehaus."};
    private static GameClassLoader instance;
    private static ClassLoader resources = GameClassLoader.class.getClassLoader();
    private IMixinTransformer transformer;
    private boolean starting;

    static { registerAsParallelCapable(); }

    public GameClassLoader(ClassLoader parent) {
        super(parent);
        instance = this;
        resources = parent;
    }

    /** The loader the game runs in, or null when the JVM was started without it. */
    public static GameClassLoader instance() { return instance; }

    static ClassLoader resources() { return resources; }

    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = resources.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static boolean isLibrary(String name) {
        for (String p : LIBRARY_PREFIXES) if (name.startsWith(p)) return true;
        return false;
    }

    /** Boots Mixin once: our service, the mod's config, the client side, then the default phase. */
    private synchronized IMixinTransformer transformer() {
        if (transformer != null || starting) return transformer;
        starting = true;
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        Mixins.addConfigurations(MIXIN_CONFIGS);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start Mixin", e);
        }
        transformer = ((StandInMixinService) org.spongepowered.asm.service.MixinService.getService()).createTransformer();
        return transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (isLibrary(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) return super.loadClass(name, resolve);
                IMixinTransformer t = transformer();
                if (t != null) bytes = t.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override public URL getResource(String name) { return resources.getResource(name); }
    @Override public Enumeration<URL> getResources(String name) throws IOException { return resources.getResources(name); }
    @Override public InputStream getResourceAsStream(String name) { return resources.getResourceAsStream(name); }

    /** Lets the JVM add agents and the like to the class path when this is the system class loader. */
    @SuppressWarnings("unused")
    private void appendToClassPathForInstrumentation(String path) { }
}
