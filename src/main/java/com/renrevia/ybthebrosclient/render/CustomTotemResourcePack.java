/*
 * Maintains a folder resource pack in the game's resourcepacks directory that holds a single 16x16
 * item texture, and keeps its selection in the client's pack list matched to a wanted state.
 * ensurePackFiles rewrites pack.mcmeta and seeds the texture from a bundled default when the file
 * is absent; initialize, tick, loadEditorPixels and savePixels all call it first. An editor reads
 * the texture as ARGB pixels with loadEditorPixels and writes it with savePixels, which replaces
 * the file through a temporary copy and then calls requestTextureReload. requestSync and
 * requestTextureReload only set flags, and tick carries out the rescan, selection update, options
 * save and reload, retrying after 20 ticks on failure.
 */
package com.renrevia.ybthebrosclient.render;

import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.PackRepository;

public final class CustomTotemResourcePack {
    /**
     * Pixel arrays used by the editor methods hold 16 * 16 = 256 ARGB ints in row-major order.
     */
    public static final int TEXTURE_SIZE = 16;
    public static final String PACK_FOLDER_NAME = "RenreVia-Custom-Totem";

    private static final String PACK_TOKEN = PACK_FOLDER_NAME.toLowerCase(Locale.ROOT);
    /**
     * Folder packs appear in the repository under a "file/" prefix, so this is the id expected for
     * the pack directory.
     */
    private static final String FILE_PACK_ID = "file/" + PACK_TOKEN;
    /**
     * Resolved once, when the class loads, from Fabric's game directory.
     */
    private static final Path PACK_DIR = FabricLoader.getInstance().getGameDir()
            .resolve("resourcepacks")
            .resolve(PACK_FOLDER_NAME);
    /**
     * The texture sits under the minecraft namespace so that it replaces the vanilla totem item
     * texture while the pack is selected.
     */
    private static final Path TEXTURE_PATH = PACK_DIR.resolve("assets")
            .resolve("minecraft")
            .resolve("textures")
            .resolve("item")
            .resolve("totem_of_undying.png");
    private static final Path PACK_META_PATH = PACK_DIR.resolve("pack.mcmeta");
    private static final String DEFAULT_TEXTURE_RESOURCE = "/assets/ybthebrosclient/textures/gui/custom_totem_default.png";
    /**
     * Written on every ensurePackFiles call, so any edits to pack.mcmeta on disk are overwritten.
     */
    private static final String PACK_META = """
            {
              "pack": {
                "description": "RenreVia Custom Totem",
                "min_format": 88,
                "max_format": 88
              }
            }
            """;

    private static boolean desiredEnabled;
    private static boolean syncPending;
    private static boolean forceReload;
    private static boolean reloadInFlight;
    private static int retryDelayTicks;
    private static boolean unavailableLogged;

    private CustomTotemResourcePack() {
    }

    /**
     * A failure here is only logged; every later tick, load and save calls ensurePackFiles again.
     */
    public static void initialize() {
        try {
            ensurePackFiles();
        } catch (IOException exception) {
            RenreViaClient.LOGGER.warn("Could not prepare the Custom Totem resource pack.", exception);
        }
    }

    public static void requestSync(boolean enabled) {
        desiredEnabled = enabled;
        syncPending = true;
        retryDelayTicks = 0;
    }

    /**
     * Reads the config rather than taking a parameter, and forces a reload only when the pack is
     * enabled; when disabled, the sync just makes sure the pack is deselected.
     */
    public static void requestTextureReload() {
        desiredEnabled = ConfigManager.isUtilityEnabled(UtilityModule.CUSTOM_TOTEM);
        forceReload = desiredEnabled;
        syncPending = true;
        retryDelayTicks = 0;
    }

