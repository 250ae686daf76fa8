package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the game's window: a fixed 1920x1080 framebuffer at GUI scale 2, and the keys held down. */
public class Window {
    private final Set<InputConstants.Key> held = new HashSet<>();
    private int width = 1920;
    private int height = 1080;
    private int guiScale = 2;

    public long handle() {
        // Always 1 here, not a window created through GLFW as in the game.
        return 1L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    public boolean isHeld(InputConstants.Key key) {
        return held.contains(key);
    }

    void setHeld(InputConstants.Key key, boolean down) {
        if (down) held.add(key);
        else held.remove(key);
    }
}
