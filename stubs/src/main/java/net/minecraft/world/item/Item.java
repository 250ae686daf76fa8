package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's Item: an id, a display name, a stack size and, for tools and armour, a durability. */
public class Item {
    private final Identifier id;
    private final String name;
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Identifier id, String name, int maxStackSize, int maxDamage) {
        this.id = id;
        this.name = name;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
    }

    public Identifier id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int maxDamage() {
        return maxDamage;
    }

    /** Stand-in for the context the game hands to tooltip builders. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }
}
