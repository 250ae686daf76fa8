/*
 * Covers two screen behaviours. First, sorted module cards pass through intermediate positions
 * while they animate. Second, a Reset button in a scrolled keybind list, with the empty search
 * field open, resets the row it sits on. Both tests read text positions from frames with textAt
 * and click by coordinates.
 */
package com.renrevia.ybthebrosclient;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.textAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ScreenSlipsTest {
    private final Minecraft game = StandInGame.game();

    @Test
    void sortingMovesTheCardsThroughTheirWayForItsWholeAnimation() {
        StandInGame.openModuleManager();
        try {
            clickText(ModTranslations.tr("screen.modules.category_hypixel"));
            String card = UtilityModule.AUTO_GG.displayName();
            // The position is sampled before the sort, 120 ms into it and well after it, to prove
            // the card is still moving midway.
            int[] before = textAt(card);
            clickText("A-Z");
            run("frame", "wait 120");
            int[] during = textAt(card);
            run("wait 400");
            int[] after = textAt(card);
            // Both x and y are compared, so a move along either axis counts.
            assertTrue(during[0] != before[0] || during[1] != before[1], "has left its old place");
            assertTrue(during[0] != after[0] || during[1] != after[1], "has not yet reached its new place");
        } finally {
            StandInGame.closeScreens();
        }
    }

    @Test
    void resetInAScrolledListWithTheEmptySearchOpenResetsTheClickedRow() {
        KeyMapping playtime = RenreViaClient.keybindFor(HudModule.PLAYTIME);
        // PLAYTIME is given a key first, so resetting it to its default, which is unbound, makes
        // an observable change.
        RenreViaClient.setKeybind(playtime, InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K), game);
        run("press RIGHT_SHIFT", "tick", "wait 250");
        clickText(ModTranslations.tr("screen.client_menu.settings"));
        try {
            run("wait 250");
            int[] heading = textAt(ModTranslations.tr("screen.settings.keybinds"));
            // Clicking the search label opens the empty search field, which is the state this test
            // covers.
            clickText(ModTranslations.tr("screen.modules.search"));
            // Scrolls eight notches down at a point below the Keybinds heading, so the wheel lands
            // inside the list.
            run("scroll " + (heading[0] + 20) + " " + (heading[1] + 60) + " -8");
            // Twenty frames, 20 ms apart, let the scroll settle before any positions are read.
            for (int frame = 0; frame < 20; frame++) run("frame", "wait 20");
            int[] row = textAt(HudModule.PLAYTIME.displayName());
            int[] reset = textAt(ModTranslations.tr("screen.settings.reset"));
            // x comes from a Reset label, which shares its column with every row, and y comes from
            // the row itself. Together they hit that row's Reset button.
            run("click " + (reset[0] + 2) + " " + (row[1] + 2));
            assertTrue(playtime.isUnbound());
            assertEquals(InputConstants.UNKNOWN, playtime.getKey());
        } finally {
            // Puts the default binding back even if an assertion failed.
            RenreViaClient.resetKeybindToDefault(playtime, game);
            StandInGame.closeScreens();
        }
    }
}
