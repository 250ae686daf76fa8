/*
 * Checks three things: the game has written its config file by start-up, Right Shift opens
 * ClientMenuScreen, and Escape closes it again.
 */
package com.renrevia.ybthebrosclient;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.screen.ClientMenuScreen;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class ClientMenuKeyTest {
    @Test
    void rightShiftOpensTheClientMenuAndEscapeClosesIt() {
        Minecraft game = StandInGame.game();
        assertTrue(Files.isRegularFile(FabricLoader.getInstance().getConfigDir().resolve("ybthebrosclient.json")));

        // A tick follows the press so the key is processed before the open screen is checked.
        StandInGame.run("press RIGHT_SHIFT", "tick");
        assertInstanceOf(ClientMenuScreen.class, game.gui.screen());
        // The wait lets 250 ms pass before the frame is taken and searched for the menu title.
        assertTrue(StandInGame.shows(StandInGame.run("wait 250", "frame"), "RENREVIA CLIENT"));

        StandInGame.run("press ESCAPE", "tick");
        assertNull(game.gui.screen());
    }
}
