package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's Registry: values by id. */
public final class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        // A repeated id silently overwrites the old value here; the game rejects duplicates.
        byId.put(id, value);
        return value;
    }

    public T getValue(Identifier id) {
        return byId.get(id);
    }

    public Identifier getKey(T value) {
        for (Map.Entry<Identifier, T> entry : byId.entrySet()) if (entry.getValue() == value) return entry.getKey();
        return null;
    }

    public Iterable<Identifier> keySet() {
        return byId.keySet();
    }
}
