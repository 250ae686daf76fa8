package com.renrevia.ybthebrosclient.screen;

import static com.renrevia.ybthebrosclient.StandInGame.asked;
import static com.renrevia.ybthebrosclient.StandInGame.services;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.util.List;

import org.junit.jupiter.api.Test;

class CustomTotemFetchTest {
    @Test
    void fetchingAKnownNamePaintsThatPlayersSkin() {
        List<String> frame = fetch("alice");
        // On success the message names the player as the profile spells it, "Alice" for the typed
        // "alice", and the preview is painted in that skin's colours.
        assertTrue(StandInGame.showsText(frame, ModTranslations.tr("screen.custom_totem.fetch_success", "Alice")));
        assertTrue(StandInGame.shows(frame, "#FF2E86DE"), "head");
        assertTrue(StandInGame.shows(frame, "#FFE84118"), "torso");
        assertTrue(StandInGame.shows(frame, "#FF44BD32"), "arms");
    }

    @Test
    void unknownAndInvalidNamesSayWhy() {
        assertTrue(StandInGame.showsText(fetch("Zed"), ModTranslations.tr("screen.custom_totem.fetch_not_found")));
        int from = services().log().size();
        assertTrue(StandInGame.showsText(fetch("!!"), ModTranslations.tr("screen.custom_totem.fetch_invalid")));
        // An invalid name is refused before any request reaches the log.
        assertEquals(from, services().log().size());
    }

    @Test
    void refusesASkinOffTheTextureHost() {
        // The profile now points its skin at another host, so the editor must not fetch it; the
        // host is put back in finally because the services are shared across tests.
        services().profiles.textureHost("skins.example.net");
        try {
            int from = services().log().size();
            assertTrue(StandInGame.showsText(fetch("Bob"), ModTranslations.tr("screen.custom_totem.fetch_no_skin")));
            assertEquals(0, asked(from, "GET textures.minecraft.net"));
        } finally {
            services().profiles.textureHost("textures.minecraft.net");
        }
    }

    /** Opens the editor, types the name into its username box, clicks Fetch (right of the box) and waits for the answer. */
    private static List<String> fetch(String name) {
        StandInGame.game().gui.setScreen(new CustomTotemScreen(null));
        try {
            List<String> frame = StandInGame.frame();
            String placeholder = ModTranslations.tr("screen.custom_totem.username_placeholder");
            int[] box = at(frame.stream().filter(line -> line.startsWith("text \"" + placeholder + "\" at ")).findFirst().orElseThrow());
            int[] fetch = frame.stream().filter(line -> line.startsWith("text ")).map(CustomTotemFetchTest::at)
                    .filter(text -> Math.abs(text[1] - box[1]) <= 2 && text[0] > box[0]).reduce((left, right) -> right).orElseThrow();
            StandInGame.run("click " + (box[0] + 2) + " " + (box[1] + 2), "type " + name, "click " + (fetch[0] + 2) + " " + (fetch[1] + 2));
            String fetching = ModTranslations.tr("screen.custom_totem.fetching");
            // Waits until the fetching text is gone, and fails if it is still shown when the
            // 10_000 limit runs out.
            assertTrue(StandInGame.until(() -> !StandInGame.showsText(StandInGame.frame(), fetching), 10_000));
            return StandInGame.frame();
        } finally {
            StandInGame.game().gui.setScreen(null);
        }
    }

    private static int[] at(String textLine) {
        // Skips past the last "\" at " (5 characters) and splits the rest on spaces or commas; the
        // first two parts are x and y.
        String[] at = textLine.substring(textLine.lastIndexOf("\" at ") + 5).split("[ ,]");
        return new int[] {Integer.parseInt(at[0]), Integer.parseInt(at[1])};
    }
}
