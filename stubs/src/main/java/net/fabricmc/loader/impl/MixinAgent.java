package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the loader's mixin step, run as a java agent before the game starts: it boots the Mixin
 * library with the stand-in service, adds the mixin configs the mods' fabric.mod.json name, and hands every
 * class of the game and the mods to Mixin's transformer as it loads. A mixin that fails to apply makes its
 * target class fail to load.
 */
public final class MixinAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/",
            "com/google/", "org/slf4j/", "org/lwjgl/", "org/joml/", "org/junit/", "org/opentest4j/", "org/apiguardian/",
            "org/apache/", "net/fabricmc/loader/impl/"};

    private MixinAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        MixinBootstrap.init();
        for (JsonObject description : FabricLoaderImpl.modDescriptions()) {
            if (description.has("mixins")) {
                // Each entry must be a plain string here; the real loader also accepts an object
                // with config and environment keys, and such an entry would fail getAsString.
                for (JsonElement config : description.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
            }
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        StandInMixinService.enterDefaultPhase();
        IMixinTransformer transformer = StandInMixinService.transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (className == null || skipped(className)) return null;
                String name = className.replace('/', '.');
                StandInMixinService.markLoaded(name);
                try {
                    byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                    return transformed == bytes ? null : transformed;
                } catch (Throwable failure) {
                    System.err.println("Mixin could not transform " + name + ":");
                    failure.printStackTrace();
                    // The JVM ignores a transformer's exception and an empty result; a broken class file instead
                    // makes the class fail to load, rather than load unpatched.
                    return new byte[] {0};
                }
            }
        });
    }

    private static boolean skipped(String className) {
        for (String prefix : SKIPPED) if (className.startsWith(prefix)) return true;
        return false;
    }
}
