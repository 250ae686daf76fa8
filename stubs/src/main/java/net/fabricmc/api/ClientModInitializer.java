package net.fabricmc.api;

/** Stand-in for the loader's client entrypoint type. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