    public static void tick(Minecraft client) {
        if (!syncPending || client == null || client.options == null || reloadInFlight) {
            return;
        }
        if (retryDelayTicks > 0) {
            retryDelayTicks--;
            return;
        }

        try {
            // Recreates the pack folder before the rescan in case it was deleted; an IOException
            // here falls into the catch and is retried after 20 ticks.
            ensurePackFiles();
            PackRepository repository = client.getResourcePackRepository();
            if (repository == null) {
                retryLater();
                return;
            }

            // Rescan so the folder pack is listed before it is selected.
            repository.reload();
            String repositoryId = findPackRepositoryId(repository.getAvailableIds());
            if (repositoryId == null) {
                if (!unavailableLogged) {
                    unavailableLogged = true;
                    RenreViaClient.LOGGER.warn("Custom Totem resource pack is not available yet; retrying shortly.");
                }
                retryLater();
                return;
            }
            unavailableLogged = false;

            // All copies of the pack are removed and then re-added at the end when enabled, so a
            // pack that is present but not last still counts as a change.
            List<String> selected = new ArrayList<>(repository.getSelectedIds());
            removeOurPackIds(selected);
            if (desiredEnabled) {
                selected.add(repositoryId);
            }

            boolean selectionChanged = !sameOrder(repository.getSelectedIds(), selected);
            if (selectionChanged) {
                repository.setSelected(selected);
                client.options.updateResourcePacks(repository);
                client.options.save();
            }

            // The flags are cleared before the reload starts, because a failed start sets them
            // again through scheduleForcedReloadRetry.
            boolean shouldReload = selectionChanged || forceReload;
            forceReload = false;
            syncPending = false;

            if (shouldReload) {
                startResourceReload(client);
            }
        } catch (IOException | RuntimeException | LinkageError exception) {
            RenreViaClient.LOGGER.warn("Could not synchronize Custom Totem resource pack.", exception);
            retryLater();
        }
    }

    private static void startResourceReload(Minecraft client) {
        reloadInFlight = true;
        try {
            // The completion may run off the client thread, so client.execute moves
            // finishResourceReload back onto it before reloadInFlight is cleared.
            client.reloadResourcePacks().whenComplete((ignored, throwable) ->
                    client.execute(() -> finishResourceReload(throwable)));
        } catch (RuntimeException | LinkageError exception) {
            reloadInFlight = false;
            RenreViaClient.LOGGER.error("Could not start the Custom Totem texture reload.", exception);
            scheduleForcedReloadRetry();
        }
    }

    private static void finishResourceReload(Throwable throwable) {
        reloadInFlight = false;
        if (throwable == null) {
            return;
        }
        RenreViaClient.LOGGER.error("Could not reload Custom Totem texture.", throwable);
        // Re-read the desired state from the config before retrying.
        desiredEnabled = ConfigManager.isUtilityEnabled(UtilityModule.CUSTOM_TOTEM);
        scheduleForcedReloadRetry();
    }

    private static void scheduleForcedReloadRetry() {
        forceReload = true;
        syncPending = true;
        retryDelayTicks = 20;
    }

    /**
     * Always returns 256 ints: ImageIO returns null for unreadable data, which falls back to the
     * bundled default, and images of another size are scaled down to 16x16.
     */
    public static int[] loadEditorPixels() {
        try {
            ensurePackFiles();
            BufferedImage image = ImageIO.read(TEXTURE_PATH.toFile());
            if (image == null) {
                return defaultPixels();
            }
            BufferedImage normalized = normalizeImage(image);
            return normalized.getRGB(0, 0, TEXTURE_SIZE, TEXTURE_SIZE, null, 0, TEXTURE_SIZE);
        } catch (IOException | RuntimeException exception) {
            RenreViaClient.LOGGER.warn("Could not read Custom Totem texture; using the built-in editor default.", exception);
            return defaultPixels();
        }
    }

    /**
     * Returns an array of 256 zeros when the bundled resource is missing or cannot be decoded, so
     * callers never receive null.
     */
    public static int[] defaultPixels() {
        try (InputStream stream = CustomTotemResourcePack.class.getResourceAsStream(DEFAULT_TEXTURE_RESOURCE)) {
            if (stream == null) {
                return new int[TEXTURE_SIZE * TEXTURE_SIZE];
            }
            BufferedImage image = ImageIO.read(stream);
            if (image == null) {
                return new int[TEXTURE_SIZE * TEXTURE_SIZE];
            }
            BufferedImage normalized = normalizeImage(image);
            return normalized.getRGB(0, 0, TEXTURE_SIZE, TEXTURE_SIZE, null, 0, TEXTURE_SIZE);
        } catch (IOException exception) {
            RenreViaClient.LOGGER.warn("Could not read bundled Custom Totem editor texture.", exception);
            return new int[TEXTURE_SIZE * TEXTURE_SIZE];
        }
    }

