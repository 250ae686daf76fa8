/*
 * Holds a position and a size and answers point hit tests against them.
 */
package com.renrevia.ybthebrosclient.hud;

/**
 * A module's box in GUI pixels. contains is half-open, like the screens' inside helpers: the right and
 * bottom edges are outside.
 */
public record HudBounds(int x, int y, int width, int height) {
    public boolean contains(double mouseX, double mouseY) {
        // For example, with x 10 and width 20, mouseX 10 and 29.5 are inside and 30 is not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
