package net.minecraft.client;

/** Stand-in for the game's OptionInstance: one option value. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // Stored unchecked here; the game validates the value and runs its update callback.
        this.value = value;
    }
}
