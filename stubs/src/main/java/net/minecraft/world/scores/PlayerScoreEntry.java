package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

/** Stand-in for the game's PlayerScoreEntry: one owner's score; owners starting with '#' are hidden. */
public record PlayerScoreEntry(String owner, int value) {
    public boolean isHidden() {
        return owner.startsWith("#");
    }

    public Component ownerName() {
        return Component.literal(owner);
    }

    public MutableComponent formatValue(NumberFormat format) {
        // Always uses the given format; the game prefers the entry's own.
        return format.format(value);
    }
}
