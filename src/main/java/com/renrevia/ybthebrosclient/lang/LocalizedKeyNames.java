/*
 * Turns a key mapping's saved form into display text. The keyboard or mouse prefix is stripped,
 * and the rest is looked up in a fixed table of mod translation keys or recognized by its shape.
 * Anything unrecognized uses the game's own translated key message. Translated names go through
 * ModTranslations.tr, so they follow the language chosen in the mod config, while letters, digits,
 * function keys and punctuation are returned as fixed characters.
 */
package com.renrevia.ybthebrosclient.lang;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;

/**
 * Produces display names for keybindings in the selected client language.
 *
 * Minecraft already stores bindings in a stable representation such as
 * {@code key.keyboard.escape}; this class only changes how that representation
 * is shown. Unknown non-standard translation keys are allowed to fall back to
 * Minecraft's own translated key message.
 */
public final class LocalizedKeyNames {
    private static final String KEYBOARD_PREFIX = "key.keyboard.";
    private static final String MOUSE_PREFIX = "key.mouse.";
    /**
     * Keys are the saved suffix after the prefix, dots included, as in "page.up". Values are
     * translation keys rather than display text, so they are resolved at each call. Map.ofEntries
     * fails at class load on a duplicate key and yields an unmodifiable map.
     */
    private static final Map<String, String> NAMED_KEY_TRANSLATIONS = Map.ofEntries(
            Map.entry("unknown", "keyname.unknown"),
            Map.entry("space", "keyname.space"),
            Map.entry("escape", "keyname.escape"),
            Map.entry("enter", "keyname.enter"),
            Map.entry("tab", "keyname.tab"),
            Map.entry("backspace", "keyname.backspace"),
            Map.entry("insert", "keyname.insert"),
            Map.entry("delete", "keyname.delete"),
            Map.entry("right", "keyname.arrow_right"),
            Map.entry("left", "keyname.arrow_left"),
            Map.entry("down", "keyname.arrow_down"),
            Map.entry("up", "keyname.arrow_up"),
            Map.entry("page.up", "keyname.page_up"),
            Map.entry("page.down", "keyname.page_down"),
            Map.entry("home", "keyname.home"),
            Map.entry("end", "keyname.end"),
            Map.entry("caps.lock", "keyname.caps_lock"),
            Map.entry("scroll.lock", "keyname.scroll_lock"),
            Map.entry("num.lock", "keyname.num_lock"),
            Map.entry("print.screen", "keyname.print_screen"),
            Map.entry("pause", "keyname.pause"),
            Map.entry("left.shift", "keyname.left_shift"),
            Map.entry("left.control", "keyname.left_control"),
            Map.entry("left.alt", "keyname.left_alt"),
            Map.entry("left.win", "keyname.left_super"),
            Map.entry("right.shift", "keyname.right_shift"),
            Map.entry("right.control", "keyname.right_control"),
            Map.entry("right.alt", "keyname.right_alt"),
            Map.entry("right.win", "keyname.right_super"),
            Map.entry("menu", "keyname.menu"),
            Map.entry("kp.decimal", "keyname.keypad_decimal"),
            Map.entry("kp.divide", "keyname.keypad_divide"),
            Map.entry("kp.multiply", "keyname.keypad_multiply"),
            Map.entry("kp.subtract", "keyname.keypad_subtract"),
            Map.entry("kp.add", "keyname.keypad_add"),
            Map.entry("kp.enter", "keyname.keypad_enter"),
            Map.entry("kp.equal", "keyname.keypad_equal")
    );

    private LocalizedKeyNames() {}

    /**
     * The checks run in order. A null or unbound mapping returns the unbound label before
     * saveString is read, and a blank saved form returns the unknown-key label. A saved form with
     * neither prefix goes straight to the game's text. For example, "key.keyboard.page.up" is
     * passed on as "page.up".
     */
    public static String displayName(KeyMapping mapping) {
        if (mapping == null || mapping.isUnbound()) return ModTranslations.tr("screen.settings.unbound");
        String saved = mapping.saveString();
        if (saved == null || saved.isBlank()) return ModTranslations.tr("keyname.unknown");
        if (saved.startsWith(KEYBOARD_PREFIX)) {
            return keyboardName(saved.substring(KEYBOARD_PREFIX.length()), mapping);
        }
        if (saved.startsWith(MOUSE_PREFIX)) {
            return mouseName(saved.substring(MOUSE_PREFIX.length()), mapping);
        }
        return mapping.getTranslatedKeyMessage().getString();
    }

    /**
     * The named table is tried first. A single letter or digit is uppercased, so "a" becomes "A".
     */
    private static String keyboardName(String code, KeyMapping mapping) {
        String translated = NAMED_KEY_TRANSLATIONS.get(code);
        if (translated != null) return ModTranslations.tr(translated);
        if (code.length() == 1 && Character.isLetterOrDigit(code.charAt(0))) {
            return code.toUpperCase(Locale.ROOT);
        }
        // Matches f1 through f25 only: "f13" becomes "F13", while "f26" falls through to the
        // switch and then to the game's text.
        if (code.matches("f(?:[1-9]|1[0-9]|2[0-5])")) return code.toUpperCase(Locale.ROOT);
        if (code.matches("kp\\.[0-9]")) {
            // For "kp.5", substring(3) is "5", which is passed as the format argument of the
            // keypad-number pattern.
            return ModTranslations.tr("keyname.keypad_number", code.substring(3));
        }
        // Punctuation maps to the same literal character in every language. Any other suffix uses
        // the game's translated message.
        return switch (code) {
            case "apostrophe" -> "'";
            case "comma" -> ",";
            case "minus" -> "-";
            case "period" -> ".";
            case "slash" -> "/";
            case "semicolon" -> ";";
            case "equal" -> "=";
            case "left.bracket" -> "[";
            case "backslash" -> "\\";
            case "right.bracket" -> "]";
            case "grave.accent" -> "`";
            default -> mapping.getTranslatedKeyMessage().getString();
        };
    }

    /**
     * Left, right and middle get translated names. A digits-only suffix such as "4" is formatted
     * into the mouse-button pattern, and anything else uses the game's text.
     */
    private static String mouseName(String code, KeyMapping mapping) {
        return switch (code) {
            case "left" -> ModTranslations.tr("keyname.mouse_left");
            case "right" -> ModTranslations.tr("keyname.mouse_right");
            case "middle" -> ModTranslations.tr("keyname.mouse_middle");
            default -> code.matches("[0-9]+")
                    ? ModTranslations.tr("keyname.mouse_button", code)
                    : mapping.getTranslatedKeyMessage().getString();
        };
    }
}
