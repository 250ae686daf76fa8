/*
 * Drives the custom theme colour picker as a player would and checks both the hex value it draws
 * and the colour stored in the config. The hex field's text is read by shownHex, replaced by
 * typeHex and converted to the stored ARGB form by argb. Each test keeps the config first and
 * restores it in finally, because the picker writes to the config while it is still open.
 */
package com.renrevia.ybthebrosclient.screen;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.lang.ModTranslations.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.config.ConfigManagerTest;
import com.renrevia.ybthebrosclient.hud.HudTheme;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class CustomThemeScreenTest {
    private static final Pattern HEX = Pattern.compile("^text \"(#[0-9a-f]{8})\" at ");
    /**
     * Captures outline corners x0,y0..x1,y1 drawn in this one colour; in draw order the first
     * three are the colour square, the hue bar and the alpha bar.
     */
    private static final Pattern BOX = Pattern.compile("^outline (\\d+),(\\d+)\\.\\.(\\d+),(\\d+) #FF384252");
    private final Minecraft game = StandInGame.game();

    @Test
    void squareHueAlphaHexAndResetSetTheColourAndDoneSavesIt() throws IOException {
        String kept = ConfigManagerTest.keptConfig();
        game.gui.setScreen(new CustomThemeScreen(null, null));
        try {
            // Opening the picker is enough to switch the client theme to the custom one.
            assertEquals(HudTheme.CUSTOM, ConfigManager.clientTheme());
            List<int[]> boxes = StandInGame.frame().stream().map(BOX::matcher).filter(Matcher::find)
                    .map(box -> new int[] {Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2)), Integer.parseInt(box.group(3)), Integer.parseInt(box.group(4))})
                    .toList();
            int[] square = boxes.get(0);
            int[] hue = boxes.get(1);
            int[] alpha = boxes.get(2);
            typeHex("#11223380");
            assertEquals("#11223380", shownHex());
            // Reset shows its colour and stores it at once, before Done is pressed.
            clickText(tr("screen.custom_theme.reset"));
            assertEquals("#d42f2fff", shownHex());
            assertEquals(0xFFD42F2F, ConfigManagerTest.stored().customThemeArgb);

            // Only the release point decides the colour: the square's top right corner gives the
            // current hue at full saturation and brightness, which is pure red for the reset
            // colour's hue.
            run("down " + (square[0] + 40) + " " + (square[3] - 2), "drag " + (square[2] - 1) + " " + (square[1] + 20),
                    "drag " + (square[2] - 1) + " " + square[1], "up " + (square[2] - 1) + " " + square[1]);
            assertEquals("#ff0000ff", shownHex());
            assertEquals(0xFFFF0000, ConfigManagerTest.stored().customThemeArgb);
            // The dots leave the low digit of green and blue free, so rounding at the hue bar's
            // midpoint cannot fail the check.
            run("click " + (hue[0] + hue[2]) / 2 + " " + (hue[1] + hue[3]) / 2);
            assertTrue(shownHex().matches("#00f.f.ff"), shownHex());
            // The left edge of the alpha bar at mid height gives alpha 00.
            run("click " + alpha[0] + " " + (alpha[1] + alpha[3]) / 2);
            assertTrue(shownHex().endsWith("00"), shownHex());
            String chosen = shownHex();

            clickText(tr("screen.custom_theme.done"));
            assertNull(game.gui.screen());
            assertEquals(argb(chosen), ConfigManagerTest.stored().customThemeArgb);
            assertEquals(HudTheme.CUSTOM.code(), ConfigManagerTest.stored().uiTheme);
        } finally {
            StandInGame.closeScreens();
            ConfigManagerTest.restoreConfig(kept);
        }
    }

    @Test
    void aPartialHexGoesBackOnBlurAndSixDigitsTypedBeforeEscapeAreSavedOpaque() throws IOException {
        String kept = ConfigManagerTest.keptConfig();
        game.gui.setScreen(new CustomThemeScreen(null, null));
        try {
            String before = shownHex();
            // Clicking the title takes focus from the field; the partial value is dropped, the
            // last valid colour comes back, and the config keeps that colour too.
            typeHex("#12");
            clickText(tr("screen.custom_theme.title"));
            assertEquals(before, shownHex());
            assertEquals(argb(before), ConfigManager.customThemeArgb());
            // Six digits with no # and no alpha are taken as opaque, and Escape saves them the
            // same way Done does.
            typeHex("123456");
            run("press ESCAPE");
            assertNull(game.gui.screen());
            assertEquals(0xFF123456, ConfigManagerTest.stored().customThemeArgb);
        } finally {
            StandInGame.closeScreens();
            ConfigManagerTest.restoreConfig(kept);
        }
    }

    /** Clicks the hex field by its text, selects all of it and types over it. */
    private static void typeHex(String text) {
        clickText(shownHex());
        run("press ctrl+A", "type " + text);
    }

    private static String shownHex() {
        // orElseThrow fails the test when no hex field is drawn.
        return StandInGame.frame().stream().map(HEX::matcher).filter(Matcher::find).map(hex -> hex.group(1)).findFirst().orElseThrow();
    }

    /** "#rrggbbaa" as ARGB. */
    private static int argb(String hex) {
        int rgba = Integer.parseUnsignedInt(hex.substring(1), 16);
        // Rotates right by 8 bits so that alpha moves to the top, e.g. 0xd42f2fff gives 0x00d42f2f
        // | 0xff000000 = 0xffd42f2f; parseUnsignedInt is used because such values lie above int
        // range.
        return rgba >>> 8 | rgba << 24;
    }
}
