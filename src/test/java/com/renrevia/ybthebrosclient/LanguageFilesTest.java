/*
 * Loads each bundled language file with a strict Gson reader and compares it with English. It must
 * have exactly the same keys, and every text must contain the same format specifiers, in the same
 * order, as its English counterpart.
 */
package com.renrevia.ybthebrosclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.Strictness;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.renrevia.ybthebrosclient.lang.ClientLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LanguageFilesTest {
    /**
     * Matches printf-style specifiers with an optional precision, such as %s, %d, %.1f and %%.
     * Specifiers with an argument index, such as %1$s, are not matched.
     */
    private static final Pattern SPECIFIER = Pattern.compile("%(\\.\\d+)?[a-zA-Z%]");

    /** Only the files already there are checked, so a language whose file is still missing is skipped. */
    @Test
    void everyLanguageFileHasTheEnglishKeysAndFormatSpecifiersInOrder() throws IOException {
        Map<String, String> english = read(ClientLanguage.ENGLISH);
        for (ClientLanguage language : ClientLanguage.values()) {
            Map<String, String> texts = read(language);
            if (texts == null) continue;
            // Comparing whole key sets catches both missing and extra keys. The language code is
            // the failure message.
            assertEquals(english.keySet(), texts.keySet(), language.code());
            // Order matters here: an English "%s of %d" against a translated "%d of %s" fails.
            english.forEach((key, text) -> assertEquals(specifiers(text), specifiers(texts.get(key)), language.code() + " " + key));
        }
    }

    /** The file strictly parsed (a repeated key fails too), or null where there is none. */
    private static Map<String, String> read(ClientLanguage language) throws IOException {
        // Looked up on the classpath as a resource path built from the language code. A null
        // stream means the language has no file.
        try (InputStream stream = ClientLanguage.class.getResourceAsStream("/assets/ybthebrosclient/lang/" + language.code() + ".json")) {
            if (stream == null) return null;
            JsonReader reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // STRICT rejects lenient JSON such as comments, unquoted names and single-quoted
            // strings.
            reader.setStrictness(Strictness.STRICT);
            Map<String, String> texts = new Gson().getAdapter(new TypeToken<Map<String, String>>() {}).read(reader);
            // Requires the reader to be at the end of the input, so any content after the
            // top-level object fails the test.
            assertEquals(JsonToken.END_DOCUMENT, reader.peek(), language.code());
            return texts;
        }
    }

    private static List<String> specifiers(String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = SPECIFIER.matcher(text);
        while (matcher.find()) found.add(matcher.group());
        return found;
    }
}
