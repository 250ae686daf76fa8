package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Stand-in for the game's MobEffects: the effects the mod and the stand-in world use. */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", "Speed", 0x33EBFF);
    public static final Holder<MobEffect> STRENGTH = register("strength", "Strength", 0xFFC700);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", "Night Vision", 0xC2FF66);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", "Blindness", 0x1F1F23);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String id, String name, int color) {
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.register(Identifier.fromNamespaceAndPath("minecraft", id), new MobEffect(name, color));
        return Holder.direct(effect, "minecraft:" + id);
    }

    /**
     * The game's MobEffects has no byName; lookups there go through the effect registry.
     */
    public static Holder<MobEffect> byName(String id) {
        return switch (id) {
            case "speed" -> SPEED;
            case "strength" -> STRENGTH;
            case "night_vision" -> NIGHT_VISION;
            case "blindness" -> BLINDNESS;
            default -> throw new IllegalArgumentException("Unknown effect " + id);
        };
    }
}
