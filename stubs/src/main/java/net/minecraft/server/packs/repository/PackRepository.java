package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for the game's PackRepository: the packs that can be selected (the game's own "vanilla", the
 * built-in packs mods registered with the loader, and each folder with a pack.mcmeta under the game
 * directory's resourcepacks/, as "file/&lt;folder&gt;"), and the selected ones in order.
 */
public class PackRepository {
    private final Path packDirectory;
    private final Set<String> available = new LinkedHashSet<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Path packDirectory) {
        this.packDirectory = packDirectory;
        reload();
        selected.add("vanilla");
    }

    public void reload() {
        available.clear();
        available.add("vanilla");
        available.addAll(ResourceManagerHelper.builtinPackIds());
        if (Files.isDirectory(packDirectory)) {
            try (Stream<Path> folders = Files.list(packDirectory)) {
                // Only folders count here; the game also lists zip packs found in resourcepacks/.
                folders.filter(folder -> Files.isRegularFile(folder.resolve("pack.mcmeta")))
                        .forEach(folder -> available.add("file/" + folder.getFileName()));
            } catch (IOException exception) {
                Minecraft.LOGGER.warn("Could not list {}", packDirectory, exception);
            }
        }
        selected.removeIf(id -> !available.contains(id));
    }

    public Collection<String> getAvailableIds() {
        return List.copyOf(available);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        // Unlike the game, which always keeps required packs such as vanilla selected, a list
        // without "vanilla" leaves it unselected here.
        for (String id : ids) if (available.contains(id) && !selected.contains(id)) selected.add(id);
    }
}
