package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's MobEffect: a name and a colour. */
public class MobEffect {
    private final String name;
    private final int color;

    public MobEffect(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public Component getDisplayName() {
        // A literal name here; the game gives a translatable one.
        return Component.literal(name);
    }

    public int getColor() {
        return color;
    }
}
