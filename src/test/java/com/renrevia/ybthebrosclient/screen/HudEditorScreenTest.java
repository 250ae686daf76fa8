/*
 * Drives the HUD editor on the health module. Moving, corner resizing and wheel scaling are
 * checked through the config snapshot, saving on close through the config file on disk, and right
 * click through the module's enabled flag. The module is enabled first, and in finally it is put
 * back to its default place and scale and disabled.
 */
package com.renrevia.ybthebrosclient.screen;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.config.RenreViaConfig;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class HudEditorScreenTest {
    private static final HudModule MODULE = HudModule.HEALTH;

    @Test
    void editorSelectsDragsResizesScalesSavesOnCloseAndRightClickDisables() throws IOException {
        ConfigManager.setModuleEnabled(MODULE, true);
        try {
            openEditor();
            RenreViaConfig.ModuleSettings start = ConfigManager.moduleSnapshot(MODULE);
            int width = MODULE.width();
            int height = MODULE.height();
            int x = start.x + 100;
            int y = start.y + 100;
            // Grabs the module 40,20 inside its box and moves it by 100,100; the scale stays at 1.
            run("down " + (start.x + 40) + " " + (start.y + 20), "drag " + (x + 40) + " " + (y + 20), "up " + (x + 40) + " " + (y + 20));
            assertAt(x, y, 1.0F);
            // The selected module shows a handle on each corner; the bottom-right one resizes it about the top-left.
            assertTrue(shows(StandInGame.frame(), "outline " + (x + width - 3) + "," + (y + height - 3) + ".." + (x + width + 4) + "," + (y + height + 4)));
            // Dragging the corner handle out to 1.5 times the size sets scale 1.5 and leaves the
            // top left where it was.
            run("down " + (x + width) + " " + (y + height), "drag " + (x + width * 3 / 2) + " " + (y + height * 3 / 2), "up " + (x + width * 3 / 2) + " " + (y + height * 3 / 2));
            assertAt(x, y, 1.5F);
            // One wheel notch up adds 0.05 to the scale.
            run("scroll " + (x + 10) + " " + (y + 10) + " 1");
            assertAt(x, y, 1.55F);

            // A drag still held when Escape is pressed is saved by the close.
            run("down " + (x + 10) + " " + (y + 10), "drag " + (x + 30) + " " + (y + 40), "press ESCAPE", "tick", "wait 250", "tick", "up 0 0");
            assertNull(StandInGame.game().gui.screen());
            // The value is read from the file, so the save must have reached disk and not only
            // memory.
            JsonObject saved = JsonParser.parseString(Files.readString(ConfigManager.configPath())).getAsJsonObject()
                    .getAsJsonObject("modules").getAsJsonObject(MODULE.id());
            assertEquals(x + 20, saved.get("x").getAsInt());
            assertEquals(y + 30, saved.get("y").getAsInt());

            openEditor();
            // The point lies inside the module's moved box, so the right click disables the
            // module.
            run("click " + (x + 30) + " " + (y + 40) + " right");
            assertFalse(ConfigManager.isModuleEnabled(MODULE));
        } finally {
            ModuleSettingsScreenTest.closeAll();
            ConfigManager.setModuleTransform(MODULE, MODULE.defaultX(), MODULE.defaultY(), 1.0F, true);
            ConfigManager.setModuleEnabled(MODULE, false);
        }
    }

    private static void openEditor() {
        StandInGame.openModuleManager();
        clickText(ModTranslations.tr("screen.modules.hud_editor"));
        // Gives the screen change time to finish before the check below.
        run("wait 300");
        assertInstanceOf(HudEditorScreen.class, StandInGame.game().gui.screen());
    }

    private static void assertAt(int x, int y, float scale) {
        RenreViaConfig.ModuleSettings settings = ConfigManager.moduleSnapshot(MODULE);
        assertEquals(x, settings.x);
        assertEquals(y, settings.y);
        // The 0.001 tolerance absorbs float error from steps such as 1.5 + 0.05.
        assertEquals(scale, settings.scale, 0.001F);
    }
}
