package net.minecraft.core;

/** Stand-in for the game's Holder: a registered value and its registry name. */
public interface Holder<T> {
    T value();

    String getRegisteredName();

    static <T> Holder<T> direct(T value, String registeredName) {
        return new Holder<>() {
            @Override
            public T value() {
                return value;
            }

            @Override
            public String getRegisteredName() {
                return registeredName;
            }
        };
    }
}
