/*
 * Exercises ConfigManager.load() against config files written by hand: broken ones, repairable
 * ones, valid ones and ones from older config versions. Each test first takes the saved config
 * text with keptConfig() and writes it back with restoreConfig() in a finally block, so the live
 * config ends as it started. After each load the tests check both the in-memory values and the
 * file re-read with Gson through stored(), which shows what load() saved.
 */
package com.renrevia.ybthebrosclient.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudTheme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The config file rules of the mod's start: ConfigManager.load() on files written here, the config restored after. */
public class ConfigManagerTest {
    /**
     * Read once when the class loads, through file(), which sets up the game before asking for the
     * path.
     */
    private static final Path FILE = file();

    @Test
    void brokenFilesAreBackedUpUntouchedAndReplacedByDefaults() throws IOException {
        // Four ways a file can fail: truncated JSON, an empty file, a string where a number
        // belongs, and an array instead of an object.
        List<String> broken = List.of("{\"clientGuiScale\": ", "", "{\"clientGuiScale\": \"big\"}", "[]");
        String kept = keptConfig();
        List<Path> before = backups();
        try {
            for (String text : broken) {
                // Setting a non-default scale before every load makes the default afterwards a
                // result of that load, not a leftover from the previous round.
                ConfigManager.setClientGuiScale(2);
                Files.writeString(FILE, text);
                ConfigManager.load();
                assertEquals(RenreViaConfig.DEFAULT_CLIENT_GUI_SCALE, ConfigManager.clientGuiScale(), text);
                assertEquals(RenreViaConfig.DEFAULT_CLIENT_GUI_SCALE, stored().clientGuiScale, text);
            }
            List<String> backedUp = new ArrayList<>();
            // Only backups made during this test count. Each one should hold the broken text
            // exactly as it was written.
            for (Path backup : backups()) if (!before.contains(backup)) backedUp.add(Files.readString(backup));
            // Sorting both sides matches the backups to the inputs without depending on their
            // creation order, while still needing one backup per broken text.
            assertEquals(broken.stream().sorted().toList(), backedUp.stream().sorted().toList());
        } finally {
            // The new backups are deleted even when an assertion fails, so repeated runs do not
            // pile them up.
            for (Path backup : backups()) if (!before.contains(backup)) Files.delete(backup);
            restoreConfig(kept);
        }
    }

    @Test
    void aRepairableFileIsRepairedAndSavedAndAValidOneIsNotRewritten() throws IOException {
        String kept = keptConfig();
        try {
            // Each field is out of range or malformed: scale 9, a theme with a space and upper
            // case, an unknown spin direction, an fps x of -5, an fps scale of 9.0, and a module
            // name the mod does not have.
            Files.writeString(FILE, "{\"configVersion\": 48, \"clientGuiScale\": 9, \"uiTheme\": \" NEON\", \"themeSpinDirection\": \"up\","
                    + " \"modules\": {\"fps\": {\"x\": -5, \"y\": 7, \"enabled\": true, \"scale\": 9.0}, \"gone\": {}}}");
            ConfigManager.load();
            // Scale 9 is held down to 6 and the theme " NEON" is read as NEON.
            assertEquals(6, ConfigManager.clientGuiScale());
            assertEquals(HudTheme.NEON, ConfigManager.clientTheme());
            RenreViaConfig.ModuleSettings fps = ConfigManager.moduleSnapshot(HudModule.FPS);
            // The negative x goes back to the FPS module's default, while the valid y of 7 and the
            // enabled flag are kept.
            assertEquals(List.of(HudModule.FPS.defaultX(), 7, 1), List.of(fps.x, fps.y, fps.enabled ? 1 : 0));
            assertEquals(RenreViaConfig.MAX_SCALE, fps.scale);
            RenreViaConfig saved = stored();
            // The repaired values are saved too: 6, "neon", and "right" in place of "up".
            assertEquals(List.of(6, "neon", "right"), List.of(saved.clientGuiScale, saved.uiTheme, saved.themeSpinDirection));
            assertFalse(saved.modules.containsKey("gone"));
            // repair() on the saved copy returning false shows that a second load would change
            // nothing.
            assertFalse(saved.repair(), "the saved file needs no further repair");

            String valid = new Gson().toJson(ConfigManager.snapshot());
            Files.writeString(FILE, valid);
            ConfigManager.load();
            // A file that needs no repair is left byte for byte as written.
            assertEquals(valid, Files.readString(FILE));
        } finally {
            restoreConfig(kept);
        }
    }

