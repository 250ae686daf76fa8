package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the game's ItemContainerContents: the stacks stored in a container item, slot by slot. */
public final class ItemContainerContents {
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        // Trailing empty slots are kept here; the game drops them, so [stone, empty] and [stone]
        // are unequal only in this stub.
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : items) copies.add(stack.copy());
        return new ItemContainerContents(List.copyOf(copies));
    }

    public List<ItemStack> items() {
        return items;
    }

    public void copyInto(NonNullList<ItemStack> slots) {
        for (int index = 0; index < slots.size(); index++) {
            slots.set(index, index < items.size() ? items.get(index).copy() : ItemStack.EMPTY);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) return false;
        for (int index = 0; index < items.size(); index++) {
            ItemStack left = items.get(index);
            ItemStack right = contents.items.get(index);
            if (left.getCount() != right.getCount() || !ItemStack.isSameItemSameComponents(left, right)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
