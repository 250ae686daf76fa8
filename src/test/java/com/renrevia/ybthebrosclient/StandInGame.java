package com.renrevia.ybthebrosclient;

import com.renrevia.standin.ServicesServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Commands;
import net.minecraft.client.main.Main;

/**
 * Starts the stand-in game with the mod and the stand-in outside servers once per test run, in a fresh
 * game directory, and drives it with its commands.
 */
public final class StandInGame {
    private static Minecraft game;

    private StandInGame() {
    }

    public static synchronized Minecraft game() {
        if (game == null) {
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
            if (System.currentTimeMillis() > end) return false;
            run("tick", "wait 20");
        }
        return true;
    }

    /** How many requests to the stand-in servers since the log had that size start with this ("POST api.sk1er.club/levelheadv8"). */
    public static long asked(int from, String request) {
        List<String> log = services().log();
        return log.subList(from, log.size()).stream().filter(line -> line.startsWith(request)).count();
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
