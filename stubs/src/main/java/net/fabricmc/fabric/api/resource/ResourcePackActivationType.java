package net.fabricmc.fabric.api.resource;

/** Stand-in for the loader API's ResourcePackActivationType. */
public enum ResourcePackActivationType {
    NORMAL,
    DEFAULT_ENABLED,
    ALWAYS_ENABLED
}
