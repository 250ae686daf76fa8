package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Stand-in for the game's FormattedCharSink: receives one styled code point; false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
