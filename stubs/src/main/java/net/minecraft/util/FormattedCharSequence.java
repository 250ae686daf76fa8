package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Stand-in for the game's FormattedCharSequence: styled code points handed to a sink in order. */
@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);
}
