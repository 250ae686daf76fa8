/*
 * Keeps one shared client configuration in memory behind a single static lock, loads it from a
 * JSON file in the Fabric config directory and writes it back after changes. load replaces the
 * shared object with the parsed and repaired file, or with defaults when the file is missing or
 * unreadable; an unreadable file is moved aside first. Getters read under the lock. Setters change
 * the live object under the lock, normalize values through the config's repair and clamp helpers,
 * and persist through saveLocked, which writes a temporary file and moves it over the real one.
 * Utility setters also apply exclusions between some utilities and, after releasing the lock, ask
 * resource packs or chunk rendering to refresh.
 */
package com.renrevia.ybthebrosclient.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.ClientLanguage;
import com.renrevia.ybthebrosclient.render.BedrockOrePatchResourcePack;
import com.renrevia.ybthebrosclient.render.CustomTotemResourcePack;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("RenreViaClient/Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Guards every read and write of config. Java monitors are reentrant, so locked methods such
     * as adjustClientGuiScale and cycleClientTheme can call other locked setters without
     * deadlocking.
     */
    private static final Object LOCK = new Object();
    /**
     * Stamps backup names to the second; two backups in the same second are kept apart by the
     * numeric suffix in uniqueBrokenBackupPath.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("ybthebrosclient.json");

    /**
     * Starts as defaults so getters work before load runs. load and recoverFromBrokenConfig
     * replace it as a whole, and the setters change it in place.
     */
    private static RenreViaConfig config = RenreViaConfig.createDefault();

    private ConfigManager() {
    }

    /**
     * If no regular file exists at the path, defaults are saved at once so the next launch finds a
     * file to read.
     */
    public static void load() {
        synchronized (LOCK) {
            if (!Files.isRegularFile(CONFIG_PATH)) {
                config = RenreViaConfig.createDefault();
                saveLocked();
                return;
            }

            try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                RenreViaConfig loaded = GSON.fromJson(reader, RenreViaConfig.class);
                // Gson yields null for an empty file or a document that is just null. Throwing
                // here sends that case down the same backup-and-reset path as malformed JSON.
                if (loaded == null) {
                    throw new JsonParseException("Config root is null");
                }

                // The file is rewritten only when repair reports a change, so a file that is
                // already valid is not touched on load.
                boolean repaired = loaded.repair();
                config = loaded;

                if (repaired) {
                    saveLocked();
                }
            } catch (JsonParseException | IOException | SecurityException exception) {
                recoverFromBrokenConfig(exception);
            } catch (RuntimeException exception) {
                recoverFromBrokenConfig(exception);
            }
        }
    }

    /**
     * The copy is taken while no setter can be halfway through a change.
     */
    public static RenreViaConfig snapshot() {
        synchronized (LOCK) {
            return config.copy();
        }
    }

    /**
     * isModuleEnabled and moduleCustomThemeEnabled read one field from this result after the lock
     * has been released.
     */
    public static RenreViaConfig.ModuleSettings moduleSnapshot(HudModule module) {
        synchronized (LOCK) {
            return config.module(module);
        }
    }

    public static boolean isModuleEnabled(HudModule module) {
        return moduleSnapshot(module).enabled;
    }

    public static boolean isFullbrightEnabled() {
        return isUtilityEnabled(UtilityModule.FULLBRIGHT);
    }

    public static boolean isUtilityEnabled(UtilityModule module) {
        synchronized (LOCK) {
            return config.utilityEnabled(module);
        }
    }

    public static boolean nickHiderOwnOnly() {
        synchronized (LOCK) {
            return config.nickHiderOwnOnly;
        }
    }

    /**
     * Setters of this shape return the field read back after saveLocked. Because saveLocked runs
     * repair first, callers see the value as repair left it.
     */
    public static boolean setNickHiderOwnOnly(boolean ownOnly) {
        synchronized (LOCK) {
            config.nickHiderOwnOnly = ownOnly;
            saveLocked();
            return config.nickHiderOwnOnly;
        }
    }

    public static ClientLanguage selectedLanguage() {
        synchronized (LOCK) {
            return config.selectedLanguage();
        }
    }

    public static HudTheme clientTheme() {
        synchronized (LOCK) {
            return config.selectedUiTheme();
        }
    }

    public static int customThemeArgb() {
        synchronized (LOCK) {
            return config.customThemeArgb;
        }
    }

    public static boolean themeSpinAroundEnabled() {
        synchronized (LOCK) {
            return config.themeSpinAroundEnabled;
        }
    }

    public static boolean setThemeSpinAroundEnabled(boolean enabled) {
        synchronized (LOCK) {
            config.themeSpinAroundEnabled = enabled;
            saveLocked();
            return config.themeSpinAroundEnabled;
        }
    }

    public static boolean toggleThemeSpinAround() {
        synchronized (LOCK) {
            config.themeSpinAroundEnabled = !config.themeSpinAroundEnabled;
            saveLocked();
            return config.themeSpinAroundEnabled;
        }
    }

    public static String themeSpinDirection() {
        synchronized (LOCK) {
            // The stored string goes through repairThemeSpinDirection on every read, so an
            // unexpected value still yields a valid direction.
            return RenreViaConfig.repairThemeSpinDirection(config.themeSpinDirection);
        }
    }

    public static int themeSpinDirectionMultiplier() {
        // Only the exact string "left" gives -1; any other repaired direction gives 1.
        return "left".equals(themeSpinDirection()) ? -1 : 1;
    }

    public static String setThemeSpinDirection(String direction) {
        synchronized (LOCK) {
            config.themeSpinDirection = RenreViaConfig.repairThemeSpinDirection(direction);
            saveLocked();
            return config.themeSpinDirection;
        }
    }

    public static int clientGuiScale() {
        synchronized (LOCK) {
            return RenreViaConfig.clampClientGuiScale(config.clientGuiScale);
        }
    }

    /**
     * The scale is clamped before it is stored, and saveLocked repairs the config again before
     * writing.
     */
    public static int setClientGuiScale(int scale) {
        synchronized (LOCK) {
            config.clientGuiScale = RenreViaConfig.clampClientGuiScale(scale);
            config.repair();
            saveLocked();
            return config.clientGuiScale;
        }
    }

    public static int adjustClientGuiScale(int delta) {
        synchronized (LOCK) {
            // The sum is passed on unclamped and setClientGuiScale bounds it, so stepping past a
            // limit stays at that limit.
            return setClientGuiScale(config.clientGuiScale + delta);
        }
    }

    /**
     * With saveImmediately false the color changes only in memory. It reaches disk on the next
     * call to save or to any setter that saves.
     */
    public static int setCustomThemeArgb(int argb, boolean saveImmediately) {
        synchronized (LOCK) {
            config.customThemeArgb = RenreViaConfig.repairCustomThemeArgb(argb);
            if (saveImmediately) {
                saveLocked();
            }
            return config.customThemeArgb;
        }
    }

    public static int resetCustomThemeColor() {
        // The fixed ARGB value goes through the same repair as user input and is saved at once.
        return setCustomThemeArgb(0xFFD42F2F, true);
    }

    /**
     * A null theme falls back to HudTheme.DEFAULT. With applyToAllModules, every module's theme
     * field is overwritten, and mutableModule creates any entry that is missing. The result is
     * read back through selectedUiTheme after repair, so it can differ from the argument.
     */
    public static HudTheme setClientTheme(HudTheme theme, boolean applyToAllModules) {
        synchronized (LOCK) {
            HudTheme repaired = theme == null ? HudTheme.DEFAULT : theme;
            config.uiTheme = repaired.code();

            if (applyToAllModules) {
                for (HudModule module : HudModule.values()) {
                    RenreViaConfig.ModuleSettings settings = mutableModule(module);
                    settings.theme = repaired.code();
                    settings.repair(module);
                }
            }

            config.repair();
            saveLocked();
            return config.selectedUiTheme();
        }
    }

    public static HudTheme cycleClientTheme() {
        synchronized (LOCK) {
            HudTheme[] themes = HudTheme.values();
            HudTheme current = config.selectedUiTheme();
            // The index wraps past the last constant. For example, with four themes, ordinal 3
            // gives (3 + 1) % 4 = 0.
            int nextIndex = (current.ordinal() + 1) % themes.length;
            // Cycling always passes true, so every module's own theme field is overwritten as
            // well.
            return setClientTheme(themes[nextIndex], true);
        }
    }

    public static void setLanguage(ClientLanguage language) {
        synchronized (LOCK) {
            // A null language falls back to English. Only its code string is stored, and repair
            // then checks it.
            config.language = (language == null ? ClientLanguage.ENGLISH : language).code();
            config.repair();
            saveLocked();
        }
    }

    public static boolean toggleModule(HudModule module) {
        // A null module returns false without touching config or disk; mutableModule would throw
        // on null.
        if (module == null) {
            return false;
        }

        synchronized (LOCK) {
            RenreViaConfig.ModuleSettings settings = mutableModule(module);
            settings.enabled = !settings.enabled;
            saveLocked();
            return settings.enabled;
        }
    }

    public static void setModuleEnabled(HudModule module, boolean enabled) {
        if (module == null) {
            return;
        }

        synchronized (LOCK) {
            mutableModule(module).enabled = enabled;
            saveLocked();
        }
    }

    public static void setModulePosition(HudModule module, int x, int y, boolean saveImmediately) {
        if (module == null) {
            return;
        }

        synchronized (LOCK) {
            RenreViaConfig.ModuleSettings settings = mutableModule(module);
            // Negative coordinates are stored as 0 and there is no upper bound here; for example,
            // x = -5 becomes 0 and x = 5000 stays 5000.
            settings.x = Math.max(0, x);
            settings.y = Math.max(0, y);
            if (saveImmediately) {
                saveLocked();
            }
        }
    }

    public static float setModuleScale(HudModule module, float scale) {
        if (module == null) {
            // A null module returns 1.0F and stores nothing.
            return 1.0F;
        }

        synchronized (LOCK) {
            RenreViaConfig.ModuleSettings settings = mutableModule(module);
            settings.scale = RenreViaConfig.clampScale(scale);
            saveLocked();
            return settings.scale;
        }
    }

    public static void setModuleTransform(HudModule module, int x, int y, float scale, boolean saveImmediately) {
        if (module == null) {
            return;
        }

        synchronized (LOCK) {
            RenreViaConfig.ModuleSettings settings = mutableModule(module);
            settings.x = Math.max(0, x);
            settings.y = Math.max(0, y);
            settings.scale = RenreViaConfig.clampScale(scale);
            if (saveImmediately) {
                saveLocked();
            }
        }
    }

    public static float adjustModuleScale(HudModule module, float delta) {
        if (module == null) {
            return 1.0F;
        }

        synchronized (LOCK) {
            RenreViaConfig.ModuleSettings settings = mutableModule(module);
            // Each step is clamped by clampScale and saved immediately, so repeated steps past a
            // limit stay at that limit.
            settings.scale = RenreViaConfig.clampScale(settings.scale + delta);
            saveLocked();
            return settings.scale;
        }
    }

    public static HudTheme moduleTheme(HudModule module) {
        RenreViaConfig.ModuleSettings settings = moduleSnapshot(module);
        // A module's own theme applies only when its custom flag is set; otherwise the client-wide
        // theme is returned.
        return settings.customThemeEnabled ? settings.selectedTheme() : clientTheme();
    }


    public static boolean moduleCustomThemeEnabled(HudModule module) {
        return moduleSnapshot(module).customThemeEnabled;
    }

    public static boolean setModuleCustomThemeEnabled(HudModule module, boolean enabled) {
        if (module == null) {
            return false;
        }

        synchronized (LOCK) {
            mutableModule(module).customThemeEnabled = enabled;
            saveLocked();
            // Returns the argument rather than a value read back after repair.
            return enabled;
        }
    }


    public static boolean utilityCustomThemeEnabled(UtilityModule module) {
        synchronized (LOCK) {
            return config.utilityTheme(module).customThemeEnabled;
        }
    }

    public static boolean setUtilityCustomThemeEnabled(UtilityModule module, boolean enabled) {
        if (module == null) {
            return false;
        }

        synchronized (LOCK) {
            mutableUtilityTheme(module).customThemeEnabled = enabled;
            saveLocked();
            return enabled;
        }
    }

    public static HudTheme utilityTheme(UtilityModule module) {
        synchronized (LOCK) {
            RenreViaConfig.UtilityThemeSettings settings = config.utilityTheme(module);
            // Follows the same rule as moduleTheme, but both reads happen within one hold of the
            // lock.
            return settings.customThemeEnabled ? settings.selectedTheme() : config.selectedUiTheme();
        }
    }

    public static HudTheme setUtilityTheme(UtilityModule module, HudTheme theme) {
        if (module == null) {
            // A null module changes nothing and reports the client theme.
            return clientTheme();
        }

        synchronized (LOCK) {
            RenreViaConfig.UtilityThemeSettings settings = mutableUtilityTheme(module);
            settings.theme = (theme == null ? HudTheme.DEFAULT : theme).code();
            settings.repair();
            saveLocked();
            return settings.selectedTheme();
        }
    }

    public static HudTheme setModuleTheme(HudModule module, HudTheme theme) {
        if (module == null) {
            return clientTheme();
        }

        synchronized (LOCK) {
            RenreViaConfig.ModuleSettings settings = mutableModule(module);
            HudTheme repaired = theme == null ? HudTheme.DEFAULT : theme;
            settings.theme = repaired.code();
            settings.repair(module);
            saveLocked();
            return settings.selectedTheme();
        }
    }

    public static boolean toggleFullbright() {
        return toggleUtility(UtilityModule.FULLBRIGHT);
    }

    /**
     * The new state is the inverse of the current one. It is applied with the conflict rules,
     * repaired and saved. The renderer refresh runs after the lock is released, and it reads the
     * state again through isUtilityEnabled.
     */
    public static boolean toggleUtility(UtilityModule module) {
        if (module == null) {
            return false;
        }

        boolean enabled;
        synchronized (LOCK) {
            enabled = !config.utilityEnabled(module);
            applyUtilityEnabledWithConflicts(module, enabled);
            config.repair();
            saveLocked();
        }
        refreshRendererIfNeeded(module);
        return enabled;
    }

    public static void setUtilityEnabled(UtilityModule module, boolean enabled) {
        if (module == null) {
            return;
        }

        synchronized (LOCK) {
            applyUtilityEnabledWithConflicts(module, enabled);
            config.repair();
            saveLocked();
        }
        refreshRendererIfNeeded(module);
    }

    /**
     * FULLBRIGHT and DISABLE_LIGHTNING are linked, so setting either one sets both to the same
     * value. Enabling TINIER_ITEMS, TINY_ITEMS or LOW_SHIELD turns the other two off, while
     * disabling one leaves the others alone. Runs only with LOCK held.
     */
    private static void applyUtilityEnabledWithConflicts(UtilityModule module, boolean enabled) {
        if (module == UtilityModule.FULLBRIGHT || module == UtilityModule.DISABLE_LIGHTNING) {
            config.setUtilityEnabled(UtilityModule.FULLBRIGHT, enabled);
            config.setUtilityEnabled(UtilityModule.DISABLE_LIGHTNING, enabled);
            return;
        }

        boolean wasEnabled = config.utilityEnabled(module);
        // wasEnabled is read before the state changes, so offsets are regenerated only on an
        // off-to-on switch and repeated enables keep the same fake coordinates.
        if (module == UtilityModule.COORD_FAKER && enabled && !wasEnabled) {
            regenerateCoordFakerOffsetsLocked();
        }

        config.setUtilityEnabled(module, enabled);
        if (!enabled) {
            return;
        }

        if (module == UtilityModule.TINIER_ITEMS) {
            config.setUtilityEnabled(UtilityModule.TINY_ITEMS, false);
            config.setUtilityEnabled(UtilityModule.LOW_SHIELD, false);
        } else if (module == UtilityModule.TINY_ITEMS) {
            config.setUtilityEnabled(UtilityModule.TINIER_ITEMS, false);
            config.setUtilityEnabled(UtilityModule.LOW_SHIELD, false);
        } else if (module == UtilityModule.LOW_SHIELD) {
            config.setUtilityEnabled(UtilityModule.TINY_ITEMS, false);
            config.setUtilityEnabled(UtilityModule.TINIER_ITEMS, false);
        }
    }



    public record DisplayCoordinates(int x, int y, int z) {
    }

    /**
     * With COORD_FAKER off, the real coordinates pass through. With it on, each axis adds its
     * stored offset and saturates at the int bounds; for example, realX 100 with offsetX -9000
     * shows -8900.
     */
    public static DisplayCoordinates displayCoordinates(int realX, int realY, int realZ) {
        synchronized (LOCK) {
            if (!config.utilityEnabled(UtilityModule.COORD_FAKER)) {
                return new DisplayCoordinates(realX, realY, realZ);
            }

            return new DisplayCoordinates(
                    saturatingAdd(realX, config.coordFakerOffsetX),
                    saturatingAdd(realY, config.coordFakerOffsetY),
                    saturatingAdd(realZ, config.coordFakerOffsetZ)
            );
        }
    }

    /**
     * X and Z get a magnitude from 8000 to 32000 inclusive with a random sign. Y gets a value from
     * -12 to 12 inclusive, and 0 is replaced by 5 so that every axis is shifted.
     */
    private static void regenerateCoordFakerOffsetsLocked() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        config.coordFakerOffsetX = signedLargeOffset(random);
        config.coordFakerOffsetY = random.nextInt(-12, 13);
        if (config.coordFakerOffsetY == 0) {
            config.coordFakerOffsetY = 5;
        }
        config.coordFakerOffsetZ = signedLargeOffset(random);
    }

    private static int signedLargeOffset(ThreadLocalRandom random) {
        // The upper bound of nextInt is exclusive, so 32001 makes 32000 reachable.
        int magnitude = random.nextInt(8000, 32001);
        return random.nextBoolean() ? magnitude : -magnitude;
    }

    private static int saturatingAdd(int value, int offset) {
        // Widening to long keeps the sum exact. For example, Integer.MAX_VALUE + 10 returns
        // MAX_VALUE instead of wrapping to a negative number.
        long sum = (long) value + offset;
        if (sum > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (sum < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) sum;
    }

    /**
     * Only three utilities cause work here. The two resource-pack utilities are passed their
     * freshly read enabled state. CLEAR_GLASS schedules a full chunk refresh on the client thread
     * through execute.
     */
    private static void refreshRendererIfNeeded(UtilityModule module) {
        if (module == UtilityModule.BEDROCK_ORE_PATCH) {
            BedrockOrePatchResourcePack.requestSync(isUtilityEnabled(UtilityModule.BEDROCK_ORE_PATCH));
            return;
        }

        if (module == UtilityModule.CUSTOM_TOTEM) {
            CustomTotemResourcePack.requestSync(
                    isUtilityEnabled(UtilityModule.CUSTOM_TOTEM)
            );
            return;
        }

        if (module != UtilityModule.CLEAR_GLASS) {
            return;
        }

        try {
            Minecraft client = Minecraft.getInstance();
            // If the client or its level extractor is not available, the refresh is skipped; the
            // setting itself is already saved.
            if (client != null && client.levelExtractor != null) {
                client.execute(client.levelExtractor::allChanged);
            }
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not immediately refresh chunk rendering for {}.", module.displayName(), exception);
        }
    }

    public static void save() {
        synchronized (LOCK) {
            saveLocked();
        }
    }

    public static Path configPath() {
        return CONFIG_PATH;
    }

    /**
     * Repairs the whole config, looks up the entry by module id, inserts a default if none exists
     * and repairs that entry. Callers therefore always get a non-null live object that they change
     * in place. Must be called with LOCK held.
     */
    private static RenreViaConfig.ModuleSettings mutableModule(HudModule module) {
        if (module == null) {
            throw new IllegalArgumentException("module cannot be null");
        }

        config.repair();
        RenreViaConfig.ModuleSettings settings = config.modules.get(module.id());
        if (settings == null) {
            settings = RenreViaConfig.ModuleSettings.createDefault(module);
            config.modules.put(module.id(), settings);
        }
        settings.repair(module);
        return settings;
    }

    /**
     * Works the same way as mutableModule, but for the per-utility theme map, whose entries are
     * repaired without a module argument.
     */
    private static RenreViaConfig.UtilityThemeSettings mutableUtilityTheme(UtilityModule module) {
        if (module == null) {
            throw new IllegalArgumentException("module cannot be null");
        }

        config.repair();
        RenreViaConfig.UtilityThemeSettings settings = config.utilityThemes.get(module.id());
        if (settings == null) {
            settings = RenreViaConfig.UtilityThemeSettings.createDefault();
            config.utilityThemes.put(module.id(), settings);
        }
        settings.repair();
        return settings;
    }

    /**
     * Writes a copy to a ".tmp" sibling and then moves it over the real file. With ATOMIC_MOVE,
     * the real file holds either the old content or the new content, never part of a write. When
     * the filesystem cannot move atomically, a plain replacing move is used. Failures are logged,
     * the in-memory settings stay as they are, and nothing is thrown to the caller.
     */
    private static void saveLocked() {
        config.repair();
        Path temporaryPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");

        try {
            Path parent = CONFIG_PATH.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            try (Writer writer = Files.newBufferedWriter(temporaryPath, StandardCharsets.UTF_8)) {
                GSON.toJson(config.copy(), writer);
            }

            try {
                Files.move(
                        temporaryPath,
                        CONFIG_PATH,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporaryPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | SecurityException exception) {
            LOGGER.error("Could not save {}. Current in-memory settings remain active.", CONFIG_PATH, exception);
            tryDeleteTemporary(temporaryPath);
        } catch (RuntimeException exception) {
            LOGGER.error("Unexpected config serialization failure for {}.", CONFIG_PATH, exception);
            tryDeleteTemporary(temporaryPath);
        }
    }

    /**
     * Order matters here: the bad file is moved aside before defaults are saved to the same path,
     * so its content is not overwritten.
     */
    private static void recoverFromBrokenConfig(Exception exception) {
        LOGGER.error("Could not read {}. Safe defaults will be used.", CONFIG_PATH, exception);
        backupBrokenConfig();
        config = RenreViaConfig.createDefault();
        saveLocked();
    }

    private static void backupBrokenConfig() {
        if (!Files.exists(CONFIG_PATH)) {
            return;
        }

        String stamp = LocalDateTime.now().format(BACKUP_TIME);
        Path backupPath = uniqueBrokenBackupPath(stamp);

        try {
            // Without REPLACE_EXISTING this never overwrites an existing backup. If the move
            // fails, the bad file stays in place and the saveLocked that follows replaces it.
            Files.move(CONFIG_PATH, backupPath);
            LOGGER.warn("Malformed config backed up to {}.", backupPath);
        } catch (IOException | SecurityException exception) {
            LOGGER.warn("Could not back up malformed RenreVia Client config.", exception);
        }
    }

    /**
     * Tries broken-<stamp>.json first, then broken-<stamp>-1.json, then -2 and so on, until it
     * finds a name that does not exist.
     */
    private static Path uniqueBrokenBackupPath(String stamp) {
        Path candidate = CONFIG_PATH.resolveSibling("ybthebrosclient.broken-" + stamp + ".json");
        int suffix = 1;

        while (Files.exists(candidate)) {
            candidate = CONFIG_PATH.resolveSibling("ybthebrosclient.broken-" + stamp + "-" + suffix + ".json");
            suffix++;
        }

        return candidate;
    }

    private static void tryDeleteTemporary(Path temporaryPath) {
        try {
            Files.deleteIfExists(temporaryPath);
        } catch (IOException | SecurityException ignored) {
            // Best effort only. The original config file was not replaced if the temporary move failed.
        }
    }
}
