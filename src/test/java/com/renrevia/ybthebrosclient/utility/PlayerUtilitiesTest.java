/*
 * Checks the player-side utilities through what the frame draws: the camera mode, the sneaking and
 * sprinting flags, the drop prompt, and the position and scale of world parts. Features are
 * switched on with toggleFromCard. Each is switched back in finally with WorldUtilitiesTest.off,
 * along with any item, fire or camera change, because the game and config are shared by every
 * test. pose parses a world part's x, y, z and scale from its frame line. coordinates reads the
 * XYZ line of the coordinates HUD.
 */
package com.renrevia.ybthebrosclient.utility;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.closeScreens;
import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.StandInGame.toggleFromCard;
import static com.renrevia.ybthebrosclient.utility.WorldUtilitiesTest.off;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Freelook, Toggle Sneak/Sprint, Drop Confirmation, Low Fire, Low Shield, Tiny and Tinier Items, Coord Faker. */
class PlayerUtilitiesTest {
    /**
     * Captures the x, y and z (sign and decimals allowed) and the unsigned scale at the end of a
     * frame line.
     */
    private static final Pattern POSE = Pattern.compile(" at (-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+) scale ([\\d.]+)$");
    /**
     * Captures the three integers of the coordinates HUD's XYZ text.
     */
    private static final Pattern XYZ = Pattern.compile("^text \"XYZ: (-?\\d+), (-?\\d+), (-?\\d+)\"");
    private final Minecraft game = StandInGame.game();

