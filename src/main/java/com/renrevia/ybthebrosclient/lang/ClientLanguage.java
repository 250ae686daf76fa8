/*
 * Lists the client languages the mod can show, each with a lowercase locale code and a name
 * written in that language. ModTranslations builds its resource path from the code, and fromCode
 * turns loosely written input into one of these constants.
 */
package com.renrevia.ybthebrosclient.lang;

import java.util.Locale;

/**
 * Stores one client-local text language.
 */
public enum ClientLanguage {
    ENGLISH("en_us", "English"),
    GERMAN("de_de", "Deutsch"),
    FRENCH("fr_fr", "Français"),
    SPANISH("es_es", "Español"),
    RUSSIAN("ru_ru", "Русский"),
    TURKISH("tr_tr", "Türkçe"),
    PORTUGUESE_BRAZIL("pt_br", "Português (Brasil)"),
    PORTUGUESE_PORTUGAL("pt_pt", "Português (Portugal)"),
    POLISH("pl_pl", "Polski"),
    HINDI("hi_in", "हिन्दी"),
    FINNISH("fi_fi", "Suomi"),
    SWEDISH("sv_se", "Svenska"),
    JAPANESE("ja_jp", "日本語"),
    CHINESE_SIMPLIFIED("zh_cn", "简体中文");

    private final String code;
    private final String nativeName;

    ClientLanguage(String code, String nativeName) {
        this.code = code;
        this.nativeName = nativeName;
    }

    public String code() {
        return code;
    }

    public String nativeName() {
        return nativeName;
    }

    /**
     * Input is trimmed, lowercased and has dashes turned into underscores, then matched in
     * declaration order against each full code or its two-letter prefix. So "PT-pt" gives
     * PORTUGUESE_PORTUGAL, "pt" gives PORTUGUESE_BRAZIL because that constant comes first, and
     * null or unmatched input gives ENGLISH.
     */
    public static ClientLanguage fromCode(String rawCode) {
        if (rawCode != null) {
            String normalized = rawCode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
            for (ClientLanguage language : values()) {
                if (language.code.equals(normalized) || language.code.substring(0, 2).equals(normalized)) {
                    return language;
                }
            }
        }
        return ENGLISH;
    }
}
