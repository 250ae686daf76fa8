/*
 * Checks that every module has its own unbound key mapping. It also checks that a key bound in the
 * settings screen toggles its module during gameplay but is ignored while a screen is open. The
 * FPS module is bound to F9 through the UI, and in finally its key, its enabled flag and any open
 * screens are reset.
 */
package com.renrevia.ybthebrosclient.screen;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.StandInGame.textAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.lang.LocalizedKeyNames;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class ModuleKeybindTest {
    private final Minecraft game = StandInGame.game();

    @Test
    void aKeyBoundInSettingsTogglesItsModuleOnlyInGameplay() {
        Set<KeyMapping> keys = new HashSet<>();
        for (HudModule module : HudModule.values()) keys.add(RenreViaClient.keybindFor(module));
        for (UtilityModule module : UtilityModule.values()) keys.add(RenreViaClient.keybindFor(module));
        // A set as large as the module count means no two modules share a mapping.
        assertEquals(HudModule.values().length + UtilityModule.values().length, keys.size());
        keys.forEach(key -> assertEquals(InputConstants.UNKNOWN, key.getDefaultKey(), key.getName()));

        KeyMapping fps = RenreViaClient.keybindFor(HudModule.FPS);
        // The FPS counter's text, whatever its number.
        String shown = "\"" + ModTranslations.tr("hud.fps", 0).replace("0", "");
        try {
            // Client menu, Settings, the key box in the FPS row, then F9.
            run("press RIGHT_SHIFT", "tick", "wait 250");
            clickText(ModTranslations.tr("screen.client_menu.settings"));
            run("wait 250");
            int[] row = textAt(HudModule.FPS.displayName());
            // Every key box shows the same unbound name, so only the x of this text is used; the y
            // comes from the FPS row.
            int[] box = textAt(LocalizedKeyNames.displayName(fps));
            run("click " + (box[0] + 2) + " " + (row[1] + 2), "press F9");
            StandInGame.closeScreens();

            run("press F9", "tick");
            assertTrue(ConfigManager.isModuleEnabled(HudModule.FPS));
            assertTrue(shows(StandInGame.frame(), shown));

            // F9 is pressed while the client menu is open; the menu is then closed and a tick
            // runs, so any press kept for later would act.
            run("press RIGHT_SHIFT", "tick", "press F9", "tick");
            StandInGame.closeScreens();
            run("tick");
            assertTrue(ConfigManager.isModuleEnabled(HudModule.FPS), "a press in a screen is dropped, not kept for later");

            run("press F9", "tick");
            assertFalse(ConfigManager.isModuleEnabled(HudModule.FPS));
            assertFalse(shows(StandInGame.frame(), shown));
        } finally {
            RenreViaClient.resetKeybindToDefault(fps, game);
            ConfigManager.setModuleEnabled(HudModule.FPS, false);
            StandInGame.closeScreens();
        }
    }
}
