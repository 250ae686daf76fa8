/*
 * Switches the client language to Deutsch through the Settings screen's language list and then
 * back to English. After each switch it checks that menu labels and the arrow counter's HUD text
 * appear in the new language without a restart. Literal German and English strings are asserted,
 * so changing those labels in the language files needs matching changes here.
 */
package com.renrevia.ybthebrosclient;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.closeScreens;
import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.lang.ClientLanguage;

import java.util.List;

import org.junit.jupiter.api.Test;

class LanguageSwitchTest {
    @Test
    void choosingDeutschTurnsMenusAndHudGermanAtOnceAndEnglishTurnsThemBack() {
        StandInGame.game();
        // Remembers the arrow counter's setting so that finally can restore it. The counter is
        // forced on so its HUD line can be checked.
        boolean arrowsShown = ConfigManager.isModuleEnabled(HudModule.ARROW_COUNTER);
        ConfigManager.setModuleEnabled(HudModule.ARROW_COUNTER, true);
        try {
            // Opens the client menu and lets 250 ms pass before any label is searched for.
            run("press RIGHT_SHIFT", "tick", "wait 250");
            clickText("Settings");
            run("wait 250");
            choose("Language: English ▼", "Deutsch");
            expect(frame(), "\"Sprache: Deutsch ▼\"", "\"Einstellungen\"", "\"Tastenbelegung\"", "\"Alle zurücksetzen\"");
            closeScreens();
            // Only the start of the label is matched, because whatever follows it, such as the
            // count, is not checked.
            expect(frame(), "\"Pfeile: ");

            run("press RIGHT_SHIFT", "tick", "wait 250");
            expect(frame(), "\"Module und Einstellungen\"", "\"Module\"");
            clickText("Einstellungen");
            run("wait 250");
            choose("Sprache: Deutsch ▼", "English");
            expect(frame(), "\"Language: English ▼\"", "\"Settings\"", "\"Keybinds\"", "\"Reset All Keys\"");
            closeScreens();
            expect(frame(), "\"Arrows: ");
        } finally {
            // Restores English even if an assertion failed midway, so later tests that click
            // English labels still find them.
            ConfigManager.setLanguage(ClientLanguage.ENGLISH);
            ConfigManager.setModuleEnabled(HudModule.ARROW_COUNTER, arrowsShown);
            closeScreens();
        }
    }

    /** Opens the language list from its button and picks a language, as a player does. */
    private static void choose(String languageButton, String language) {
        // The button's label includes the current language, so the caller passes the exact text
        // shown.
        clickText(languageButton);
        run("wait 200");
        clickText(language);
        run("tick");
    }

    private static void expect(List<String> frame, String... texts) {
        // On failure the whole frame goes into the message, showing what was drawn instead.
        for (String text : texts) assertTrue(shows(frame, text), text + " in\n" + String.join("\n", frame));
    }
}
