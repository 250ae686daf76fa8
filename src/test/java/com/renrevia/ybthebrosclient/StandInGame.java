/*
 * Every helper calls game first and then issues text commands through Commands.run, which returns
 * the lines they printed. Frame helpers search those lines and parse text entries of the form text
 * "label" at x,y, and clicks land a few pixels inside a label. One instance serves every test, so
 * tests must undo the settings they change.
 */
package com.renrevia.ybthebrosclient;

import com.renrevia.standin.ServicesServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.renrevia.ybthebrosclient.lang.ModTranslations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Commands;
import net.minecraft.client.main.Main;

/**
 * Starts the stand-in game with the mod and the stand-in outside servers once per test run, in a fresh
 * game directory, and drives it with its commands.
 */
public final class StandInGame {
    /**
     * Captures the label and its x and y from a frame line. The label group is greedy, so a label
     * containing quotes is still read up to the last quote before " at ".
     */
    private static final Pattern TEXT = Pattern.compile("^text \"(.*)\" at (-?\\d+),(-?\\d+)");
    /**
     * Set by the first call to game and never reset.
     */
    private static Minecraft game;

    private StandInGame() {
    }

    /**
     * Synchronized, so two threads making the first call cannot start two games.
     */
    public static synchronized Minecraft game() {
        if (game == null) {
            // The directory comes from the standin.gameDir property, with target/test-run as the
            // default.
            Path directory = Path.of(System.getProperty("standin.gameDir", "target/test-run"));
            deleteTree(directory);
            game = Main.start("--gameDir", directory.toString(), "--username", "Tester", "--services");
        }
        return game;
    }

    /** Runs each command in order and returns everything they printed. */
    public static List<String> run(String... commands) {
        game();
        List<String> output = new ArrayList<>();
        // Output is gathered across all commands in order, so callers can search it as one frame.
        for (String command : commands) output.addAll(Commands.run(command));
        return output;
    }

    public static ServicesServer services() {
        game();
        return ServicesServer.start();
    }

    /** Runs ticks, letting real time pass between them, until the condition holds (true) or the time is up (false). */
    public static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each tick, so one that already holds returns true at
            // once without running a tick.
            if (System.currentTimeMillis() > end) return false;
            run("tick", "wait 20");
        }
        return true;
    }

    /** How many requests to the stand-in servers since the log had that size start with this ("POST api.sk1er.club/levelheadv8"). */
    public static long asked(int from, String request) {
        List<String> log = services().log();
        // from is a log index, so callers record the log's size before acting and count only the
        // requests made after that point.
        return log.subList(from, log.size()).stream().filter(line -> line.startsWith(request)).count();
    }

    public static List<String> frame() {
        return run("frame");
    }

    public static boolean shows(List<String> frame, String text) {
        // Matches any line that contains the text, so a text also matches longer lines around it.
        // showsText is the exact form.
        return frame.stream().anyMatch(line -> line.contains(text));
    }

    /** Whether the frame draws exactly this text, not only a text containing it. */
    public static boolean showsText(List<String> frame, String text) {
        // Anchored at the start of a text line and closed by the quote, so "Set" does not match a
        // drawn "Settings".
        return frame.stream().anyMatch(line -> line.startsWith("text \"" + text + "\" at "));
    }

    /** Where the current frame last draws a text that shows the label, whole or cut short with "...". */
    public static int[] textAt(String label) {
        int[] found = null;
        for (String line : frame()) {
            Matcher matcher = TEXT.matcher(line);
            if (!matcher.find()) continue;
            String shown = matcher.group(1);
            // A cut label such as "Sett..." matches "Settings" because the part before the dots is
            // a prefix of it. The length check stops a bare "..." from matching every label.
            boolean cut = shown.endsWith("...") && shown.length() > 3 && label.startsWith(shown.substring(0, shown.length() - 3));
            if (shown.equals(label) || cut) found = new int[] {Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))};
        }
        // Naming the open screen in the error shows where the label was looked for.
        if (found == null) throw new AssertionError("Nothing on screen shows " + label + " in " + game.gui.screen());
        return found;
    }

    /** Clicks a drawn label, as a player clicks the button or card that holds it. */
    public static void clickText(String label) {
        int[] at = textAt(label);
        // Offsets of 2 and 3 put the click just inside the text's top-left corner, within the
        // button or card that holds it.
        run("click " + (at[0] + 2) + " " + (at[1] + 3));
    }

    /** Presses Escape until no screen is open, as a player leaves nested menus. */
    public static void closeScreens() {
        // At most five presses, so a screen that ignores Escape cannot keep this looping.
        for (int press = 0; press < 5 && game().gui.screen() != null; press++) run("press ESCAPE", "tick");
    }

    /** Opens the module manager from the client menu, as a player does. */
    public static void openModuleManager() {
        run("press RIGHT_SHIFT", "tick", "wait 250");
        clickText(ModTranslations.tr("screen.client_menu.modules"));
        run("wait 220");
    }

    /** Toggles a module from its card in the module manager, found with the search, then closes the screens. */
    public static void toggleFromCard(String displayName) {
        openModuleManager();
        clickText(ModTranslations.tr("screen.modules.search"));
        // Typing the name filters the cards so the wanted one is on screen, and the wait lets the
        // list update.
        run("type " + displayName, "wait 200");
        clickText(displayName);
        closeScreens();
    }

    private static void deleteTree(Path directory) {
        if (!Files.exists(directory)) return;
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        } catch (IOException exception) {
            // Wrapped unchecked so game need not declare IOException. A failed delete stops
            // start-up.
            throw new IllegalStateException(exception);
        }
    }
}
