/*
 * Draws a shulker box preview as a 9 by 3 grid of 18-pixel slots inside an outlined panel with 4
 * pixels of padding, filled from a ShulkerTooltipData. The size is fixed and ignores the font and
 * contents: 170 pixels wide and 62 high. Each slot gets a background, a border and a one-pixel
 * highlight strip, then its item and decorations if it is not empty.
 */
package com.renrevia.ybthebrosclient.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.item.ItemStack;

public final class ShulkerClientTooltipComponent implements ClientTooltipComponent {

    private static final int COLUMNS = 9;
    private static final int ROWS = 3;
    private static final int SLOT_SIZE = 18;
    private static final int PADDING = 4;
    /**
     * Colours are ARGB ints, and the leading byte is alpha.
     */
    private static final int BACKGROUND = 0xF0100D18;
    private static final int SLOT_BACKGROUND = 0xD0181620;
    private static final int SLOT_BORDER = 0xFF514B60;
    private static final int INNER_HIGHLIGHT = 0xFF2B2734;

    private final ShulkerTooltipData data;

    public ShulkerClientTooltipComponent(ShulkerTooltipData data) {
        this.data = data;
    }

    @Override
    public int getHeight(Font font) {
        return ROWS * SLOT_SIZE + PADDING * 2;
    }

    @Override
    public int getWidth(Font font) {
        return COLUMNS * SLOT_SIZE + PADDING * 2;
    }

    @Override
    public void extractImage(Font font, int x, int y, int maxWidth, int maxHeight, GuiGraphicsExtractor graphics) {
        // Panel size comes from the same getters used for tooltip layout, so the drawn area
        // matches the space reserved for it.
        int width = getWidth(font);
        int height = getHeight(font);

        graphics.fill(x, y, x + width, y + height, BACKGROUND);
        graphics.outline(x, y, width, height, SLOT_BORDER);

        // Slots run row by row: index 10 is column 1, row 1, drawn at x + 22, y + 22. The grid
        // only fits the panel while SLOT_COUNT equals COLUMNS times ROWS.
        for (int index = 0; index < ShulkerTooltipData.SLOT_COUNT; index++) {
            int column = index % COLUMNS;
            int row = index / COLUMNS;
            int slotX = x + PADDING + column * SLOT_SIZE;
            int slotY = y + PADDING + row * SLOT_SIZE;

            graphics.fill(slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE, SLOT_BACKGROUND);
            graphics.outline(slotX, slotY, SLOT_SIZE, SLOT_SIZE, SLOT_BORDER);
            // The strip is one pixel tall along the slot's inner top edge, inset one pixel on each
            // side.
            graphics.fill(slotX + 1, slotY + 1, slotX + SLOT_SIZE - 1, slotY + 2, INNER_HIGHLIGHT);

            // Relies on the record always holding exactly SLOT_COUNT non-null stacks, so this
            // index is always in range.
            ItemStack stack = data.items().get(index);
            if (!stack.isEmpty()) {
                // Item and count overlay are offset one pixel from the slot corner so they sit
                // inside the border.
                graphics.item(stack, slotX + 1, slotY + 1);
                graphics.itemDecorations(font, stack, slotX + 1, slotY + 1);
            }
        }
    }
}
