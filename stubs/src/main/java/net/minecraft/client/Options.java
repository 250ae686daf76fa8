package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;

import org.lwjgl.glfw.GLFW;

/** Stand-in for the game's Options: the game's own key bindings, gamma, camera and selected packs, kept in options.txt. */
public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Q, GAMEPLAY);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_T, GAMEPLAY);

    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public final List<String> resourcePacks = new ArrayList<>();
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5D);
    private final Path file;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options(Path gameDir) {
        // Unlike the game's constructor, this one does not call load, so saved values are read
        // only when load is called.
        this.file = gameDir.resolve("options.txt");
        for (int slot = 0; slot < 9; slot++) {
            keyHotbarSlots[slot] = new KeyMapping("key.hotbar." + (slot + 1), InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_1 + slot, GAMEPLAY);
        }
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public void updateResourcePacks(PackRepository repository) {
        resourcePacks.clear();
        resourcePacks.addAll(repository.getSelectedIds());
    }

    /** Reads the saved key bindings, gamma and packs; the mod's bindings must be registered first. */
    public void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            Map<String, String> values = new LinkedHashMap<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) values.put(line.substring(0, colon), line.substring(colon + 1));
            }
            for (KeyMapping mapping : KeyMapping.all()) {
                String saved = values.get("key_" + mapping.getName());
                if (saved != null) mapping.setKey(InputConstants.getKey(saved));
            }
            KeyMapping.resetMapping();
            if (values.containsKey("gamma")) gamma.set(Double.parseDouble(values.get("gamma")));
            String packs = values.getOrDefault("resourcePacks", "");
            resourcePacks.clear();
            for (String pack : packs.split(",")) if (!pack.isBlank()) resourcePacks.add(pack);
        } catch (IOException | RuntimeException exception) {
            Minecraft.LOGGER.warn("Could not read {}", file, exception);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("gamma:" + gamma.get());
        // Packs are joined with commas here, and load splits on commas, so an id containing one
        // comes back split; the game writes this entry as a JSON list.
        lines.add("resourcePacks:" + String.join(",", resourcePacks));
        for (KeyMapping mapping : KeyMapping.all()) lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            Minecraft.LOGGER.warn("Could not save {}", file, exception);
        }
    }
}