    public static boolean savePixels(int[] pixels) {
        // Any other length is rejected before the disk is touched; for example, a 255-entry array
        // returns false.
        if (pixels == null || pixels.length != TEXTURE_SIZE * TEXTURE_SIZE) {
            return false;
        }

        // The temporary file is placed beside the target, "totem_of_undying.png.tmp", so the move
        // stays within one directory.
        Path temporary = TEXTURE_PATH.resolveSibling(TEXTURE_PATH.getFileName() + ".tmp");
        try {
            ensurePackFiles();
            BufferedImage image = new BufferedImage(TEXTURE_SIZE, TEXTURE_SIZE, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, TEXTURE_SIZE, TEXTURE_SIZE, pixels, 0, TEXTURE_SIZE);
            if (!ImageIO.write(image, "PNG", temporary.toFile())) {
                throw new IOException("No PNG writer is available for the Custom Totem texture");
            }
            // An atomic replace is tried first; if the filesystem refuses it, a plain replacing
            // move is used instead.
            try {
                Files.move(temporary, TEXTURE_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                Files.move(temporary, TEXTURE_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
            // The reload is requested only after the new file is in place, so the reload reads the
            // saved image.
            requestTextureReload();
            return true;
        } catch (IOException | RuntimeException exception) {
            RenreViaClient.LOGGER.error("Could not save Custom Totem texture.", exception);
            return false;
        } finally {
            // Runs on every path; after a successful move the temporary file is gone and
            // deleteIfExists does nothing.
            tryDeleteTemporary(temporary);
        }
    }

    public static Path texturePath() {
        return TEXTURE_PATH;
    }

    /**
     * An existing texture is left as it is; only a missing one is copied from the bundled default,
     * and a missing bundled resource throws.
     */
    private static void ensurePackFiles() throws IOException {
        Files.createDirectories(TEXTURE_PATH.getParent());
        Files.writeString(PACK_META_PATH, PACK_META, StandardCharsets.UTF_8);
        if (Files.isRegularFile(TEXTURE_PATH)) {
            return;
        }
        try (InputStream stream = CustomTotemResourcePack.class.getResourceAsStream(DEFAULT_TEXTURE_RESOURCE)) {
            if (stream == null) {
                throw new IOException("Bundled Custom Totem default texture is missing");
            }
            Files.copy(stream, TEXTURE_PATH, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Always returns a new 16x16 TYPE_INT_ARGB image so that getRGB reads one known format; even
     * an image that is already the right size is redrawn into a fresh copy.
     */
    private static BufferedImage normalizeImage(BufferedImage source) {
        if (source.getWidth() == TEXTURE_SIZE && source.getHeight() == TEXTURE_SIZE) {
            BufferedImage copy = new BufferedImage(TEXTURE_SIZE, TEXTURE_SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = copy.createGraphics();
            try {
                graphics.drawImage(source, 0, 0, null);
            } finally {
                graphics.dispose();
            }
            return copy;
        }

        BufferedImage scaled = new BufferedImage(TEXTURE_SIZE, TEXTURE_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            // Nearest-neighbour sampling keeps hard pixel edges; for example, a 32x32 source
            // reduces each 2x2 block to one sampled pixel instead of a blend.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(source, 0, 0, TEXTURE_SIZE, TEXTURE_SIZE, null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    /**
     * Returns the first matching id in repository order, or null when none matches.
     */
    private static String findPackRepositoryId(Collection<String> ids) {
        if (ids == null) {
            return null;
        }
        for (String id : ids) {
            if (isOurPackId(id)) {
                return id;
            }
        }
        return null;
    }

    private static void removeOurPackIds(List<String> selected) {
        // Iterates backwards so that removing an entry does not shift the indices still to be
        // checked.
        for (int index = selected.size() - 1; index >= 0; index--) {
            if (isOurPackId(selected.get(index))) {
                selected.remove(index);
            }
        }
    }

    /**
     * Matches "renrevia-custom-totem" with or without "file/", ignoring case and backslashes.
     */
    private static boolean isOurPackId(String id) {
        if (id == null) {
            return false;
        }
        String normalized = id.replace('\\', '/').toLowerCase(Locale.ROOT);
        return normalized.equals(PACK_TOKEN) || normalized.equals(FILE_PACK_ID);
    }

    private static boolean sameOrder(Collection<String> left, Collection<String> right) {
        // A null collection or a size mismatch counts as different; otherwise the element order
        // must match exactly.
        if (left == null || right == null || left.size() != right.size()) {
            return false;
        }
        return new ArrayList<>(left).equals(new ArrayList<>(right));
    }

    /**
     * Failures are only logged, so a leftover temporary file never changes the result that
     * savePixels returns.
     */
    private static void tryDeleteTemporary(Path temporary) {
        if (temporary == null) {
            return;
        }
        try {
            Files.deleteIfExists(temporary);
        } catch (IOException | SecurityException exception) {
            RenreViaClient.LOGGER.warn("Could not remove stale Custom Totem temporary file {}.", temporary, exception);
        }
    }

    /**
     * With a pending sync, tick skips the next 20 ticks before trying again.
     */
    private static void retryLater() {
        retryDelayTicks = 20;
    }
}
