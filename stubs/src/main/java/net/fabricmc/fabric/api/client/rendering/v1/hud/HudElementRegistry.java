package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for the loader API's HudElementRegistry: the HUD layers in drawing order, the game's own
 * layers (added by the stand-in game's HUD) and the ones mods attach around them.
 */
public final class HudElementRegistry {
    private static final List<Entry> ELEMENTS = new ArrayList<>();

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        ELEMENTS.add(indexOf(beforeThis), new Entry(id, element));
    }

    public static void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        ELEMENTS.add(indexOf(afterThis) + 1, new Entry(id, element));
    }

    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int index = indexOf(id);
        ELEMENTS.set(index, new Entry(id, replacer.apply(ELEMENTS.get(index).element())));
    }

    /** Used by the stand-in game to list its own layers once, before mods attach theirs. */
    public static void addVanilla(Identifier id, HudElement element) {
        ELEMENTS.add(new Entry(id, element));
    }

    public static List<Entry> elements() {
        return List.copyOf(ELEMENTS);
    }

    private static int indexOf(Identifier id) {
        for (int index = 0; index < ELEMENTS.size(); index++) if (ELEMENTS.get(index).id().equals(id)) return index;
        throw new IllegalArgumentException("Unknown HUD element " + id);
    }

    public record Entry(Identifier id, HudElement element) {
    }
}
