/*
 * Checks the order ModTranslations.tr falls back through: the selected language's text, then the
 * English text, then the key itself. The test reaches into the private CACHE map by reflection,
 * plants a one-entry German table, switches the config language, and always removes the table and
 * returns to English, so later tests see the normal translations.
 */
package com.renrevia.ybthebrosclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.lang.ClientLanguage;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TranslationFallbackTest {
    @Test
    void theSelectedLanguageComesFirstThenEnglishThenTheKeyItself() throws ReflectiveOperationException {
        // The game is set up first so the config and translations can be used.
        StandInGame.game();
        // Every language file is complete, so a German file that has only the settings title is
        // put in the loaded-translations cache in its place for the length of the test.
        Field field = ModTranslations.class.getDeclaredField("CACHE");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> loaded = (Map<String, Map<String, String>>) field.get(null);
        loaded.put(ClientLanguage.GERMAN.code(), Map.of("screen.settings.title", "Einstellungen"));
        ConfigManager.setLanguage(ClientLanguage.GERMAN);
        try {
            // The key found in the planted German table is returned as is.
            assertEquals("Einstellungen", ModTranslations.tr("screen.settings.title"));
            // The key missing from the German table falls back to its English text.
            assertEquals("Keybinds", ModTranslations.tr("screen.settings.keybinds"));
            // A key in no table comes back unchanged.
            assertEquals("screen.no_such_key", ModTranslations.tr("screen.no_such_key"));
        } finally {
            // Removing the planted entry matters as much as resetting the language, since the
            // cache is shared static state that outlives this test.
            loaded.remove(ClientLanguage.GERMAN.code());
            ConfigManager.setLanguage(ClientLanguage.ENGLISH);
        }
    }
}
