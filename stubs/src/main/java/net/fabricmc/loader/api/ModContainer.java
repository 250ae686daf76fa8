package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

/** Stand-in for the loader's ModContainer: a loaded mod and its files. */
public interface ModContainer {
    /**
     * The real ModContainer has no getId; there the id comes from getMetadata().getId().
     */
    String getId();

    Optional<Path> findPath(String file);
}
