package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

/** Stand-in for the game's MouseHandler: routes button, drag and wheel input at GUI coordinates. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int heldButton = -1;
    private boolean mouseGrabbed;
    private long lastClickNanos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onButton(long window, MouseButtonInfo buttonInfo, int action) {
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(buttonInfo.button());
        minecraft.getWindow().setHeld(key, action == GLFW.GLFW_PRESS);
        Screen screen = minecraft.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(xpos, ypos, buttonInfo);
        if (action == GLFW.GLFW_PRESS) {
            heldButton = buttonInfo.button();
            long now = System.nanoTime();
            boolean doubleClick = now - lastClickNanos < 250_000_000L;
            lastClickNanos = now;
            if (screen != null) {
                screen.mouseClicked(event, doubleClick);
            } else {
                KeyMapping.set(key, true);
                KeyMapping.click(key);
            }
        } else {
            heldButton = -1;
            if (screen != null) screen.mouseReleased(event);
            else KeyMapping.set(key, false);
        }
    }

    /**
     * With no screen open the movement is only recorded; the game would also turn the player while
     * the mouse is grabbed.
     */
    public void onMove(long window, double x, double y) {
        double dragX = x - xpos;
        double dragY = y - ypos;
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen != null && heldButton >= 0) {
            screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(heldButton, 0)), dragX, dragY);
        }
    }

    public void onScroll(long window, double horizontal, double vertical) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseScrolled(xpos, ypos, horizontal, vertical);
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /**
     * Only a flag here; the game also hides and captures the cursor through GLFW.
     */
    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
