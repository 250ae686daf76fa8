package net.fabricmc.fabric.api.resource;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for the loader API's ResourceManagerHelper: a mod's built-in pack is the folder
 * resourcepacks/&lt;path&gt;/ inside the mod, listed by the game's pack repository under the pack's id.
 */
public final class ResourceManagerHelper {
    private static final Set<String> BUILTIN = new LinkedHashSet<>();

    private ResourceManagerHelper() {
    }

    /**
     * The activation type is ignored here; in the real helper it decides whether the pack starts
     * enabled and whether it can be turned off.
     */
    public static boolean registerBuiltinResourcePack(Identifier id, ModContainer container, ResourcePackActivationType activationType) {
        if (container.findPath("resourcepacks/" + id.getPath() + "/pack.mcmeta").isEmpty()) return false;
        BUILTIN.add(id.toString());
        return true;
    }

    public static List<String> builtinPackIds() {
        return List.copyOf(BUILTIN);
    }
}
