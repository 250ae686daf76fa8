package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/** Stand-in for the game's Style: only a text colour (RGB, or null for the default). */
public final class Style {
    public static final Style EMPTY = new Style(null);

    private final Integer color;

    private Style(Integer color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }

    public Style applyFormat(ChatFormatting formatting) {
        // The game adds the format to the style; here it replaces the colour.
        return new Style(formatting.getColor());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style && Objects.equals(color, style.color);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }
}