    @Test
    void freelookLooksFromBehindThenPutsThePreviousCameraBack() {
        // Starts from the front view so the test sees both the switch to the back view and the
        // return to the front view.
        game.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        try {
            toggleFromCard(UtilityModule.FREELOOK.displayName());
            assertTrue(frame().contains("world camera third_person_back"));
            toggleFromCard(UtilityModule.FREELOOK.displayName());
            assertTrue(frame().contains("world camera third_person_front"));
        } finally {
            off(UtilityModule.FREELOOK);
            game.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    @Test
    void toggleSneakSprintLatchesAPressOfSneakOrSprint() {
        try {
            // Sneak is pressed before the feature is on, and that press must not be latched.
            run("press LEFT_SHIFT", "tick");
            toggleFromCard(UtilityModule.TOGGLE_SNEAK_SPRINT.displayName());
            assertFalse(shows(frame(), "world player sneaking"), "a sneak made while off is not latched");
            // Three ticks after a press made with the feature on, sneaking still holds without the
            // key being held.
            run("press LEFT_SHIFT", "tick 3");
            assertTrue(frame().contains("world player sneaking"));
            // Pressing sprint latches sprinting and ends the latched sneak.
            run("press LEFT_CONTROL", "tick");
            List<String> frame = frame();
            assertTrue(frame.contains("world player sprinting"));
            assertFalse(frame.contains("world player sneaking"));
            toggleFromCard(UtilityModule.TOGGLE_SNEAK_SPRINT.displayName());
            // Turned off, the frame draws neither flag.
            assertFalse(shows(frame(), "world player"));
        } finally {
            off(UtilityModule.TOGGLE_SNEAK_SPRINT);
        }
    }

    @Test
    void dropConfirmationDropsOnlyOnceConfirmed() {
        try {
            toggleFromCard(UtilityModule.DROP_CONFIRMATION.displayName());
            // Gives five arrows; with the feature on, Q opens a prompt instead of dropping.
            run("give arrow 5", "press Q", "tick");
            String item = game.player.getMainHandItem().getHoverName().getString();
            // The prompt names the held item.
            assertTrue(shows(frame(), "\"" + ModTranslations.tr("screen.drop_confirmation.single", item) + "\""));
            clickText(ModTranslations.tr("screen.drop_confirmation.cancel"));
            assertNull(game.gui.screen());
            // Cancel closes the prompt and keeps all five arrows.
            assertEquals(5, game.player.getMainHandItem().getCount());
            run("press Q", "tick");
            clickText(ModTranslations.tr("screen.drop_confirmation.drop"));
            assertNull(game.gui.screen());
            // Drop drops one arrow, leaving four.
            assertEquals(4, game.player.getMainHandItem().getCount());
        } finally {
            closeScreens();
            game.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            off(UtilityModule.DROP_CONFIRMATION);
        }
    }

    @Test
    void lowFireDrawsTheFireOverlayLower() {
        try {
            // Sets the player burning so the fire overlay is drawn.
            run("fire 200");
            double[] normal = pose("world fire overlay");
            toggleFromCard(UtilityModule.LOW_FIRE.displayName());
            // With Low Fire on, the overlay's y must be more than 0.1 below the normal y.
            assertTrue(pose("world fire overlay")[1] < normal[1] - 0.1);
        } finally {
            game.player.setRemainingFireTicks(0);
            off(UtilityModule.LOW_FIRE);
        }
    }

    @Test
    void lowShieldLowersTheShieldAlone() {
        try {
            run("give shield");
            double[] normal = pose("world hand main_hand minecraft:shield");
            toggleFromCard(UtilityModule.LOW_SHIELD.displayName());
            double[] low = pose("world hand main_hand minecraft:shield");
            // Only the height drops and the scale stays the same. A sword is then drawn exactly at
            // the normal pose, so only the shield moves.
            assertTrue(low[1] < normal[1] - 0.1);
            assertEquals(normal[3], low[3]);
            run("give diamond_sword");
            assertArrayEquals(normal, pose("world hand main_hand minecraft:diamond_sword"));
        } finally {
            game.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            off(UtilityModule.LOW_SHIELD);
        }
    }

    @Test
    void tinyAndTinierItemsShrinkTheHeldItemAndExcludeLowShield() {
        String shield = "world hand main_hand minecraft:shield";
        try {
            run("give shield");
            toggleFromCard(UtilityModule.LOW_SHIELD.displayName());
            toggleFromCard(UtilityModule.TINY_ITEMS.displayName());
            // The three features exclude one another. Tiny Items turns Low Shield off and draws at
            // 0.70, and Tinier Items turns Tiny Items off and draws at 0.50. Turning Low Shield
            // back on turns Tinier Items off, and the scale returns to 1.00.
            assertEquals(0.70, pose(shield)[3]);
            assertFalse(ConfigManager.isUtilityEnabled(UtilityModule.LOW_SHIELD));
            toggleFromCard(UtilityModule.TINIER_ITEMS.displayName());
            assertEquals(0.50, pose(shield)[3]);
            assertFalse(ConfigManager.isUtilityEnabled(UtilityModule.TINY_ITEMS));
            toggleFromCard(UtilityModule.LOW_SHIELD.displayName());
            assertEquals(1.00, pose(shield)[3]);
            assertFalse(ConfigManager.isUtilityEnabled(UtilityModule.TINIER_ITEMS));
        } finally {
            game.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            ConfigManager.setUtilityEnabled(UtilityModule.TINY_ITEMS, false);
            ConfigManager.setUtilityEnabled(UtilityModule.TINIER_ITEMS, false);
            off(UtilityModule.LOW_SHIELD);
        }
    }

    @Test
    void coordFakerShowsOffsetCoordinatesRolledAnewEachTimeItIsTurnedOn() {
        // The coordinates HUD must be on for the XYZ line to be drawn.
        ConfigManager.setModuleEnabled(HudModule.COORDINATES, true);
        try {
            int[] real = coordinates();
            toggleFromCard(UtilityModule.COORD_FAKER.displayName());
            int[] first = coordinates();
            // The faked x and z are each at least 8000 from the real ones. The faked y differs
            // from the real y by between 1 and 12.
            assertTrue(Math.abs(first[0] - real[0]) >= 8000 && Math.abs(first[2] - real[2]) >= 8000, Arrays.toString(first));
            assertTrue(first[1] != real[1] && Math.abs(first[1] - real[1]) <= 12, Arrays.toString(first));
            toggleFromCard(UtilityModule.COORD_FAKER.displayName());
            assertArrayEquals(real, coordinates());
            toggleFromCard(UtilityModule.COORD_FAKER.displayName());
            // Turning the feature on again rolls a new offset, so the numbers differ from the
            // first roll.
            assertFalse(Arrays.equals(first, coordinates()));
        } finally {
            off(UtilityModule.COORD_FAKER);
            ConfigManager.setModuleEnabled(HudModule.COORDINATES, false);
        }
    }

    /** Where and how big the frame draws the first world part whose line starts so: x, y, z, scale. */
    private static double[] pose(String part) {
        // Matches the part name plus a space, so a longer name with the same start is not picked.
        // The first match wins, and a missing part fails the test with the part's name.
        String line = frame().stream().filter(drawn -> drawn.startsWith(part + " ")).findFirst().orElseThrow(() -> new AssertionError(part));
        Matcher matcher = POSE.matcher(line);
        assertTrue(matcher.find(), line);
        return new double[] {Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)),
            Double.parseDouble(matcher.group(3)), Double.parseDouble(matcher.group(4))};
    }

    private static int[] coordinates() {
        for (String line : frame()) {
            Matcher matcher = XYZ.matcher(line);
            if (matcher.find()) return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))};
        }
        // A missing XYZ line fails the test instead of returning null.
        throw new AssertionError("no coordinates drawn");
    }
}
