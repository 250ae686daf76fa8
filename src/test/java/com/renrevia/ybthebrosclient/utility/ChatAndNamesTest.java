/*
 * Checks the chat and name features end to end. Chat lines are fed in with "chat" and players with
 * "join". Results are read from the clipboard and from the text lines of the drawn frame.
 * newestChatLine picks the chat's bottom row out of a frame by its drawn position, and every chat
 * assertion depends on it. Each test puts back the toggles, clipboard or own-only setting it
 * changed.
 */
package com.renrevia.ybthebrosclient.utility;

import static com.renrevia.ybthebrosclient.StandInGame.closeScreens;
import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.StandInGame.textAt;
import static com.renrevia.ybthebrosclient.StandInGame.toggleFromCard;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** Copy Chat, Auto GG and Nick Hider: chat lines and the names over players. */
class ChatAndNamesTest {
    private final Minecraft game = StandInGame.game();

    @Test
    void copyChatCopiesTheRightClickedLine() {
        // Kept so the clipboard that was there before is put back afterwards.
        String clipboard = game.keyboardHandler.getClipboard();
        try {
            toggleFromCard(UtilityModule.COPY_CHAT.displayName());
            // Two lines are sent so the click has to pick the right one. T opens the chat screen,
            // where the right click is handled.
            run("chat Meet at the north gate", "chat See you there", "press T", "tick");
            int[] at = textAt("Meet at the north gate");
            // Right-clicks 20 pixels into the line's text and 4 down, inside its row.
            run("click " + (at[0] + 20) + " " + (at[1] + 4) + " right");
            assertEquals("Meet at the north gate", game.keyboardHandler.getClipboard());
            assertTrue(shows(frame(), "\"" + ModTranslations.tr("message.copy_chat.copied") + "\""));
        } finally {
            closeScreens();
            game.keyboardHandler.setClipboard(clipboard);
            ConfigManager.setUtilityEnabled(UtilityModule.COPY_CHAT, false);
        }
    }

    @Test
    void autoGgSaysGgShortlyAfterAGameEndsOncePerCooldownAndSession() {
        String gg = "<" + game.getUser().getName() + "> gg";
        try {
            toggleFromCard(UtilityModule.AUTO_GG.displayName());
            // Five ticks after the end message no gg has been sent; ten ticks later it has.
            run("chat Victory!", "tick 5");
            assertEquals("Victory!", newestChatLine());
            run("tick 10");
            assertEquals(gg, newestChatLine());
            // A second game end, inside the cooldown, still leaves the victory line newest after
            // 20 ticks.
            run("chat Victory!", "tick 20");
            assertEquals("Victory!", newestChatLine(), "a second game end inside the cooldown gets no gg");
            // joinWorld(null) starts a new session, which clears the cooldown, so gg follows again
            // within 15 ticks.
            game.joinWorld(null);
            run("chat Victory!", "tick 15");
            assertEquals(gg, newestChatLine(), "a new session starts without a cooldown");
        } finally {
            ConfigManager.setUtilityEnabled(UtilityModule.AUTO_GG, false);
        }
    }

    @Test
    void onlyEndOfGameMessagesCountAsTheEndOfAGame() {
        // Colour codes, full-width characters, and "won the game", "Winner:" and place lines all
        // count as game ends.
        for (String end : List.of("§a§lVICTORY! §7Blue team", "ＧＡＭＥ ＯＶＥＲ！", "Alice won the game!", "Winner: Alice", "1st Place - Bob")) {
            assertTrue(AutoGgFeature.isEndOfGameMessage(end), end);
        }
        // Near-miss phrases do not count, nor does a victory line padded with 240 more characters.
        for (String other : List.of("victory lap at spawn", "Alice won 5 coins", "Winner", "Victory! " + "x".repeat(240))) {
            assertFalse(AutoGgFeature.isEndOfGameMessage(other), other);
        }
    }

    @Test
    void nickHiderRemovesNamesFromChatAndOtherPlayersTagsUnlessOwnOnly() {
        boolean ownOnly = ConfigManager.nickHiderOwnOnly();
        String line = game.getUser().getName() + " beat Alice";
        try {
            // Own-only is set before the feature is turned on, so the first check sees only the
            // own name removed.
            ConfigManager.setNickHiderOwnOnly(true);
            run("join Alice", "chat " + line);
            toggleFromCard(UtilityModule.NICK_HIDER.displayName());
            // The own name at the start is cut, which leaves the leading space. Alice stays both
            // in chat and on her nametag.
            assertEquals(" beat Alice", newestChatLine());
            assertTrue(shows(frame(), "world nametag \"Alice\""));
            // Switching own-only off changes the lines already shown, with no new chat: Alice's
            // name goes from the line and every nametag disappears.
            ConfigManager.setNickHiderOwnOnly(false);
            assertEquals(" beat ", newestChatLine());
            assertFalse(shows(frame(), "world nametag"));
            // Turning the feature off brings back the original line unchanged.
            toggleFromCard(UtilityModule.NICK_HIDER.displayName());
            assertEquals(line, newestChatLine());
        } finally {
            ConfigManager.setNickHiderOwnOnly(ownOnly);
            ConfigManager.setUtilityEnabled(UtilityModule.NICK_HIDER, false);
            // Leaving the world also removes the joined player Alice.
            game.joinWorld(null);
        }
    }

    @Test
    void nickHiderRemovesTheOwnNameOnlyAsAWholeWordInAnyCase() {
        String name = game.getUser().getName();
        ConfigManager.setUtilityEnabled(UtilityModule.NICK_HIDER, true);
        try {
            // In name_2 and Mr plus name, the name touches other word characters, so both are
            // kept. The uppercase name and the name before "!" are whole words and are removed.
            Component text = Component.literal(name + "_2 and Mr" + name + " beat " + name.toUpperCase() + ", gg " + name + "!");
            assertEquals(name + "_2 and Mr" + name + " beat , gg !", NickHiderFeature.hide(text).getString());
        } finally {
            ConfigManager.setUtilityEnabled(UtilityModule.NICK_HIDER, false);
        }
    }

    /** The text of the chat's bottom row, 40 GUI pixels above the bottom edge. */
    private String newestChatLine() {
        String newest = null;
        for (String line : frame()) {
            if (line.startsWith("text \"") && line.contains("\" at 4," + (game.getWindow().getGuiScaledHeight() - 48) + " ")) {
                newest = line.substring(6, line.lastIndexOf("\" at "));
            }
        }
        return newest;
    }
}
