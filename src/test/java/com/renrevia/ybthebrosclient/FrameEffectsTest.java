/*
 * Drives StandInGame with commands and asserts on the printed draw log of the next frame, with one
 * test for each effect. The game instance is shared by all tests, so each test puts back what it
 * changes, either in finally or by toggling twice. Otherwise the state would leak into later
 * tests.
 */
package com.renrevia.ybthebrosclient;

import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.StandInGame.toggleFromCard;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The CPS counter, damage tint, motion blur and clear glass, seen in the frames of the stand-in game. */
class FrameEffectsTest {
    /**
     * StandInGame.game starts the game only on its first call, so this field refers to the same
     * instance in every test.
     */
    private final Minecraft game = StandInGame.game();

    @Test
    void threeLeftClicksShowThreeClicksPerSecondForOneSecond() {
        ConfigManager.setModuleEnabled(HudModule.CPS, true);
        try {
            // The first one-second wait lets any earlier presses age out of ClickTracker's window,
            // so the count starts from zero.
            run("wait 1000", "click 100 100", "click 100 100", "click 100 100");
            // tr is given the left count 3 and the right count 0, so the expected text follows the
            // current language.
            assertTrue(shows(frame(), "\"" + ModTranslations.tr("hud.cps", 3, 0) + "\""));
            // After another full second every press is at least one second old and ClickTracker
            // drops it, so the label shows 0 and 0.
            run("wait 1000");
            assertTrue(shows(frame(), "\"" + ModTranslations.tr("hud.cps", 0, 0) + "\""));
        } finally {
            ConfigManager.setModuleEnabled(HudModule.CPS, false);
        }
    }

    @Test
    void aHurtPlayerGetsTheRedTintOnlyWithDamageTintOn() {
        // 0x66 is MAX_ALPHA in the top byte over 0xFF0000 red. 960 by 540 is the GUI-scaled window
        // size of this game.
        String tint = "fill 0,0..960,540 #66FF0000";
        try {
            run("hurt 1");
            // The player is hurt but the tint is still off, so no fill is drawn.
            assertFalse(shows(frame(), tint));
            ConfigManager.setUtilityEnabled(UtilityModule.DAMAGE_TINT, true);
            assertTrue(shows(frame(), tint));
            // Ten ticks run the hurt timer out, so render returns before filling. The plain FF0000
            // check also rules out a faint fill at any alpha.
            run("tick 10");
            assertFalse(shows(frame(), "#00FF0000"), "the tint is gone once the hurt timer has run out");
            assertFalse(shows(frame(), "FF0000"));
        } finally {
            ConfigManager.setUtilityEnabled(UtilityModule.DAMAGE_TINT, false);
            // Restores the health lost to the hurt command so later tests start unharmed.
            game.player.setHealth(20.0F);
        }
    }

    @Test
    void motionBlurCardTurnsThePostEffectOnAndOff() {
        String effect = "world post effect ybthebrosclient:motion_blur";
        toggleFromCard(UtilityModule.MOTION_BLUR.displayName());
        assertTrue(shows(frame(), effect));
        toggleFromCard(UtilityModule.MOTION_BLUR.displayName());
        assertFalse(shows(frame(), effect));
    }

    @Test
    void clearGlassCardMakesGlassMeshNoFaces() {
        // Glass starts with all six faces meshed. Toggling makes ConfigManager re-mesh, so the
        // next frame shows 0 for glass while stone keeps 6, which shows only glass is affected.
        assertTrue(shows(frame(), "world block minecraft:glass faces 6"));
        toggleFromCard(UtilityModule.CLEAR_GLASS.displayName());
        assertTrue(shows(frame(), "world block minecraft:glass faces 0"));
        assertTrue(shows(frame(), "world block minecraft:stone faces 6"));
        toggleFromCard(UtilityModule.CLEAR_GLASS.displayName());
        assertTrue(shows(frame(), "world block minecraft:glass faces 6"));
    }
}
