package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/** Stand-in for the loader API's KeyMappingHelper: the game's key list already holds every constructed binding. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // The binding comes back unchanged and is not checked for duplicates, unlike the real
        // helper, which rejects a binding registered twice.
        return mapping;
    }
}
