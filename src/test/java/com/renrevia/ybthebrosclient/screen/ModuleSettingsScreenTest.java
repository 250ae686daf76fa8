/*
 * Drives the module settings screen with StandInGame's scripted input and checks the result in
 * ConfigManager, the key mapping and the drawn frame. Each test opens a module's settings with
 * openSettings. That helper searches the module manager for the module, hovers its card and clicks
 * the gear icon the hover reveals. The test then clicks and presses through the screen. Every test
 * runs closeAll and restores the settings it touched in a finally block. All tests share one game
 * instance and one global config, so a skipped restore would leak into later tests.
 */
package com.renrevia.ybthebrosclient.screen;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.StandInGame.textAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.LocalizedKeyNames;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ModuleSettingsScreenTest {
    /**
     * Captures the top-left x and y of the gear icon's blit line in a frame; openSettings clicks 6
     * pixels inside that corner.
     */
    private static final Pattern GEAR = Pattern.compile("^blit ybthebrosclient:textures/gui/settings_gear\\.png at (\\d+),(\\d+)");
    private final Minecraft game = StandInGame.game();

    @Test
    void rebindingTakesAKeyOrAMouseButtonEscapeCancelsBackspaceOrDeleteUnbindsResetRestores() {
        KeyMapping key = RenreViaClient.keybindFor(UtilityModule.DISABLE_LIGHTNING);
        openSettings(UtilityModule.DISABLE_LIGHTNING.displayName());
        try {
            // The key box is found by the text it shows, which is the localized name of the
            // current key. The click lands 2 right and 3 down of that text, so it falls inside the
            // box.
            int[] box = textAt(LocalizedKeyNames.displayName(key));
            String boxClick = "click " + (box[0] + 2) + " " + (box[1] + 3);
            run(boxClick);
            // textAt fails if the prompt is not drawn, so this checks that the click put the box
            // into its waiting state.
            textAt(ModTranslations.tr("screen.settings.press_key"));
            run("press K");
            assertEquals(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K), key.getKey());
            // The tick lets any pending close run. The screen must still be open afterwards
            // because Escape in a waiting box only cancels it, and the binding stays K.
            run(boxClick, "press ESCAPE", "tick");
            assertEquals(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K), key.getKey());
            assertInstanceOf(ModuleSettingsScreen.class, game.gui.screen(), "Escape only cancelled the rebind");
            // Reset puts back this module's default, which the next assertion shows is unbound.
            clickText(ModTranslations.tr("screen.settings.reset"));
            assertTrue(key.isUnbound());
            // K is bound first each time so that Backspace and Delete each have a binding to
            // clear.
            for (String unbind : new String[] {"BACKSPACE", "DELETE"}) {
                run(boxClick, "press K", boxClick, "press " + unbind);
                assertTrue(key.isUnbound(), unbind);
            }
            // A mouse click while the box waits binds that button instead of clicking at the spot,
            // so the coordinates do not matter.
            run(boxClick, "click 100 100 middle");
            assertEquals(InputConstants.Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_MIDDLE), key.getKey());
            closeAll();
            // With every screen closed, the middle click reaches the keybind and toggles the
            // utility on, which shows the mouse binding works in play.
            run("click 480 270 middle", "tick");
            assertTrue(ConfigManager.isUtilityEnabled(UtilityModule.DISABLE_LIGHTNING));
        } finally {
            closeAll();
            RenreViaClient.resetKeybindToDefault(key, game);
            ConfigManager.setUtilityEnabled(UtilityModule.DISABLE_LIGHTNING, false);
        }
    }

    @Test
    void ownThemePicksFromTheListAndSpinsAroundEitherWay() {
        HudModule module = HudModule.ARROW_COUNTER;
        openSettings(module.displayName());
        try {
            // Clicking the Disabled button of the own-theme option turns the module's own theme
            // on.
            clickText(ModTranslations.tr("common.disabled"));
            assertTrue(ConfigManager.moduleCustomThemeEnabled(module));
            // The theme button's label is the theme name after a colon. Clicking it opens the
            // list, and textAt records where the DEFAULT row is drawn.
            clickText(ModTranslations.tr("screen.theme") + ": " + HudTheme.DEFAULT.displayName());
            int[] list = textAt(HudTheme.DEFAULT.displayName());
            // Escape closes only the list: the quoted DEFAULT name is no longer drawn, yet the
            // settings screen stays open.
            run("press ESCAPE");
            assertFalse(shows(StandInGame.frame(), "\"" + HudTheme.DEFAULT.displayName() + "\""));
            assertInstanceOf(ModuleSettingsScreen.class, game.gui.screen(), "Escape closed only the theme list");
            clickText(ModTranslations.tr("screen.theme") + ": " + HudTheme.DEFAULT.displayName());
            // Scrolls three notches down over the list's first row. It then draws 15 frames 40 ms
            // apart so the eased scroll brings RAINBOW into view before it is clicked.
            run("scroll " + list[0] + " " + list[1] + " -3");
            for (int frame = 0; frame < 15; frame++) run("frame", "wait 40");
            clickText(HudTheme.RAINBOW.displayName());
            assertEquals(HudTheme.RAINBOW, ConfigManager.moduleTheme(module));

            // The spin-around toggle and its two arrow buttons write the flag and the direction
            // straight to ConfigManager.
            clickText(ModTranslations.tr("screen.theme.spin_around"));
            assertTrue(ConfigManager.themeSpinAroundEnabled());
            clickText("← " + ModTranslations.tr("screen.theme.spin_left"));
            assertEquals("left", ConfigManager.themeSpinDirection());
            clickText(ModTranslations.tr("screen.theme.spin_right") + " →");
            assertEquals("right", ConfigManager.themeSpinDirection());
            clickText(ModTranslations.tr("screen.theme.spin_around"));
            assertFalse(ConfigManager.themeSpinAroundEnabled());

            // Turning the own theme off makes the module follow the client theme again.
            clickText(ModTranslations.tr("common.enabled"));
            assertEquals(ConfigManager.clientTheme(), ConfigManager.moduleTheme(module));
        } finally {
            closeAll();
            ConfigManager.setThemeSpinAroundEnabled(false);
            ConfigManager.setThemeSpinDirection("right");
            ConfigManager.setModuleTheme(module, HudTheme.DEFAULT);
            ConfigManager.setModuleCustomThemeEnabled(module, false);
        }
    }

    @Test
    void nickHiderOwnOnlyTogglesAndTheTotemButtonOpensTheEditor() {
        boolean ownOnly = ConfigManager.nickHiderOwnOnly();
        try {
            openSettings(UtilityModule.NICK_HIDER.displayName());
            int[] label = textAt(ModTranslations.tr("screen.module_settings.nick_hider_own_only"));
            // The own-only button is hit by combining the x of the Disabled text with the y of the
            // own-only label, so the click lands on that label's row.
            int[] buttons = textAt(ModTranslations.tr("common.disabled"));
            run("click " + (buttons[0] + 2) + " " + (label[1] + 3));
            assertEquals(!ownOnly, ConfigManager.nickHiderOwnOnly());
            closeAll();

            openSettings(UtilityModule.CUSTOM_TOTEM.displayName());
            clickText(ModTranslations.tr("screen.module_settings.customize_totem"));
            assertInstanceOf(CustomTotemScreen.class, game.gui.screen());
            // Drops the totem editor directly, so the closeAll in finally starts from no screen.
            game.gui.setScreen(null);
        } finally {
            closeAll();
            ConfigManager.setNickHiderOwnOnly(ownOnly);
        }
    }

    /** Opens a module's settings from the gear on its card, found with the module manager's search. */
    static void openSettings(String displayName) {
        StandInGame.openModuleManager();
        clickText(ModTranslations.tr("screen.modules.search"));
        // The wait lets the search filter the cards before the card is looked up.
        run("type " + displayName, "wait 200");
        int[] card = textAt(displayName);
        // Hovering the card makes the gear appear in the next frame. If no gear is drawn,
        // orElseThrow fails the test.
        run("move " + (card[0] + 2) + " " + (card[1] + 3));
        int[] gear = StandInGame.frame().stream().map(GEAR::matcher).filter(Matcher::find)
                .map(found -> new int[] {Integer.parseInt(found.group(1)), Integer.parseInt(found.group(2))})
                .findFirst().orElseThrow();
        // Clicks 6 pixels inside the gear's corner, then waits for the settings screen to finish
        // opening.
        run("click " + (gear[0] + 6) + " " + (gear[1] + 6), "wait 250");
        assertInstanceOf(ModuleSettingsScreen.class, StandInGame.game().gui.screen());
    }

    /** Presses Escape until no screen is open, letting each screen's closing animation run out. */
    static void closeAll() {
        // Stops after 20 presses, so a screen that never closes ends in the assertion instead of a
        // loop. The ticks and the wait between presses let closing animations finish.
        for (int press = 0; press < 20 && StandInGame.game().gui.screen() != null; press++) run("press ESCAPE", "tick", "wait 60", "tick");
        assertNull(StandInGame.game().gui.screen());
    }
}
