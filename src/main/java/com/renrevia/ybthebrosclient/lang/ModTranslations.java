/*
 * Resolves translation keys to text for the language chosen in the mod config. Each language's
 * JSON object of string pairs is read from the mod resources on first use and cached. A lookup
 * tries the selected language, then English, then returns the key itself. tr also applies format
 * arguments and logs each failing language and key pair at most once.
 */
package com.renrevia.ybthebrosclient.lang;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.config.ConfigManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads client-side translations from the mod resources. English is used as
 * the fallback for keys missing from the selected language.
 */
public final class ModTranslations {
    private static final Gson GSON = new Gson();
    private static final Type STRING_MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();
    /**
     * Keyed by normalized language code. A missing or unreadable resource caches an empty map, so
     * its load and log line happen only once per code.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();
    /**
     * Holds "code:key" entries that have already produced a format warning.
     */
    private static final Set<String> FORMAT_FAILURES = ConcurrentHashMap.newKeySet();

    private ModTranslations() {}

    public static String tr(String key, Object... arguments) {
        ClientLanguage language = ConfigManager.selectedLanguage();
        String pattern = find(language.code(), key);
        // With no arguments the pattern is returned unformatted, so a literal % in such text is
        // never treated as a format sign.
        if (arguments == null || arguments.length == 0) return pattern;
        try {
            // Locale.ROOT keeps number formatting the same in every language. If a pattern does
            // not fit its arguments, such as %d given a string, the raw pattern is returned.
            return String.format(Locale.ROOT, pattern, arguments);
        } catch (RuntimeException exception) {
            String warningKey = language.code() + ":" + key;
            // add returns false for an entry already present, which suppresses repeat warnings.
            if (FORMAT_FAILURES.add(warningKey)) {
                RenreViaClient.LOGGER.warn("Invalid translation format for key {} in {}. Further repeats are suppressed.", key, language.code(), exception);
            }
            return pattern;
        }
    }

    public static String find(String languageCode, String key) {
        String safeKey = key == null ? "" : key;
        Map<String, String> selected = translations(languageCode);
        String value = selected.get(safeKey);
        if (value != null) return value;
        Map<String, String> english = translations(ClientLanguage.ENGLISH.code());
        // A key missing from English too is returned as is, so a gap shows the key name instead of
        // null.
        return english.getOrDefault(safeKey, safeKey);
    }

    private static Map<String, String> translations(String languageCode) {
        // Going through fromCode maps unknown codes to en_us. The cache therefore has at most one
        // entry per enum constant, and resource paths are built only from enum codes.
        String normalizedCode = ClientLanguage.fromCode(languageCode).code();
        return CACHE.computeIfAbsent(normalizedCode, ModTranslations::load);
    }

    private static Map<String, String> load(String languageCode) {
        String resourcePath = "/assets/ybthebrosclient/lang/" + languageCode + ".json";
        try (InputStream stream = RenreViaClient.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                RenreViaClient.LOGGER.warn("Translation resource not found: {}", resourcePath);
                return Collections.emptyMap();
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                Map<String, String> loaded = GSON.fromJson(reader, STRING_MAP_TYPE);
                // Gson returns null for an empty document, which becomes an empty map. Otherwise
                // the result is copied into an unmodifiable map.
                return loaded == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(loaded));
            }
        } catch (Exception exception) {
            RenreViaClient.LOGGER.error("Could not load translation resource {}.", resourcePath, exception);
            return Collections.emptyMap();
        }
    }
}
