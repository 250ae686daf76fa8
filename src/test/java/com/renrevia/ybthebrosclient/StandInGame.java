package com.renrevia.ybthebrosclient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.renrevia.ybthebrosclient.lang.ModTranslations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Commands;
import net.minecraft.client.main.Main;

/** Starts the stand-in game with the mod once per test run, in a fresh game directory, and drives it with its commands. */
public final class StandInGame {
    private static final Pattern TEXT = Pattern.compile("^text \"(.*)\" at (-?\\d+),(-?\\d+)");
    private static Minecraft game;

    private StandInGame() {
    }

    public static synchronized Minecraft game() {
        if (game == null) {
            Path directory = Path.of(System.getProperty("standin.gameDir", "target/test-run"));
            deleteTree(directory);
            game = Main.start("--gameDir", directory.toString(), "--username", "Tester");
        }
        return game;
    }

    /** Runs each command in order and returns everything they printed. */
    public static List<String> run(String... commands) {
        game();
        List<String> output = new ArrayList<>();
        for (String command : commands) output.addAll(Commands.run(command));
        return output;
    }

    public static List<String> frame() {
        return run("frame");
    }

    public static boolean shows(List<String> frame, String text) {
        return frame.stream().anyMatch(line -> line.contains(text));
    }

    /** Where the current frame last draws a text that shows the label, whole or cut short with "...". */
    public static int[] textAt(String label) {
        int[] found = null;
        for (String line : frame()) {
            Matcher matcher = TEXT.matcher(line);
            if (!matcher.find()) continue;
            String shown = matcher.group(1);
            boolean cut = shown.endsWith("...") && shown.length() > 3 && label.startsWith(shown.substring(0, shown.length() - 3));
            if (shown.equals(label) || cut) found = new int[] {Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))};
        }
        if (found == null) throw new AssertionError("Nothing on screen shows " + label);
        return found;
    }

    /** Clicks a drawn label, as a player clicks the button or card that holds it. */
    public static void clickText(String label) {
        int[] at = textAt(label);
        run("click " + (at[0] + 2) + " " + (at[1] + 3));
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
        run("type " + displayName, "wait 200");
        clickText(displayName);
        run("press ESCAPE", "press ESCAPE", "tick");
    }

    private static void deleteTree(Path directory) {
        if (!Files.exists(directory)) return;
        try (Stream<Path> paths = Files.walk(directory)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