    @Test
    void oldFilesAreMigratedOnce() throws IOException {
        String kept = keptConfig();
        try {
            // A version 2 file with the old combined fps_cps module, an armor module, a playtime
            // module and a fullbright flag.
            Files.writeString(FILE, "{\"configVersion\": 2, \"clientGuiScale\": 2, \"fullbrightEnabled\": true, \"modules\": {"
                    + "\"fps_cps\": {\"x\": 10, \"y\": 20, \"enabled\": true, \"scale\": 1.5, \"theme\": \"red\"},"
                    + " \"armor\": {\"x\": 5, \"y\": 30, \"enabled\": true}, \"playtime\": {\"x\": 12, \"y\": 420}}}");
            ConfigManager.load();
            RenreViaConfig.ModuleSettings fps = ConfigManager.moduleSnapshot(HudModule.FPS);
            RenreViaConfig.ModuleSettings cps = ConfigManager.moduleSnapshot(HudModule.CPS);
            RenreViaConfig.ModuleSettings held = ConfigManager.moduleSnapshot(HudModule.HELD_ITEM);
            RenreViaConfig.ModuleSettings playtime = ConfigManager.moduleSnapshot(HudModule.PLAYTIME);
            // fps_cps at 10,20 gives FPS at 10,20 and CPS at 110,20; armor at 5,30 gives the held
            // item module at 5,114.
            assertEquals(List.of(10, 20, 110, 20, 5, 114), List.of(fps.x, fps.y, cps.x, cps.y, held.x, held.y));
            // Playtime's old position of 12,420 is dropped for its defaults.
            assertEquals(List.of(HudModule.PLAYTIME.defaultX(), HudModule.PLAYTIME.defaultY()), List.of(playtime.x, playtime.y));
            assertEquals(HudTheme.RED, cps.selectedTheme());
            // Every migrated module and fullbright come out disabled, though the old file had them
            // on.
            assertFalse(fps.enabled || cps.enabled || ConfigManager.isModuleEnabled(HudModule.ARMOR) || ConfigManager.isFullbrightEnabled());
            // CPS keeps the old red theme but not the old 1.5 scale.
            assertEquals(1.0F, cps.scale);
            assertEquals(RenreViaConfig.DEFAULT_CLIENT_GUI_SCALE, ConfigManager.clientGuiScale());
            // Saving the new version number is what makes the migration run only once.
            assertEquals(RenreViaConfig.CURRENT_VERSION, stored().configVersion);

            // A version 20 file with the old scoreboard flag: the flag becomes an enabled module
            // at scale 0.88, and the flag is saved as false.
            Files.writeString(FILE, "{\"configVersion\": 20, \"scoreboardCustomizerEnabled\": true}");
            ConfigManager.load();
            RenreViaConfig.ModuleSettings scoreboard = ConfigManager.moduleSnapshot(HudModule.SCOREBOARD_CUSTOMIZER);
            assertTrue(scoreboard.enabled);
            assertEquals(0.88F, scoreboard.scale);
            assertFalse(stored().scoreboardCustomizerEnabled);
        } finally {
            restoreConfig(kept);
        }
    }

    private static Path file() {
        StandInGame.game();
        return ConfigManager.configPath();
    }

    /** The config as saved in its file. */
    public static RenreViaConfig stored() throws IOException {
        // A fresh Gson instance is enough, since RenreViaConfig is read field by field from the
        // file's JSON.
        return new Gson().fromJson(Files.readString(FILE), RenreViaConfig.class);
    }

    private static List<Path> backups() throws IOException {
        // The listing stream is closed by try-with-resources; the filter keeps only files named
        // with the backup prefix in the config folder.
        try (Stream<Path> files = Files.list(FILE.getParent())) {
            return files.filter(path -> path.getFileName().toString().startsWith("ybthebrosclient.broken-")).toList();
        }
    }

    /** Saves the live config and returns the file's text, for {@link #restoreConfig}. */
    public static String keptConfig() throws IOException {
        // Saving first makes the file match the live config, so restoring it later brings back the
        // state the test started with.
        ConfigManager.save();
        return Files.readString(FILE);
    }

    public static void restoreConfig(String kept) throws IOException {
        Files.writeString(FILE, kept);
        // Loading after writing puts the kept values back into ConfigManager as well as on disk.
        ConfigManager.load();
    }
}
