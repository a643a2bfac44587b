// Stand-in for NeoForge FML's mod loader: finds the @Mod classes on the class path, builds each mod's bus,
// constructs the mods, puts @EventBusSubscriber classes on their bus, and posts the mod-bus events in the loader's
// order: registries, attribute modification, payload registration, then the client's events.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInModLoader {
    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();

    /** A class on the class path and the annotation that marks it. */
    private record Marked(String className, String annotation) { }

    /** Loads every mod once; optional mod ids are reported loaded by ModList as well. */
    public static synchronized void loadMods(Collection<String> optionalMods) {
        if (!MOD_BUSES.isEmpty()) return;
        List<Marked> marked = scan();
        List<String> ids = new ArrayList<>(optionalMods);
        for (Marked m : marked) if (m.annotation.equals("Lnet/neoforged/fml/common/Mod;")) ids.add(load(m.className).getAnnotation(Mod.class).value());
        ModList.get().addLoaded(ids);
        for (Marked m : marked) {
            if (!m.annotation.equals("Lnet/neoforged/fml/common/Mod;")) continue;
            Class<?> modClass = load(m.className);
            IEventBus bus = BusBuilder.builder().build();
            MOD_BUSES.add(bus);
            try {
                modClass.getConstructor(IEventBus.class).newInstance(bus);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct mod " + m.className, e);
            }
        }
        for (Marked m : marked) {
            if (!m.annotation.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) continue;
            Class<?> c = load(m.className);
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            // MOD-bus subscribers all go onto the first constructed mod's bus here, whatever their
            // modid says, unlike NeoForge, which puts each one on the bus of the mod its modid
            // names.
            if (List.of(sub.value()).contains(FMLEnvironment.dist)) (sub.bus() == EventBusSubscriber.Bus.MOD ? MOD_BUSES.get(0) : NeoForge.EVENT_BUS).register(c);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            @SuppressWarnings("unchecked")
            ResourceKey<? extends Registry<?>> key = (ResourceKey<? extends Registry<?>>) registry.key();
            postModBusEvent(new RegisterEvent(key, (MappedRegistry<?>) registry));
        }
        postModBusEvent(new EntityAttributeModificationEvent());
        postModBusEvent(new RegisterPayloadHandlersEvent());
    }

    /** Posts an event to every mod's bus, as the loader does with its lifecycle events. */
    public static void postModBusEvent(Event event) {
        for (IEventBus bus : MOD_BUSES) bus.post(event);
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, StandInModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the annotations of every class in the class path's folders without loading them. */
    private static List<Marked> scan() {
        List<Marked> out = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path root = Paths.get(entry);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(f -> f.toString().endsWith(".class")).sorted().forEach(f -> {
                    try (InputStream in = Files.newInputStream(f)) {
                        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                            private String name;

                            @Override public void visit(int v, int access, String name, String sig, String sup, String[] itf) { this.name = name.replace('/', '.'); }

                            @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                                if (desc.equals("Lnet/neoforged/fml/common/Mod;") || desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) out.add(new Marked(name, desc));
                                return null;
                            }
                        }, ClassReader.SKIP_CODE);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    private StandInModLoader() { }
}
