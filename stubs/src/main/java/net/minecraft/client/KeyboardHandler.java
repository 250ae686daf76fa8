package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the game's KeyboardHandler: a key goes to the open screen first; one it does not use, or any
 * key with no screen open, goes to the key bindings. It also holds the clipboard.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    /**
     * The clipboard is only this field here, starting empty; the game reads and writes the system
     * clipboard through GLFW.
     */
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        InputConstants.Key key = InputConstants.getKey(event);
        minecraft.getWindow().setHeld(key, action != GLFW.GLFW_RELEASE);
        Screen screen = minecraft.gui.screen();
        if (action == GLFW.GLFW_RELEASE) {
            if (screen != null) screen.keyReleased(event);
            KeyMapping.set(key, false);
        } else if ((screen == null || !screen.keyPressed(event)) && action == GLFW.GLFW_PRESS) {
            // A key the screen did not use still counts as a press of its binding, without being held.
            if (screen == null) KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
