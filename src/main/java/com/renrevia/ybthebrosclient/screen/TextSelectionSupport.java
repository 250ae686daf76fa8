/*
 * Static helpers that set, extend and draw the text selection of an EditBox, clamping every
 * position to the text length. A selection is the span between the cursor position and the
 * highlight position. renderSelection reads the highlight through a mixin accessor and fills that
 * span's pixel range, stopping at a right-hand limit.
 */
package com.renrevia.ybthebrosclient.screen;

import com.renrevia.ybthebrosclient.mixin.EditBoxAccessor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;

final class TextSelectionSupport {
    private TextSelectionSupport() {}

    static void collapse(EditBox editBox, int position) {
        if (editBox == null) return;
        // Setting the cursor and the highlight to the same index leaves an empty selection; for
        // example, position 9 in "hello" becomes 5.
        int clamped = clamp(position, 0, editBox.getValue().length());
        editBox.setCursorPosition(clamped);
        editBox.setHighlightPos(clamped);
    }

    static void drag(EditBox editBox, int anchor, int position) {
        if (editBox == null) return;
        int length = editBox.getValue().length();
        // The anchor stays as the highlight end while the cursor follows the drag position, so
        // dragging backwards also selects.
        editBox.setHighlightPos(clamp(anchor, 0, length));
        editBox.setCursorPosition(clamp(position, 0, length));
    }

    static void selectAll(EditBox editBox) {
        if (editBox == null) return;
        int length = editBox.getValue().length();
        // Highlight at 0 and cursor at the end select the whole text, with the cursor left at the
        // end.
        editBox.setHighlightPos(0);
        editBox.setCursorPosition(length);
    }

    static void renderSelection(GuiGraphicsExtractor graphics, Font font, EditBox editBox, String value,
                                int textX, int top, int bottom, int maximumX, int color) {
        if (graphics == null || font == null || editBox == null || value == null || value.isEmpty()) return;
        // Positions are clamped against value, which is passed separately and may be shorter than
        // the box's own text.
        int cursor = clamp(editBox.getCursorPosition(), 0, value.length());
        int highlight = clamp(highlightPosition(editBox, cursor), 0, value.length());
        if (cursor == highlight) return;

        int start = Math.min(cursor, highlight);
        int end = Math.max(cursor, highlight);
        // Pixel edges come from the font width of each prefix; for example, a selection from 2 to
        // 5 starts at textX plus the width of the first two characters.
        int startX = textX + font.width(value.substring(0, start));
        int endX = textX + font.width(value.substring(0, end));
        // Clamping to textX..maximumX trims overflow, and a selection lying wholly past maximumX
        // collapses to zero width and is not drawn.
        startX = clamp(startX, textX, maximumX);
        endX = clamp(endX, textX, maximumX);
        if (endX > startX) {
            graphics.fill(startX, top, endX, bottom, color);
        }
    }

    /**
     * Reads the selection anchor through the mixin accessor, falling back to the
     * cursor position if the edit box cannot be cast to the accessor.
     */
    private static int highlightPosition(EditBox editBox, int fallback) {
        try {
            return clamp(((EditBoxAccessor) editBox).yb$getHighlightPos(), 0, editBox.getValue().length());
        } catch (ClassCastException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
