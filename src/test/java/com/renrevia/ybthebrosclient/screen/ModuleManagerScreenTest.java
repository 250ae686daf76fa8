/*
 * Drives the module manager and the client menu that opens it, reading the module cards back from
 * the frame text in draw order. cards lists the module names shown, firstSorted gives the ten
 * names expected on screen for a category and an order, and the names overloads turn both module
 * enums into display names. Tests close every screen in finally, so the next test starts from
 * gameplay.
 */
package com.renrevia.ybthebrosclient.screen;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.StandInGame.textAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class ModuleManagerScreenTest {
    /**
     * Utility modules that are listed under the Hypixel category instead of Utilities.
     */
    private static final UtilityModule[] SERVER = {UtilityModule.AUTO_GG, UtilityModule.LEVEL_HEAD, UtilityModule.NICK_HIDER};
    private final Minecraft game = StandInGame.game();

    @Test
    void clientMenuButtonsOpenTheModuleManagerAndSettings() {
        StandInGame.openModuleManager();
        assertInstanceOf(ModuleManagerScreen.class, game.gui.screen());
        StandInGame.closeScreens();
        // Right shift opens the client menu; the tick and the wait let it open before its Settings
        // button is clicked.
        run("press RIGHT_SHIFT", "tick", "wait 250");
        clickText(ModTranslations.tr("screen.client_menu.settings"));
        assertInstanceOf(SettingsScreen.class, game.gui.screen());
        StandInGame.closeScreens();
    }

    @Test
    void categoriesListTheirModulesInEitherOrder() {
        StandInGame.openModuleManager();
        try {
            // The default category lists HUD and utility modules together, in ascending order that
            // ignores case.
            assertEquals(firstSorted(Stream.concat(names(HudModule.values()), names(UtilityModule.values())), false), cards());
            clickText(ModTranslations.tr("screen.modules.category_hud"));
            assertEquals(firstSorted(names(HudModule.values()), false), cards());
            clickText(ModTranslations.tr("screen.modules.category_utilities"));
            assertEquals(firstSorted(names(UtilityModule.values()).filter(name -> names(SERVER).noneMatch(name::equals)), false), cards());
            clickText(ModTranslations.tr("screen.modules.category_hypixel"));
            assertEquals(firstSorted(names(SERVER), false), cards());
            // A-Z flips the order to descending, and the flip still holds after the category
            // changes.
            clickText("A-Z");
            run("wait 400");
            assertEquals(firstSorted(names(SERVER), true), cards());
            clickText(ModTranslations.tr("screen.modules.category_hud"));
            assertEquals(firstSorted(names(HudModule.values()), true), cards());
        } finally {
            StandInGame.closeScreens();
        }
    }

    @Test
    void searchFiltersByTheTypedTextWithItsCaretAndSelectionAndEscapeClearsIt() {
        StandInGame.openModuleManager();
        try {
            clickText(ModTranslations.tr("screen.modules.search"));
            // Right shift, which opens the client menu elsewhere, is held while P is typed and
            // released before s; the field must still end up showing "Ps".
            run("hold RIGHT_SHIFT", "type P", "tick", "release RIGHT_SHIFT", "type s", "wait 200");
            int[] text = textAt("Ps");
            // Clicking at the text's left edge puts the caret before P, so typing f gives "fPs",
            // which matches only FPS whatever the case.
            run("click " + text[0] + " " + (text[1] + 3), "type f");
            assertEquals(List.of(HudModule.FPS.displayName()), cards());
            text = textAt("fPs");
            // Dragging 30 px from the start of the text selects it, and typing replaces the
            // selection, leaving only the health module's card.
            run("down " + text[0] + " " + (text[1] + 3), "drag " + (text[0] + 30) + " " + (text[1] + 3), "up " + (text[0] + 30) + " " + (text[1] + 3), "type hp");
            assertEquals(List.of(HudModule.HEALTH.displayName()), cards());
            run("press ESCAPE");
            assertInstanceOf(ModuleManagerScreen.class, game.gui.screen());
            // Escape clears the search but stays on the manager, so the ten cards that fit come
            // back.
            assertEquals(10, cards().size());
            clickText(ModTranslations.tr("screen.modules.search"));
            assertEquals(10, cards().size(), "the search opens again empty");
            // As shown above, one Escape only ends the search; the second closes the manager, and
            // the tick lets it go.
            run("press ESCAPE", "press ESCAPE", "tick");
            assertNull(game.gui.screen());
        } finally {
            StandInGame.closeScreens();
        }
    }

    @Test
    void theWheelAndTheScrollbarScrollTheCards() {
        StandInGame.openModuleManager();
        try {
            String card = cards().get(4);
            int[] before = textAt(card);
            run("scroll " + before[0] + " " + before[1] + " -2");
            // Frames drawn with waits between them let the scroll finish moving before the card is
            // measured.
            for (int frame = 0; frame < 15; frame++) run("frame", "wait 40");
            assertEquals(before[1] - 64, textAt(card)[1], "two notches of 32 pixels");
            // The scrollbar is drawn last: its track, then its thumb.
            List<String> fills = StandInGame.frame().stream().filter(line -> line.startsWith("fill ")).toList();
            // Splitting "fill x0,y0..x1,y1 #colour" on spaces, commas and dots gives the word
            // fill, then four numbers, then the colour; elements 1 to 4 are the corners.
            int[] thumb = Arrays.stream(fills.get(fills.size() - 1).split("[ ,.]+"), 1, 5).mapToInt(Integer::parseInt).toArray();
            int[] track = Arrays.stream(fills.get(fills.size() - 2).split("[ ,.]+"), 1, 5).mapToInt(Integer::parseInt).toArray();
            // Dragging the thumb 20 px past the bottom of the track scrolls to the end, where the
            // last name in ascending order is shown.
            run("down " + (thumb[0] + 1) + " " + (thumb[1] + 2), "drag " + (thumb[0] + 1) + " " + (track[3] + 20), "up " + (thumb[0] + 1) + " " + (track[3] + 20));
            List<String> last = firstSorted(Stream.concat(names(HudModule.values()), names(UtilityModule.values())), true);
            assertTrue(cards().contains(last.get(0)), cards().toString());
        } finally {
            StandInGame.closeScreens();
        }
    }

    @Test
    void aHudCardTogglesItsModule() {
        // Quoted on both sides so it matches the whole drawn text of the counter at zero.
        String shown = "\"" + ModTranslations.tr("hud.arrow_counter", 0) + "\"";
        try {
            StandInGame.toggleFromCard(HudModule.ARROW_COUNTER.displayName());
            assertTrue(ConfigManager.isModuleEnabled(HudModule.ARROW_COUNTER));
            assertTrue(shows(StandInGame.frame(), shown));
            StandInGame.toggleFromCard(HudModule.ARROW_COUNTER.displayName());
            assertFalse(ConfigManager.isModuleEnabled(HudModule.ARROW_COUNTER));
            assertFalse(shows(StandInGame.frame(), shown));
        } finally {
            ConfigManager.setModuleEnabled(HudModule.ARROW_COUNTER, false);
        }
    }

    @Test
    void gearHudEditorSettingsAndCloseButtonsLeadWhereTheySay() {
        try {
            ModuleSettingsScreenTest.openSettings(HudModule.PING.displayName());
            StandInGame.textAt(ModTranslations.tr("screen.module_settings.title", HudModule.PING.displayName()));
            // Escape, with ticks around the wait, closes the module settings and lets the manager
            // come back.
            run("press ESCAPE", "tick", "wait 250", "tick");
            assertInstanceOf(ModuleManagerScreen.class, game.gui.screen(), "the module settings return to the manager");
            clickText(ModTranslations.tr("screen.modules.hud_editor"));
            assertInstanceOf(HudEditorScreen.class, game.gui.screen());
            ModuleSettingsScreenTest.closeAll();
            StandInGame.openModuleManager();
            clickText(ModTranslations.tr("screen.modules.settings"));
            assertInstanceOf(SettingsScreen.class, game.gui.screen());
            ModuleSettingsScreenTest.closeAll();
            StandInGame.openModuleManager();
            // X is the manager's close button, and it leaves no screen open.
            clickText("X");
            assertNull(game.gui.screen());
        } finally {
            ModuleSettingsScreenTest.closeAll();
        }
    }

    /** The module names the cards show, in the order they are drawn. */
    private static List<String> cards() {
        List<String> all = Stream.concat(names(HudModule.values()), names(UtilityModule.values())).toList();
        List<String> cards = new ArrayList<>();
        for (String line : StandInGame.frame()) {
            if (!line.startsWith("text \"")) continue;
            // Index 6 skips the leading word text and the quote; the name runs up to the closing
            // quote before " at ".
            String shown = line.substring(6, line.indexOf("\" at "));
            // Only module names count, each of them once, so other text and repeat draws of a name
            // are ignored.
            if (all.contains(shown) && !cards.contains(shown)) cards.add(shown);
        }
        return cards;
    }

    /** The first ten names (the cards that fit without scrolling) in alphabetical or reversed order. */
    private static List<String> firstSorted(Stream<String> names, boolean reversed) {
        Comparator<String> order = String.CASE_INSENSITIVE_ORDER;
        return names.sorted(reversed ? order.reversed() : order).limit(10).toList();
    }

    private static Stream<String> names(HudModule... modules) {
        return Arrays.stream(modules).map(HudModule::displayName);
    }

    private static Stream<String> names(UtilityModule... modules) {
        return Arrays.stream(modules).map(UtilityModule::displayName);
    }
}
