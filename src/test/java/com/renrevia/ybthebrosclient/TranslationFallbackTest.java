package com.renrevia.ybthebrosclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.lang.ClientLanguage;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class TranslationFallbackTest {
    @Test
    void aLanguageWithoutItsOwnTextShowsEnglish() {
        Minecraft game = StandInGame.game();
        try {
            // Client menu, Settings, the language button, then "Deutsch" in its list.
            StandInGame.run("press RIGHT_SHIFT", "tick", "wait 300", "click 480 322", "tick",
                    "click 470 228", "tick", "click 430 267", "tick");
            assertEquals(ClientLanguage.GERMAN, ConfigManager.selectedLanguage());
            List<String> frame = StandInGame.frame();
            assertTrue(StandInGame.shows(frame, "\"Language: Deutsch ▼\""), String.join("\n", frame));
            assertTrue(StandInGame.shows(frame, "\"Click a key box, then press a key\""));
            assertTrue(frame.stream().noneMatch(line -> line.matches("text \"[a-z_]+\\.[a-z_.]+\".*")));
        } finally {
            ConfigManager.setLanguage(ClientLanguage.ENGLISH);
            game.gui.setScreen(null);
        }
    }
}
