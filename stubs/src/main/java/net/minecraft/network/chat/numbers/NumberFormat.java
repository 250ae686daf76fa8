package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

/** Stand-in for the game's NumberFormat: how a score is shown. */
public interface NumberFormat {
    MutableComponent format(int value);
}
