package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Stand-in for the game's ConfirmScreen: a question with a yes and a no button, answered once. */
public class ConfirmScreen extends Screen {
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;

    private final Consumer<Boolean> callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    private int buttonsY() {
        return height / 2 + 20;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title, (width - font.width(title)) / 2, height / 2 - 40, 0xFFFFFFFF, true);
        // The message is drawn as one line here, while the game wraps it onto several lines.
        graphics.text(font, message, (width - font.width(message)) / 2, height / 2 - 20, 0xFFFFFFFF, true);
        button(graphics, yesButton, width / 2 - BUTTON_WIDTH - 5);
        button(graphics, noButton, width / 2 + 5);
    }

    private void button(GuiGraphicsExtractor graphics, Component label, int x) {
        graphics.fill(x, buttonsY(), x + BUTTON_WIDTH, buttonsY() + BUTTON_HEIGHT, 0xFF404040);
        graphics.text(font, label, x + (BUTTON_WIDTH - font.width(label)) / 2, buttonsY() + 6, 0xFFFFFFFF, true);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.y() < buttonsY() || event.y() >= buttonsY() + BUTTON_HEIGHT) return false;
        if (event.x() >= width / 2 - BUTTON_WIDTH - 5 && event.x() < width / 2 - 5) {
            callback.accept(true);
            return true;
        }
        if (event.x() >= width / 2 + 5 && event.x() < width / 2 + 5 + BUTTON_WIDTH) {
            callback.accept(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(event);
    }
}
