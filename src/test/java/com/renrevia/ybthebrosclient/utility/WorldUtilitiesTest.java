package com.renrevia.ybthebrosclient.utility;

import static com.renrevia.ybthebrosclient.StandInGame.closeScreens;
import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.StandInGame.toggleFromCard;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

/** Fullbright, Disable Lightning, No Weather, the particle filters and No Blindness, seen in the world. */
class WorldUtilitiesTest {
    private final Minecraft game = StandInGame.game();

    @Test
    void fullbrightRaisesGammaWithAHiddenNightVisionAndPutsBothBack() {
        // Keeps the brightness line from before the toggle, so the test can require that exact
        // line again after fullbright is switched off.
        String before = frame().stream().filter(line -> line.startsWith("world brightness")).findFirst().orElseThrow();
        // The effect's translated display name, which is the text the inventory's effects panel
        // would show.
        String nightVision = MobEffects.NIGHT_VISION.value().getDisplayName().getString();
        try {
            toggleFromCard(UtilityModule.FULLBRIGHT.displayName());
            assertTrue(frame().contains("world brightness gamma 1.00 night vision"));
            // Switching fullbright on must also leave Disable Lightning enabled in the config.
            assertTrue(ConfigManager.isUtilityEnabled(UtilityModule.DISABLE_LIGHTNING));
            // The inventory draws the player's active effects, so opening it is how the effects
            // panel gets checked.
            run("press E", "tick");
            assertFalse(shows(frame(), nightVision), "its own effect stays out of the effects panel");
            closeScreens();
            toggleFromCard(UtilityModule.FULLBRIGHT.displayName());
            // The frame must contain the exact earlier brightness line, so both the gamma and the
            // night vision mark must be put back.
            assertTrue(frame().contains(before));
        } finally {
            off(UtilityModule.FULLBRIGHT);
        }
    }

    @Test
    void fullbrightLeavesANightVisionItDidNotAdd() {
        try {
            // A night vision effect given by command before fullbright starts, so the effect is
            // not fullbright's own.
            run("effect night_vision 20");
            MobEffectInstance given = game.player.getEffect(MobEffects.NIGHT_VISION);
            toggleFromCard(UtilityModule.FULLBRIGHT.displayName());
            // assertSame requires the very same effect instance, so fullbright must neither
            // replace this effect when it starts nor remove it when it stops.
            assertSame(given, game.player.getEffect(MobEffects.NIGHT_VISION));
            toggleFromCard(UtilityModule.FULLBRIGHT.displayName());
            assertSame(given, game.player.getEffect(MobEffects.NIGHT_VISION));
        } finally {
            off(UtilityModule.FULLBRIGHT);
            // Removes the effect given by command, which would otherwise still be active in later
            // tests.
            game.player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    @Test
    void disableLightningDrawsNoBoltAndNoSkyFlash() {
        try {
            // The baseline: without the utility, a strike draws both a bolt and a sky flash.
            run("lightning", "tick");
            assertTrue(shows(frame(), "world lightning bolt") && shows(frame(), "world sky flash"));
            toggleFromCard(UtilityModule.DISABLE_LIGHTNING.displayName());
            run("lightning");
            // Collects the frame right after the strike and the frame one tick later, so a bolt or
            // flash in either one fails the test.
            List<String> frames = new ArrayList<>(frame());
            run("tick");
            frames.addAll(frame());
            assertFalse(shows(frames, "lightning bolt"));
            assertFalse(shows(frames, "sky flash"));
        } finally {
            off(UtilityModule.DISABLE_LIGHTNING);
        }
    }

    @Test
    void noWeatherDrawsNoRainNoRainParticlesAndNoLightning() {
        try {
            // Rain must first be seen drawn, both as columns and as particles.
            run("weather rain", "tick");
            assertTrue(shows(frame(), "world rain columns") && shows(frame(), "world particles rain"));
            toggleFromCard(UtilityModule.NO_WEATHER.displayName());
            // The 20 ticks let rain particles that were already spawned run out; the strike that
            // follows checks that No Weather also hides lightning.
            run("tick 20", "lightning", "tick");
            List<String> frame = frame();
            assertFalse(shows(frame, "world rain columns"));
            assertFalse(shows(frame, "world particles rain"));
            assertFalse(shows(frame, "lightning bolt") || shows(frame, "sky flash"));
        } finally {
            // Clears the weather before switching off, so rain does not appear in later tests'
            // frames.
            run("weather clear");
            off(UtilityModule.NO_WEATHER);
        }
    }

    @Test
    void noSmokeMakesNoSmokeParticles() {
        // Smoke is the hidden kind and explosion must still be drawn, so the filter cannot pass
        // simply by hiding every particle.
        filtersParticles(UtilityModule.NO_SMOKE_PARTICLES, "smoke", "explosion");
    }

    @Test
    void noExplosionsMakesNoExplosionParticles() {
        // The reverse of the smoke test: explosion is hidden and smoke must still be drawn.
        filtersParticles(UtilityModule.NO_EXPLOSION, "explosion", "smoke");
    }

    @Test
    void noBlindnessRemovesBlindness() {
        String blindness = MobEffects.BLINDNESS.value().getDisplayName().getString();
        try {
            // The baseline: blindness shows in the inventory's effects panel.
            run("effect blindness 10", "press E", "tick");
            assertTrue(shows(frame(), blindness));
            closeScreens();
            toggleFromCard(UtilityModule.NO_BLINDNESS.displayName());
            // The tick between giving the effect and opening the inventory gives No Blindness a
            // chance to remove the effect before the panel is drawn.
            run("effect blindness 10", "tick", "press E", "tick");
            assertFalse(shows(frame(), blindness));
        } finally {
            closeScreens();
            off(UtilityModule.NO_BLINDNESS);
            // Removes any blindness still active, for example when No Blindness did not remove it.
            game.player.removeEffect(MobEffects.BLINDNESS);
        }
    }

    /**
     * Spawns three particles of the hidden kind and one of the kept kind, then reads a single
     * frame, in which only the kept kind may have a particle line.
     */
    private static void filtersParticles(UtilityModule utility, String hidden, String kept) {
        try {
            toggleFromCard(utility.displayName());
            run("particle " + hidden + " 3", "particle " + kept);
            List<String> frame = frame();
            assertFalse(shows(frame, "world particles " + hidden + " x"));
            assertTrue(shows(frame, "world particles " + kept + " x"));
        } finally {
            off(utility);
        }
    }

    /** Turns the utility off and lets bolts, flashes and particles it left run out. */
    static void off(UtilityModule utility) {
        // Sets the config directly rather than toggling from the card, so the utility ends up off
        // whatever state the test left it in.
        ConfigManager.setUtilityEnabled(utility, false);
        run("tick 20");
    }
}
