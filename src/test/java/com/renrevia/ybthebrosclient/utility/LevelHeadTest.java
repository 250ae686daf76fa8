/*
 * Checks Level Head, which draws a player's level from HypixelLevelService below the name, against
 * StandInGame's services. Those services log each request with its method, path and status.
 * session joins a world at a given server address with the feature on or off, and restores both
 * afterwards. level reads the cached level for a player's offline UUID, and asked counts log
 * entries after a starting index. Lookups finish outside the test thread, so the tests poll with
 * until.
 */
package com.renrevia.ybthebrosclient.utility;

import static com.renrevia.ybthebrosclient.StandInGame.asked;
import static com.renrevia.ybthebrosclient.StandInGame.services;
import static com.renrevia.ybthebrosclient.StandInGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.locale.Language;

import org.junit.jupiter.api.Test;

class LevelHeadTest {
    /**
     * Log prefix of a batched level lookup; a status is appended when an answer is checked.
     */
    private static final String BATCH = "POST api.sk1er.club/levelheadv8";

    @Test
    void showsEachKnownPlayersLevelBelowTheName() {
        session("mc.hypixel.net", true, () -> {
            // Zed is joined too, but it must end up with no below-name line.
            StandInGame.run("join Alice", "join Bob", "join Zed");
            assertTrue(until(() -> level("Alice").isPresent() && level("Bob").isPresent(), 5000));
            List<String> frame = StandInGame.frame();
            assertTrue(frame.contains(belowName("Alice", 57)));
            assertTrue(frame.contains(belowName("Bob", 212)));
            assertEquals(212, level("Bob").getAsInt());
            assertFalse(StandInGame.shows(frame, "under \"Zed\""));
        });
    }

    @Test
    void asksNothingWhenOffOrOnAnotherServer() {
        // Counting starts here so requests made by earlier tests are ignored.
        int from = services().log().size();
        Runnable look = () -> {
            StandInGame.run("join Alice", "tick 20", "wait 300", "tick 20");
            assertFalse(StandInGame.shows(StandInGame.frame(), "below-name"));
        };
        // Runs once with the feature off on the Hypixel address and once with it on at another
        // address; neither run may make any request.
        session("mc.hypixel.net", false, look);
        session("play.example.net", true, look);
        assertEquals(0, asked(from, "GET api.sk1er.club") + asked(from, "POST api.sk1er.club"));
    }

    @Test
    void signsInAgainAfterTheProviderAnswers401() {
        session("mc.hypixel.net", true, () -> {
            int from = services().log().size();
            // Waits for the first batch to succeed. forgetSignIns then makes the provider refuse
            // the sign-in already in use.
            assertTrue(until(() -> asked(from, BATCH + " 200") == 1, 5000));
            services().levels.forgetSignIns();
            StandInGame.run("join Carol");
            assertTrue(until(() -> asked(from, BATCH + " 401") == 1, 5000));
            // The refused lookup waits for a new sign-in (30 s later) instead of asking again with the old one.
            assertTrue(until(() -> level("Carol").isPresent(), 40_000));
            assertEquals(9, level("Carol").getAsInt());
            // Exactly one 401 and two sign-ins: the first one and the one made after the refusal.
            assertEquals(1, asked(from, BATCH + " 401"));
            assertEquals(2, asked(from, "GET api.sk1er.club/auth/final 200"));
        });
    }

    @Test
    void holdsEveryLookupBackAfterA429() {
        // With a 60 000 minimum spacing, the lookup for Zed right after Dave's is answered 429.
        services().levels.minimumSpacing(60_000);
        try {
            session("mc.hypixel.net", true, () -> {
                int from = services().log().size();
                StandInGame.run("join Dave");
                assertTrue(until(() -> level("Dave").isPresent(), 5000));
                StandInGame.run("join Zed");
                assertTrue(until(() -> asked(from, BATCH + " 429") == 1, 5000));
                StandInGame.run("join Yan");
                // The condition is never true, so this just waits 3000 ms. Only two batches may
                // have been sent, so Yan's lookup was held back after the 429.
                until(() -> false, 3000);
                assertEquals(2, asked(from, BATCH));
            });
        } finally {
            // Puts the spacing back to 500 for later tests.
            services().levels.minimumSpacing(500);
        }
    }

    /** Runs the body in a world on that server with Level Head on or off, then puts both back. */
    private static void session(String address, boolean levelHead, Runnable body) {
        boolean enabled = ConfigManager.isUtilityEnabled(UtilityModule.LEVEL_HEAD);
        ConfigManager.setUtilityEnabled(UtilityModule.LEVEL_HEAD, levelHead);
        StandInGame.game().joinWorld(address);
        try {
            body.run();
        } finally {
            ConfigManager.setUtilityEnabled(UtilityModule.LEVEL_HEAD, enabled);
            StandInGame.game().joinWorld(null);
        }
    }

    private static OptionalInt level(String name) {
        // Builds the name-based UUID from "OfflinePlayer:" plus the name, as Minecraft does for
        // offline players, to find that player's cache entry.
        return HypixelLevelService.cachedLevel(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    private static String belowName(String name, int level) {
        // The exact frame line for a level drawn below a name, formatted with the
        // level_head.name_tag translation.
        return "world below-name \"" + Language.getInstance().format("level_head.name_tag", level) + "\" under \"" + name + "\"";
    }
}
