package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's NonNullList: a fixed-size list that never holds null. */
public final class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;

    private NonNullList(List<E> items) {
        this.items = items;
    }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        List<E> items = new ArrayList<>(size);
        // Unlike the game, this does not reject a null default.
        for (int index = 0; index < size; index++) items.add(defaultValue);
        return new NonNullList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E set(int index, E value) {
        if (value == null) throw new NullPointerException();
        return items.set(index, value);
    }

    @Override
    public int size() {
        return items.size();
    }
}
