package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Stand-in for the mod loader: finds every fabric.mod.json on the class path, makes a container for each
 * mod, and calls their client entrypoints. The game directory is given at start; config/ lies inside it.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private Path gameDir;

    private FabricLoaderImpl() {
    }

    /** Reads the mod descriptions of the class path; the mixin step reads the same files. */
    public static List<JsonObject> modDescriptions() {
        List<JsonObject> descriptions = new ArrayList<>();
        for (URL url : descriptionUrls()) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject description = JsonParser.parseReader(reader).getAsJsonObject();
                description.addProperty("$root", url.toString().substring(0, url.toString().length() - "fabric.mod.json".length()));
                descriptions.add(description);
            } catch (IOException exception) {
                throw new IllegalStateException("Unreadable " + url, exception);
            }
        }
        return descriptions;
    }

    private static List<URL> descriptionUrls() {
        try {
            Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            return Collections.list(urls);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void load(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        mods.clear();
        for (JsonObject description : modDescriptions()) {
            String id = description.get("id").getAsString();
            // Only the id, the version and the location on the class path are read; dependencies
            // and nested jars, which the real loader checks or loads, are not.
            mods.put(id, new Mod(id, description.get("version").getAsString(), description, rootOf(description.get("$root").getAsString())));
        }
    }

    public void invokeClientEntrypoints() {
        for (Mod mod : mods.values()) {
            JsonObject entrypoints = mod.description().getAsJsonObject("entrypoints");
            JsonArray client = entrypoints == null ? null : entrypoints.getAsJsonArray("client");
            if (client == null) continue;
            for (JsonElement entrypoint : client) {
                // Only a plain class name is taken: an object's adapter is ignored and a
                // Class::member reference is not split, whereas the real loader supports both.
                String className = entrypoint.isJsonObject() ? entrypoint.getAsJsonObject().get("value").getAsString() : entrypoint.getAsString();
                try {
                    ClientModInitializer initializer = (ClientModInitializer) Class.forName(className).getDeclaredConstructor().newInstance();
                    initializer.onInitializeClient();
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not start entrypoint " + className + " of " + mod.getId(), exception);
                }
            }
        }
    }

    public List<String> modIds() {
        return List.copyOf(mods.keySet());
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        Path config = gameDir.resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return config;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    private static Path rootOf(String url) {
        try {
            if (url.startsWith("jar:")) {
                URI jar = URI.create(url.substring(0, url.indexOf("!/") + 2));
                FileSystem fileSystem;
                try {
                    fileSystem = FileSystems.newFileSystem(jar, Map.of());
                } catch (FileSystemAlreadyExistsException exists) {
                    fileSystem = FileSystems.getFileSystem(jar);
                }
                return fileSystem.getPath("/");
            }
            return Path.of(URI.create(url));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private record Mod(String getId, String version, JsonObject description, Path root) implements ModContainer {
        @Override
        public Optional<Path> findPath(String file) {
            Path path = root.resolve(file);
            return Files.exists(path) ? Optional.of(path) : Optional.empty();
        }
    }
}
