/*
 * Checks where and how HUD modules are drawn: which theme sets the background, how a position past
 * the screen edge and a scale end up on screen, and how the scoreboard customizer moves, scales
 * and fits the sidebar. Positions and scales are changed through ConfigManager.setModuleTransform
 * and put back from a ModuleSettings snapshot taken before the test. The sidebar is found in a
 * frame by the first fill line in its title band colour, through titleBand().
 */
package com.renrevia.ybthebrosclient.hud;

import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.hud.HudFrames.fill;
import static com.renrevia.ybthebrosclient.hud.HudFrames.text;
import static com.renrevia.ybthebrosclient.hud.HudFrames.with;
import static com.renrevia.ybthebrosclient.lang.ModTranslations.tr;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.config.RenreViaConfig;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.scores.DisplaySlot;

import org.junit.jupiter.api.Test;

/** Where and how a module is drawn: its theme, its place and scale from the config, and the scoreboard customizer. */
class HudLayoutTest {
    private final Minecraft game = StandInGame.game();

    /**
     * Captures the four corners of a fill line with that exact colour; the coordinates may be
     * negative.
     */
    private static final Pattern TITLE_BAND = Pattern.compile("^fill (-?\\d+),(-?\\d+)\\.\\.(-?\\d+),(-?\\d+) #66000000");

    @Test
    void aModuleFollowsTheClientThemeUnlessItsOwnThemeIsOn() throws Exception {
        HudTheme clientTheme = ConfigManager.clientTheme();
        HudTheme ownTheme = ConfigManager.moduleSnapshot(HudModule.PING).selectedTheme();
        try {
            with(HudModule.PING, () -> {
                ConfigManager.setClientTheme(HudTheme.NEON, false);
                ConfigManager.setModuleTheme(HudModule.PING, HudTheme.RED);
                HudBounds box = HudRenderer.getBounds(HudModule.PING);
                // While the module's own theme is off, the background fill (the box inset by 1 px
                // on each side) uses the client theme's colour even though RED is set for PING.
                assertTrue(frame().contains(fill(box.x() + 1, box.y() + 1, box.x() + box.width() - 1, box.y() + box.height() - 1, HudTheme.NEON.background())));
                ConfigManager.setModuleCustomThemeEnabled(HudModule.PING, true);
                // Turning the custom theme on switches the same fill to RED's background without
                // any other change.
                assertTrue(frame().contains(fill(box.x() + 1, box.y() + 1, box.x() + box.width() - 1, box.y() + box.height() - 1, HudTheme.RED.background())));
            });
        } finally {
            // The theme settings are reset in reverse order of how they were changed, ending with
            // the client theme read at the start.
            ConfigManager.setModuleCustomThemeEnabled(HudModule.PING, false);
            ConfigManager.setModuleTheme(HudModule.PING, ownTheme);
            ConfigManager.setClientTheme(clientTheme, false);
        }
    }

    @Test
    void aModulePlacedPastTheScreenEdgeIsDrawnAtItsScaleAgainstTheEdge() throws Exception {
        RenreViaConfig.ModuleSettings saved = ConfigManager.moduleSnapshot(HudModule.PING);
        try {
            with(HudModule.PING, () -> {
                // 5000,5000 lies far past the screen, so the box must be drawn against the bottom
                // right corner.
                ConfigManager.setModuleTransform(HudModule.PING, 5000, 5000, 2.0F, false);
                // The drawn width is the base width times the 2.0 scale.
                int width = HudRenderer.getBaseBounds(HudModule.PING).width() * 2;
                List<String> frame = frame();
                // The outline ends at 960,540, the bottom right corner the test expects, and
                // starts one scaled box width and 36 px back from it.
                assertTrue(shows(frame, "outline " + (960 - width) + ",504..960,540 "));
                // The text is drawn 12 px right of and 10 px below the box corner, in the theme's
                // primary text colour, at scale 2.00.
                assertTrue(frame.contains(text(tr("hud.ping", 0)) + " at " + (960 - width + 12) + ",514 #" + String.format("%08X", ConfigManager.moduleTheme(HudModule.PING).textPrimary()) + " scale 2.00"));
            });
        } finally {
            ConfigManager.setModuleTransform(HudModule.PING, saved.x, saved.y, saved.scale, true);
        }
    }

    @Test
    void scoreboardCustomizerMovesAndScalesTheSidebar() throws Exception {
        RenreViaConfig.ModuleSettings saved = ConfigManager.moduleSnapshot(HudModule.SCOREBOARD_CUSTOMIZER);
        // A sidebar titled Kills with one score line, so there is a title band to find.
        run("sidebar Kills", "score Mara 7");
        try {
            // The band's place with the customizer off is the baseline; its width is reused for
            // the scaled checks.
            int[] original = titleBand();
            int width = original[2] - original[0];
            with(HudModule.SCOREBOARD_CUSTOMIZER, () -> {
                ConfigManager.setModuleTransform(HudModule.SCOREBOARD_CUSTOMIZER, 300, 200, 1.0F, false);
                // At scale 1 the band keeps its width, starts at 300,200 and is 9 px tall.
                assertArrayEquals(new int[] {300, 200, 300 + width, 209}, titleBand());
                ConfigManager.setModuleTransform(HudModule.SCOREBOARD_CUSTOMIZER, 300, 200, 0.5F, false);
                // At 0.5 both width and height shrink: the width halves and the band ends at y
                // 205.
                assertArrayEquals(new int[] {300, 200, 300 + width / 2, 205}, titleBand());
                // The score line starts 1 px in and just below the band, drawn at scale 0.50.
                assertTrue(shows(frame(), text("Mara") + " at 301,205 #FFFFFFFF scale 0.50"));
            });
            // With the module off again, the sidebar goes back to its original place.
            assertArrayEquals(original, titleBand());
        } finally {
            ConfigManager.setModuleTransform(HudModule.SCOREBOARD_CUSTOMIZER, saved.x, saved.y, saved.scale, true);
            // Clearing the sidebar slot keeps later frames from drawing it.
            game.level.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, null);
        }
    }

    @Test
    void aSidebarTooWideForTheScreenAtItsScaleIsShrunkToFit() throws Exception {
        RenreViaConfig.ModuleSettings saved = ConfigManager.moduleSnapshot(HudModule.SCOREBOARD_CUSTOMIZER);
        // An 80 letter title makes the sidebar far wider than usual.
        run("sidebar " + "W".repeat(80));
        try {
            with(HudModule.SCOREBOARD_CUSTOMIZER, () -> {
                ConfigManager.setModuleTransform(HudModule.SCOREBOARD_CUSTOMIZER, 0, 0, 2.5F, false);
                int[] band = titleBand();
                assertEquals(0, band[0]);
                // The scale is reduced so the band keeps its left edge at 0 and its right edge
                // lands at 956, give or take 1 px.
                assertEquals(956, band[2], 1, "at 2.5 the 482 px wide sidebar would run past the screen; it is fitted inside a 2 px margin");
            });
        } finally {
            ConfigManager.setModuleTransform(HudModule.SCOREBOARD_CUSTOMIZER, saved.x, saved.y, saved.scale, true);
            game.level.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, null);
        }
    }

    /** Where the sidebar's title band is drawn: left, top, right, bottom. */
    private static int[] titleBand() {
        for (String line : frame()) {
            Matcher matcher = TITLE_BAND.matcher(line);
            if (matcher.find()) {
                return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))};
            }
        }
        // Failing with an AssertionError keeps the test's report clear when the sidebar is
        // missing.
        throw new AssertionError("no sidebar drawn");
    }
}
