/*
 * Drives the client settings screen, reached from the client menu with Right Shift, through
 * scripted clicks, key presses and scrolls. It then checks ConfigManager, the FPS key mapping and
 * the drawn frame. openSettings reaches the screen, and search focuses the search field and types
 * a query. openThemeList opens the theme dropdown, and settle draws frames until eased scrolling
 * arrives. Each test restores keybinds, screens and, where needed, the whole config in finally,
 * because all tests share one game and its global config.
 */
package com.renrevia.ybthebrosclient.screen;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.textAt;
import static com.renrevia.ybthebrosclient.lang.ModTranslations.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.config.ConfigManagerTest;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.LocalizedKeyNames;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.io.IOException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SettingsScreenTest {
    private final Minecraft game = StandInGame.game();
    /**
     * The FPS module's key mapping; after a reset the tests expect it to be unbound.
     */
    private final KeyMapping fps = RenreViaClient.keybindFor(HudModule.FPS);

    @Test
    void scaleThemeColourEditorAndKeybindsWorkAsAPlayerUsesThem() throws IOException {
        // Snapshot of the whole config, put back in finally because this test changes the GUI
        // scale and the theme.
        String kept = ConfigManagerTest.keptConfig();
        openSettings();
        try {
            // Choosing 6x stores scale 6, and the frame must then contain a "scale 1.20" line.
            clickText("6x");
            assertEquals(6, ConfigManager.clientGuiScale());
            assertTrue(StandInGame.shows(StandInGame.frame(), "scale 1.20"));
            clickText("1x");
            assertEquals(1, ConfigManager.clientGuiScale());

            int[] firstTheme = openThemeList();
            // Scrolls ten notches over the first row so CUSTOM comes into view; settle waits for
            // the eased scroll to arrive.
            run("scroll " + firstTheme[0] + " " + firstTheme[1] + " -10");
            settle();
            clickText(HudTheme.CUSTOM.displayName());
            assertEquals(HudTheme.CUSTOM, ConfigManager.clientTheme());
            clickText(tr("screen.custom_theme.edit_color"));
            assertInstanceOf(CustomThemeScreen.class, game.gui.screen());
            // Escape on the colour editor returns to the settings screen instead of closing
            // everything.
            run("press ESCAPE");
            assertInstanceOf(SettingsScreen.class, game.gui.screen());

            // Searching for FPS filters the keybind list: HEALTH is no longer drawn, which leaves
            // FPS's Unbound box to click.
            search(HudModule.FPS.displayName());
            assertFalse(StandInGame.showsText(StandInGame.frame(), HudModule.HEALTH.displayName()));
            clickText(tr("screen.settings.unbound"));
            run("press K");
            // getValue of a keysym key is its GLFW key code.
            assertEquals(GLFW.GLFW_KEY_K, fps.getKey().getValue());
            assertTrue(StandInGame.showsText(StandInGame.frame(), "K"));
            clickText(tr("screen.settings.reset"));
            assertTrue(fps.isUnbound());
            clickText(tr("screen.settings.unbound"));
            run("press J");
            // Reset all clears the J just bound, like any other binding, and shows the keys-reset
            // message.
            clickText(tr("screen.settings.reset_all"));
            assertTrue(fps.isUnbound());
            assertTrue(StandInGame.showsText(StandInGame.frame(), tr("screen.settings.keys_reset")));

            // This Escape closes the search first, which brings back the whole keybind list.
            run("press ESCAPE");
            int[] heading = textAt(tr("screen.settings.keybinds"));
            // Scrolls 60 notches at a point 20 right of and 60 below the heading, inside the list.
            // This reaches the end, where MENU_BLUR is drawn and HEALTH has scrolled out.
            run("scroll " + (heading[0] + 20) + " " + (heading[1] + 60) + " -60");
            settle();
            assertTrue(StandInGame.showsText(StandInGame.frame(), UtilityModule.MENU_BLUR.displayName()));
            assertFalse(StandInGame.showsText(StandInGame.frame(), HudModule.HEALTH.displayName()));
            // Done returns to the client menu instead of closing all screens.
            clickText(tr("screen.settings.done"));
            assertInstanceOf(ClientMenuScreen.class, game.gui.screen());
        } finally {
            RenreViaClient.resetAllKeybindsToDefaults(game);
            StandInGame.closeScreens();
            ConfigManagerTest.restoreConfig(kept);
        }
    }

    @Test
    void aWaitingKeyBoxCancelsOnEscapeTakesAMouseButtonAndUnbindsOnBackspace() {
        openSettings();
        try {
            search(HudModule.FPS.displayName());
            clickText(tr("screen.settings.unbound"));
            // Escape cancels a waiting box without closing the screen or changing the binding.
            run("press ESCAPE");
            assertInstanceOf(SettingsScreen.class, game.gui.screen());
            assertTrue(fps.isUnbound());
            clickText(tr("screen.settings.unbound"));
            // While the box waits, a right click binds the right mouse button wherever it lands.
            run("click 5 5 right");
            assertEquals(InputConstants.Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_RIGHT), fps.getKey());
            // The box now shows the mouse button's name, so it is found by that text.
            clickText(LocalizedKeyNames.displayName(fps));
            run("press BACKSPACE");
            assertTrue(fps.isUnbound());
        } finally {
            RenreViaClient.resetKeybindToDefault(fps, game);
            StandInGame.closeScreens();
        }
    }

    @Test
    void searchMatchesKeyNamesSaysWhenNothingMatchesAndEscapeClosesItBeforeTheScreen() {
        // The first editable keybind's key is searched by its lowercased name, and the hud_editor
        // entry must be listed. Search therefore matches key names and ignores case.
        KeyMapping menuKey = RenreViaClient.editableKeybinds().get(0).mapping();
        String menu = tr("key.ybthebrosclient.hud_editor");
        openSettings();
        try {
            search(LocalizedKeyNames.displayName(menuKey).toLowerCase());
            assertTrue(StandInGame.showsText(StandInGame.frame(), menu));
            assertFalse(StandInGame.showsText(StandInGame.frame(), HudModule.HEALTH.displayName()));
            // Appending zz leaves a query that matches nothing.
            run("type zz", "wait 50");
            assertTrue(StandInGame.showsText(StandInGame.frame(), tr("screen.settings.no_keybind_results")));
            // The × button clears the query and brings the full list back.
            clickText("×");
            assertTrue(StandInGame.showsText(StandInGame.frame(), HudModule.HEALTH.displayName()));
            // The first Escape only closes the search: the screen stays and the search placeholder
            // is drawn again. The second Escape then leaves for the client menu.
            run("press ESCAPE", "wait 250");
            assertInstanceOf(SettingsScreen.class, game.gui.screen());
            assertTrue(StandInGame.showsText(StandInGame.frame(), tr("screen.modules.search")));
            run("press ESCAPE");
            assertInstanceOf(ClientMenuScreen.class, game.gui.screen());
        } finally {
            StandInGame.closeScreens();
        }
    }

    private static void openSettings() {
        // Right Shift opens the client menu. The tick and waits let it, and then the settings
        // screen, finish opening.
        run("press RIGHT_SHIFT", "tick", "wait 250");
        clickText(tr("screen.client_menu.settings"));
        run("wait 250");
    }

    /** Opens the theme list and returns where its first row is drawn. */
    private static int[] openThemeList() {
        // The dropdown's label names the current client theme and ends with ▼, so it is built from
        // ConfigManager at call time.
        clickText(tr("screen.theme") + ": " + ConfigManager.clientTheme().displayName() + " ▼");
        return textAt(HudTheme.values()[0].displayName());
    }

    private static void search(String query) {
        clickText(tr("screen.modules.search"));
        // The first wait lets the field take focus before the query is typed; the second lets the
        // list filter.
        run("wait 200", "type " + query, "wait 50");
    }

    /** Draws frames while the smooth scrolling eases to its target. */
    private static void settle() {
        for (int frame = 0; frame < 20; frame++) run("frame", "wait 20");
    }
}
