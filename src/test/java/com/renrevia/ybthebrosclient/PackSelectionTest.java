/*
 * Checks that a resource-pack utility selects its pack when turned on from a keybind and deselects
 * it when turned off. It covers one built-in pack and one folder pack. The helper binds F8 and
 * presses it twice. In finally it unbinds the key, forces the utility off and runs ticks so the
 * pack list settles.
 */
package com.renrevia.ybthebrosclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.blaze3d.platform.InputConstants;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PackSelectionTest {
    @Test
    void bedrockOrePatchSelectsItsBuiltInPackLastAndRemovesIt() {
        togglesPack(UtilityModule.BEDROCK_ORE_PATCH, "ybthebrosclient:bedrock_ore_patch");
    }

    @Test
    void customTotemSelectsItsFolderPackAndRemovesIt() {
        togglesPack(UtilityModule.CUSTOM_TOTEM, "file/RenreVia-Custom-Totem");
    }

    /** Binds F8 to the utility, presses it to turn the utility on, then again to turn it off. */
    private static void togglesPack(UtilityModule utility, String pack) {
        Minecraft game = StandInGame.game();
        KeyMapping key = RenreViaClient.keybindFor(utility);
        RenreViaClient.setKeybind(key, InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F8), game);
        try {
            // Two ticks give the game time to apply the pack change before the selection is read.
            StandInGame.run("press F8", "tick 2");
            List<String> selected = List.copyOf(game.getResourcePackRepository().getSelectedIds());
            // The pack must be last in the selected list, where it overrides the packs before it.
            // The list itself is the failure message.
            assertEquals(pack, selected.get(selected.size() - 1), selected.toString());
            StandInGame.run("press F8", "tick 2");
            assertFalse(game.getResourcePackRepository().getSelectedIds().contains(pack));
        } finally {
            RenreViaClient.setKeybind(key, InputConstants.UNKNOWN, game);
            // Forcing the setting off covers a test that failed between the two presses and left
            // the utility on.
            ConfigManager.setUtilityEnabled(utility, false);
            StandInGame.run("tick 2");
        }
    }
}
