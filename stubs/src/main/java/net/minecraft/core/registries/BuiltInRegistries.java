package net.minecraft.core.registries;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;

/** Stand-in for the game's BuiltInRegistries. */
public final class BuiltInRegistries {
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    private BuiltInRegistries() {
    }

    /** Fills the registries, as the game does once at start. */
    public static void bootstrap() {
        // Only touches Items and MobEffects, loading their classes.
        net.minecraft.world.item.Items.ARROW.id();
        net.minecraft.world.effect.MobEffects.SPEED.value();
    }
}
