package net.minecraft.locale;

import net.minecraft.network.chat.Component;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the game's language table: the en_us.json of each loaded namespace, read from the
 * class path. A missing key reads as the key itself, as in the game.
 */
public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    public void load(String namespace) {
        try (InputStream stream = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (stream == null) return;
            Map<String, String> loaded = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
            if (loaded != null) entries.putAll(loaded);
        } catch (Exception exception) {
            throw new IllegalStateException("Broken language file of " + namespace, exception);
        }
    }

    public String format(String key, Object... arguments) {
        String pattern = entries.getOrDefault(key, key);
        if (arguments == null || arguments.length == 0) return pattern;
        Object[] plain = new Object[arguments.length];
        for (int index = 0; index < arguments.length; index++) {
            plain[index] = arguments[index] instanceof Component component ? component.getString() : arguments[index];
        }
        try {
            // Any Java pattern such as %d works here, while the game accepts only %s, %1$s and %%.
            return String.format(Locale.ROOT, pattern, plain);
        } catch (RuntimeException exception) {
            return pattern;
        }
    }
}
