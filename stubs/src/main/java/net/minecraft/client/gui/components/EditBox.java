package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the game's EditBox: a one-line text value with a caret (cursorPos) and a selection anchor
 * (highlightPos), edited by typed characters and the usual editing keys while focused.
 */
public class EditBox {
    private final Font font;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean focused;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFocused(boolean focused) {
        if (!focused && !canLoseFocus) return;
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        highlightPos = cursorPos;
        onValueChange();
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = clamp(position);
    }

    public void setHighlightPos(int position) {
        highlightPos = clamp(position);
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder allowed = new StringBuilder();
        // Only control characters and DEL are dropped here, while the game's filter also removes
        // the section sign, and a field's own filter can reject more.
        text.codePoints().filter(codePoint -> codePoint >= ' ' && codePoint != 127).forEach(allowed::appendCodePoint);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        moveCursorTo(start + inserted.length(), false);
        onValueChange();
    }

    public boolean keyPressed(KeyEvent event) {
        if (!focused) return false;
        boolean control = (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (event.key()) {
            case GLFW.GLFW_KEY_A -> {
                if (!control) return false;
                cursorPos = value.length();
                highlightPos = 0;
            }
            case GLFW.GLFW_KEY_C -> {
                if (!control) return false;
                Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            }
            case GLFW.GLFW_KEY_V -> {
                if (!control) return false;
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            case GLFW.GLFW_KEY_X -> {
                if (!control) return false;
                Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
                insertText("");
            }
            // Control is ignored for Backspace, Delete and the arrow keys, unlike the game, where
            // it acts on whole words.
            case GLFW.GLFW_KEY_BACKSPACE -> delete(-1);
            case GLFW.GLFW_KEY_DELETE -> delete(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursorTo(value.length(), shift);
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL,
                    GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> {
                // A modifier is used by the field, as typing a capital with it uses it.
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    public boolean charTyped(CharacterEvent event) {
        if (!focused || event.codepoint() < ' ' || event.codepoint() == 127) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFFA0A0A0);
        // The whole value is drawn from its start, with no caret, selection highlight or
        // horizontal scrolling, all of which the game's box draws.
        graphics.text(font, value, x + 4, y + (height - 8) / 2, textColor, true);
    }

    private void delete(int direction) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int other = clamp(cursorPos + direction);
        if (other == cursorPos) return;
        highlightPos = other;
        insertText("");
    }

    private void moveCursorTo(int position, boolean extendSelection) {
        cursorPos = clamp(position);
        if (!extendSelection) highlightPos = cursorPos;
    }

    private int clamp(int position) {
        return Math.max(0, Math.min(value.length(), position));
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }
}
