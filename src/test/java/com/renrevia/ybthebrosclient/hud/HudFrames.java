/*
 * Shared helpers for the HUD tests: scoped module enabling, a scoped mob under the crosshair, and
 * builders and parsers for the frame lines StandInGame records. with and withMob undo their change
 * in finally blocks, so a failing body still leaves the game as it found it. text and fill build
 * the exact line prefixes the tests search for, and numbers turns a translation template into a
 * regex that reads back the numbers drawn in it.
 */
package com.renrevia.ybthebrosclient.hud;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

/** What the HUD tests share: a module turned on for a while, a mob under the crosshair, and reading frame lines. */
final class HudFrames {
    /**
     * Like Runnable but allowed to throw checked exceptions, so test bodies can call methods that
     * throw without wrapping them.
     */
    interface Body {
        void run() throws Exception;
    }

    private HudFrames() {
    }

    /** Runs the body with the module on, then turns it off again. */
    static void with(HudModule module, Body body) throws Exception {
        ConfigManager.setModuleEnabled(module, true);
        try {
            body.run();
        } finally {
            // The module is turned off even if the body throws.
            ConfigManager.setModuleEnabled(module, false);
        }
    }

    /** Runs the body with a new mob of that name under the crosshair, then takes it away. */
    static void withMob(String name, Body body) throws Exception {
        Minecraft game = StandInGame.game();
        // The mob command leaves the new mob as the game's hitResult, which is where it is read
        // from next.
        StandInGame.run("mob " + name);
        Entity mob = ((EntityHitResult) game.hitResult).getEntity();
        try {
            body.run();
        } finally {
            mob.discard();
            // Clearing the hit result and ticking lets the HUD see that no target remains before
            // the next check.
            game.hitResult = null;
            StandInGame.run("tick");
        }
    }

    /** The start of a frame line drawing exactly this text. */
    static String text(String shown) {
        return "text \"" + shown + "\"";
    }

    static String fill(int x1, int y1, int x2, int y2, int color) {
        // Builds lines such as fill 1,2..3,4 #FF00FF00: the colour is written as eight upper-case
        // hex digits, and Locale.ROOT keeps the digits plain whatever the default locale is.
        return String.format(Locale.ROOT, "fill %d,%d..%d,%d #%08X", x1, y1, x2, y2, color);
    }

    /** The numbers shown by the drawn text of that translation with that many number arguments, or null when none is drawn. */
    static long[] numbers(List<String> frame, String key, int count) {
        Object[] markers = new Object[count];
        // Markers start at 987650 and rise by one, so none is a substring of another and each can
        // be found in the formatted text.
        for (int index = 0; index < count; index++) markers[index] = 987650 + index;
        // Formatting the translation with the markers puts each number where the language file
        // places it, and Pattern.quote makes the rest of the text match literally.
        String pattern = Pattern.quote(ModTranslations.tr(key, markers));
        // Each marker is replaced by \E(\d+)\Q, which closes the literal quote, adds a digit group
        // and reopens the quote. A template like "%s MB" becomes \Q\E(\d+)\Q MB\E. Only runs of
        // digits match, so a negative or decimal number is not read.
        for (Object marker : markers) pattern = pattern.replace(marker.toString(), "\\E(\\d+)\\Q");
        // The pattern is anchored to the start of a text line and ends at the closing quote, so a
        // line whose text only contains the translation does not match.
        Pattern drawn = Pattern.compile("^" + Pattern.quote("text \"") + pattern + "\"");
        for (String line : frame) {
            Matcher matcher = drawn.matcher(line);
            if (!matcher.find()) continue;
            long[] values = new long[count];
            // Groups are numbered from 1, in the order the numbers appear in the drawn text.
            for (int index = 0; index < count; index++) values[index] = Long.parseLong(matcher.group(index + 1));
            return values;
        }
        // null when no line matches, which the callers test with assertNotNull or use directly.
        return null;
    }
}
