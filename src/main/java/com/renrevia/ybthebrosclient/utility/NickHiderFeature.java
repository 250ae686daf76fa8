/*
 * Removes the local player's name, and optionally every online player's name, from plain strings,
 * chat components and formatted character sequences before they are shown, unless the feature is
 * off or one of this mod's own screens is open. Target names come from the game profile, the login
 * user and the tab list, are deduplicated ignoring case, and are cached for a short time in
 * volatile fields shared across threads. Strings are searched directly, while components are
 * flattened into per-codepoint glyphs that keep their style, so removal works across style changes
 * and the survivors are regrouped into styled runs.
 */
package com.renrevia.ybthebrosclient.utility;

import com.renrevia.ybthebrosclient.config.ConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class NickHiderFeature {
    /**
     * 250 ms expressed in nanoseconds; the target list is rebuilt at most this often unless the
     * own-only setting changes or the cache is invalidated.
     */
    private static final long TARGET_CACHE_NANOS = 250_000_000L;

    private static volatile List<NameTarget> cachedTargets = List.of();
    private static volatile long refreshTargetsAfterNanos;
    private static volatile boolean cachedOwnOnly = true;

    private NickHiderFeature() {}

    public static boolean enabled() {
        return ConfigManager.isUtilityEnabled(UtilityModule.NICK_HIDER);
    }

    /**
     * Screens whose class lives in this mod's screen package, or a subpackage of it, show real
     * names, so every hide method returns its input unchanged while one is open.
     */
    public static boolean isClientMenuOpen() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gui == null) return false;
        Screen currentScreen = client.gui.screen();
        if (currentScreen == null) return false;
        String packageName = currentScreen.getClass().getPackage() == null
                ? ""
                : currentScreen.getClass().getPackage().getName();
        return packageName.equals("com.renrevia.ybthebrosclient.screen")
                || packageName.startsWith("com.renrevia.ybthebrosclient.screen.");
    }

    /**
     * Each target is deleted, not masked: with target "Steve", "Hi Steve!" becomes "Hi !". Targets
     * are applied one after another to the result of the previous one.
     */
    public static String hide(String input) {
        if (input == null || input.isEmpty() || !enabled() || isClientMenuOpen()) return input;

        List<NameTarget> targets = targets();
        if (targets.isEmpty()) return input;

        String result = input;
        for (NameTarget target : targets) {
            result = replaceBoundedIgnoreCase(result, target.realName(), "");
        }
        return result;
    }

    /**
     * The component is flattened to visual-order text; the identity check relies on
     * hide(FormattedCharSequence) returning its own argument when nothing matched, so unchanged
     * components are returned as the same object.
     */
    public static Component hide(Component input) {
        if (input == null || !enabled() || isClientMenuOpen()) return input;
        FormattedCharSequence original = input.getVisualOrderText();
        FormattedCharSequence hidden = hide(original);
        if (hidden == original) return input;
        return componentFromSequence(hidden);
    }

    public static FormattedCharSequence hide(FormattedCharSequence input) {
        if (input == null || !enabled() || isClientMenuOpen()) return input;

        List<NameTarget> targets = targets();
        if (targets.isEmpty()) return input;

        List<Glyph> source = toGlyphs(input);
        if (source.isEmpty()) return input;

        List<Glyph> current = source;
        boolean changed = false;
        for (NameTarget target : targets) {
            List<Glyph> next = replaceGlyphTarget(current, target);
            // replaceGlyphTarget returns the very list it was given when it finds no match, so
            // reference inequality means at least one glyph was removed.
            if (next != current) {
                current = next;
                changed = true;
            }
        }
        if (!changed) return input;
        return sequenceFromGlyphs(List.copyOf(current));
    }

    public static boolean shouldHidePlayer(AbstractClientPlayer player) {
        if (player == null || !enabled() || isClientMenuOpen()) return false;
        // With own-only off, every player passed in is hidden; otherwise only the local player,
        // matched by identity or by UUID.
        if (!ConfigManager.nickHiderOwnOnly()) return true;

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return false;
        return player == client.player || player.getUUID().equals(client.player.getUUID());
    }

    /**
     * Resets the deadline that targets() compares System.nanoTime() against, so a later call
     * rebuilds the list instead of using the cached one.
     */
    public static void invalidateCache() {
        refreshTargetsAfterNanos = 0L;
    }

    /**
     * The first check runs without a lock on the volatile snapshot; the second, inside the lock,
     * stops several threads that saw a stale cache from all rebuilding it.
     */
    private static List<NameTarget> targets() {
        boolean ownOnly = ConfigManager.nickHiderOwnOnly();
        long now = System.nanoTime();
        List<NameTarget> snapshot = cachedTargets;
        if (ownOnly == cachedOwnOnly && now < refreshTargetsAfterNanos) return snapshot;

        synchronized (NickHiderFeature.class) {
            ownOnly = ConfigManager.nickHiderOwnOnly();
            now = System.nanoTime();
            if (ownOnly == cachedOwnOnly && now < refreshTargetsAfterNanos) return cachedTargets;
            cachedTargets = buildTargets(ownOnly);
            cachedOwnOnly = ownOnly;
            refreshTargetsAfterNanos = now + TARGET_CACHE_NANOS;
            return cachedTargets;
        }
    }

    /**
     * Local names are added from the profile and the user regardless of ownOnly; tab-list entries
     * are added only when they equal the local name ignoring case, or when ownOnly is false. Each
     * source sits in its own try so a failure in one still leaves the others' names.
     */
    private static List<NameTarget> buildTargets(boolean ownOnly) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return List.of();

        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        String localProfileName = null;
        try {
            if (client.getGameProfile() != null) {
                localProfileName = normalizeName(client.getGameProfile().name());
                putName(names, localProfileName);
            }
        } catch (RuntimeException ignored) {
            // Ignored; the remaining name sources are still tried.
        }
        try {
            if (client.getUser() != null) {
                String userName = normalizeName(client.getUser().getName());
                if (localProfileName == null) localProfileName = userName;
                putName(names, userName);
            }
        } catch (RuntimeException ignored) {
            // Ignored; the remaining name sources are still tried.
        }

        ClientPacketListener connection = client.getConnection();
        if (connection != null) {
            try {
                for (PlayerInfo info : connection.getOnlinePlayers()) {
                    if (info == null || info.getProfile() == null) continue;
                    String playerName = normalizeName(info.getProfile().name());
                    if (playerName == null) continue;
                    boolean local = localProfileName != null && playerName.equalsIgnoreCase(localProfileName);
                    if (local || !ownOnly) putName(names, playerName);
                }
            } catch (RuntimeException ignored) {
                // Ignored; names collected so far are kept.
            }
        }

        List<NameTarget> result = new ArrayList<>(names.size());
        for (String name : names.keySet()) {
            result.add(new NameTarget(name));
        }
        // Longest names come first; the sort is stable, so names of equal length keep the order in
        // which they were collected.
        result.sort(Comparator.comparingInt((NameTarget value) -> value.realName().length()).reversed());
        return List.copyOf(result);
    }

    /**
     * A linear, case-insensitive scan keeps the first spelling seen, so "Steve" followed by
     * "STEVE" stores only "Steve". The map values are unused.
     */
    private static void putName(Map<String, String> names, String name) {
        if (name == null) return;
        for (String existing : names.keySet()) {
            if (existing.equalsIgnoreCase(name)) return;
        }
        names.put(name, "");
    }

    private static String normalizeName(String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * A match counts only when the characters on both sides are not username characters, so needle
     * "steve" is not removed from "Steve_2" or "xsteve". After a match the scan jumps past it, and
     * the builder is created only on the first match so inputs without one are returned as the
     * same object.
     */
    private static String replaceBoundedIgnoreCase(String input, String needle, String replacement) {
        if (needle == null || needle.isEmpty() || input.length() < needle.length()) return input;

        StringBuilder out = null;
        int copyFrom = 0;
        int i = 0;
        int lastStart = input.length() - needle.length();
        while (i <= lastStart) {
            if (input.regionMatches(true, i, needle, 0, needle.length())
                    && isBoundaryBefore(input, i)
                    && isBoundaryAfter(input, i + needle.length())) {
                if (out == null) out = new StringBuilder(input.length() + Math.max(0, replacement.length() - needle.length()));
                out.append(input, copyFrom, i).append(replacement);
                i += needle.length();
                copyFrom = i;
            } else {
                i++;
            }
        }
        if (out == null) return input;
        out.append(input, copyFrom, input.length());
        return out.toString();
    }

    private static List<Glyph> toGlyphs(FormattedCharSequence input) {
        List<Glyph> source = new ArrayList<>();
        // accept returns false if a consumer stopped early; a partial read is reported as an empty
        // list, which callers treat as nothing to change.
        boolean fullyRead = input.accept((position, style, codepoint) -> {
            source.add(new Glyph(style, codepoint));
            return true;
        });
        return fullyRead ? source : List.of();
    }

    private static List<Glyph> replaceGlyphTarget(List<Glyph> source, NameTarget target) {
        int[] username = target.realName().codePoints().toArray();
        if (username.length == 0 || source.size() < username.length) return source;

        int firstMatch = findMatch(source, username, 0);
        if (firstMatch < 0) return source;

        List<Glyph> hidden = new ArrayList<>(source.size());
        int cursor = 0;
        int match = firstMatch;
        // Matches found from the cursor onward never overlap; the glyphs between matches are
        // copied and the matched runs are dropped.
        while (match >= 0) {
            hidden.addAll(source.subList(cursor, match));
            cursor = match + username.length;
            match = findMatch(source, username, cursor);
        }
        hidden.addAll(source.subList(cursor, source.size()));
        return hidden;
    }

    private static int findMatch(List<Glyph> source, int[] username, int startAt) {
        int lastStart = source.size() - username.length;
        for (int start = Math.max(0, startAt); start <= lastStart; start++) {
            if (!isBoundaryBefore(source, start)) continue;
            boolean matches = true;
            for (int i = 0; i < username.length; i++) {
                // Case folding covers only ASCII A-Z, so any other codepoint must match the name
                // exactly.
                if (!sameAsciiIgnoreCase(source.get(start + i).codepoint(), username[i])) {
                    matches = false;
                    break;
                }
            }
            if (matches && isBoundaryAfter(source, start + username.length)) return start;
        }
        return -1;
    }

    private static boolean sameAsciiIgnoreCase(int left, int right) {
        // Only uppercase ASCII letters are shifted to lowercase, e.g. 'S' (83) becomes 's' (115)
        // by adding 32.
        if (left == right) return true;
        if (left >= 'A' && left <= 'Z') left += 'a' - 'A';
        if (right >= 'A' && right <= 'Z') right += 'a' - 'A';
        return left == right;
    }

    private static boolean isBoundaryBefore(List<Glyph> source, int start) {
        return start <= 0 || !isUsernameCharacter(source.get(start - 1).codepoint());
    }

    private static boolean isBoundaryAfter(List<Glyph> source, int endExclusive) {
        return endExclusive >= source.size() || !isUsernameCharacter(source.get(endExclusive).codepoint());
    }

    private static boolean isBoundaryBefore(String source, int start) {
        return start <= 0 || !isUsernameCharacter(source.charAt(start - 1));
    }

    private static boolean isBoundaryAfter(String source, int endExclusive) {
        return endExclusive >= source.length() || !isUsernameCharacter(source.charAt(endExclusive));
    }

    /**
     * Username characters are ASCII letters, digits and underscore; anything else, including
     * spaces and punctuation, counts as a boundary.
     */
    private static boolean isUsernameCharacter(int codepoint) {
        return codepoint == '_'
                || (codepoint >= '0' && codepoint <= '9')
                || (codepoint >= 'A' && codepoint <= 'Z')
                || (codepoint >= 'a' && codepoint <= 'z');
    }

    /**
     * Positions advance by UTF-16 units, so a supplementary codepoint moves the next position by
     * two.
     */
    private static FormattedCharSequence sequenceFromGlyphs(List<Glyph> glyphs) {
        return output -> {
            int position = 0;
            for (Glyph glyph : glyphs) {
                if (!output.accept(position, glyph.style(), glyph.codepoint())) return false;
                position += Character.charCount(glyph.codepoint());
            }
            return true;
        };
    }

    /**
     * Consecutive glyphs with equal styles are joined into one literal, e.g. red "ab" then plain
     * "c" gives two children under an empty root.
     */
    private static Component componentFromSequence(FormattedCharSequence sequence) {
        List<Glyph> glyphs = toGlyphs(sequence);
        if (glyphs.isEmpty()) return Component.empty();

        MutableComponent root = Component.empty();
        Style currentStyle = null;
        StringBuilder run = new StringBuilder();
        for (Glyph glyph : glyphs) {
            if (currentStyle != null && !currentStyle.equals(glyph.style())) {
                appendRun(root, run, currentStyle);
                run.setLength(0);
            }
            if (currentStyle == null || !currentStyle.equals(glyph.style())) {
                currentStyle = glyph.style();
            }
            run.appendCodePoint(glyph.codepoint());
        }
        if (currentStyle != null) appendRun(root, run, currentStyle);
        return root;
    }

    private static void appendRun(MutableComponent root, StringBuilder run, Style style) {
        if (run.length() == 0) return;
        root.append(Component.literal(run.toString()).setStyle(style));
    }

    /**
     * One codepoint together with the style it was rendered with.
     */
    private record Glyph(Style style, int codepoint) {}

    private record NameTarget(String realName) {}
}
