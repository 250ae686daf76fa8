package net.minecraft.client.main;

import com.renrevia.standin.ServicesServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;

import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * Stand-in for the game's start: the loader reads the mods, the game is created, the client entrypoints
 * run, the player joins a world (or the server named by --server), and then each line of standard input
 * is one command (see {@link Commands}); what a command prints goes to standard output.
 * Arguments: --gameDir (default: the standin.gameDir property, else run), --username, --server, and
 * --services, which first starts the stand-in outside servers ({@link ServicesServer}).
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        start(args);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.trim().equals("quit")) break;
            for (String output : Commands.run(line)) System.out.println(output);
            System.out.flush();
        }
        ServicesServer.stop();
    }

    public static Minecraft start(String... args) {
        Map<String, String> options = new HashMap<>();
        for (int index = 0; index < args.length; index++) {
            boolean flag = index + 1 == args.length || args[index + 1].startsWith("--");
            options.put(args[index].replaceFirst("^--", ""), flag ? "true" : args[++index]);
        }
        if (options.containsKey("services")) ServicesServer.start();
        Path gameDir = Path.of(options.getOrDefault("gameDir", System.getProperty("standin.gameDir", "run")));
        String username = options.getOrDefault("username", "Player");
        BuiltInRegistries.bootstrap();
        FabricLoaderImpl.INSTANCE.load(gameDir);
        for (String modId : FabricLoaderImpl.INSTANCE.modIds()) Language.getInstance().load(modId);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        Minecraft minecraft = new Minecraft(FabricLoaderImpl.INSTANCE.getGameDir(), new User(username, id, options.getOrDefault("accessToken", "0")));
        FabricLoaderImpl.INSTANCE.invokeClientEntrypoints();
        minecraft.options.load();
        if (!minecraft.options.resourcePacks.isEmpty()) minecraft.getResourcePackRepository().setSelected(minecraft.options.resourcePacks);
        minecraft.reloadResourcePacks();
        minecraft.joinWorld(options.get("server"));
        // As the loader does once the game is up: every mixin target is loaded now, so a mixin that
        // cannot apply stops the start here rather than later.
        MixinEnvironment.getCurrentEnvironment().audit();
        return minecraft;
    }
}
