/*
 * Checks four utilities by toggling each from its card in the module manager and reading the draw
 * log of the next frame. Each test toggles its card twice, so a setting that starts off ends off
 * again for the other tests that share the game.
 */
package com.renrevia.ybthebrosclient;

import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.StandInGame.toggleFromCard;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** No Vignette, No Hurt Cam, No Pumpkin and Menu Blur, each toggled from its card. */
class OverlayUtilitiesTest {
    private final Minecraft game = StandInGame.game();

    @Test
    void noVignetteHidesTheVignette() {
        String vignette = "blit minecraft:textures/misc/vignette.png";
        // The vignette draws by default, so this first check proves the baseline before the
        // vignette is hidden.
        assertTrue(shows(frame(), vignette));
        toggleFromCard(UtilityModule.NO_VIGNETTE.displayName());
        assertFalse(shows(frame(), vignette));
        toggleFromCard(UtilityModule.NO_VIGNETTE.displayName());
        assertTrue(shows(frame(), vignette));
    }

    @Test
    void noHurtCamKeepsTheCameraLevel() {
        try {
            // No Hurt Cam is turned on before the hurt, so bobHurt is cancelled and the camera
            // roll stays 0.0.
            toggleFromCard(UtilityModule.NO_HURT_CAM.displayName());
            run("hurt 1");
            assertTrue(shows(frame(), "world camera roll 0.0"));
            toggleFromCard(UtilityModule.NO_HURT_CAM.displayName());
            // Hurting again after turning it off lets the tilt run, so the roll is no longer 0.0.
            run("hurt 1");
            assertFalse(shows(frame(), "world camera roll 0.0"));
        } finally {
            // Restores the health lost to both hurt commands.
            game.player.setHealth(20.0F);
        }
    }

    @Test
    void noPumpkinHidesOnlyThePumpkinOverlay() {
        String pumpkin = "blit minecraft:textures/misc/pumpkinblur.png";
        String snow = "blit minecraft:textures/misc/powder_snow_outline.png";
        try {
            run("wear carved_pumpkin");
            // Freezing makes the powder snow overlay draw together with the pumpkin, so one frame
            // can show that only the pumpkin is removed.
            game.player.setTicksFrozen(70);
            assertTrue(shows(frame(), pumpkin));
            toggleFromCard(UtilityModule.NO_PUMPKIN.displayName());
            assertFalse(shows(frame(), pumpkin));
            assertTrue(shows(frame(), snow));
            toggleFromCard(UtilityModule.NO_PUMPKIN.displayName());
            assertTrue(shows(frame(), pumpkin));
        } finally {
            // Takes the pumpkin off the head and thaws the player, so other tests see neither
            // overlay.
            game.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            game.player.setTicksFrozen(0);
        }
    }

    @Test
    void menuBlurBlursTheWorldBehindAScreen() {
        toggleFromCard(UtilityModule.MENU_BLUR.displayName());
        run("press RIGHT_SHIFT", "tick");
        // This uses the list's contains, not shows, so it looks for a frame line equal to "blur".
        assertTrue(frame().contains("blur"));
        // The menu is closed before toggling back, because toggleFromCard opens its own screens.
        StandInGame.closeScreens();
        toggleFromCard(UtilityModule.MENU_BLUR.displayName());
        run("press RIGHT_SHIFT", "tick");
        assertFalse(frame().contains("blur"));
        StandInGame.closeScreens();
    }
}
