package com.renrevia.ybthebrosclient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Commands;
import net.minecraft.client.main.Main;

/** Starts the stand-in game with the mod once per test run, in a fresh game directory, and drives it with its commands. */
public final class StandInGame {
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

    private static void deleteTree(Path directory) {
        if (!Files.exists(directory)) return;
        try (Stream<Path> paths = Files.walk(directory)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
