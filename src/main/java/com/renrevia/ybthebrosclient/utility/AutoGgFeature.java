/*
 * Sends one "gg" chat message a short delay after a received game message reads like the end of a
 * match. Incoming text is normalized and matched against fixed patterns; a match schedules a
 * pending send tied to the current connection. tick counts down that delay and sends once the
 * player and level exist. Scheduling state lives in static fields under LOCK and is reset when the
 * connection changes or disappears, so no pending send or cooldown carries over to another
 * session.
 */
package com.renrevia.ybthebrosclient.utility;

import com.renrevia.ybthebrosclient.config.ConfigManager;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AutoGgFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger("RenreViaClient/AutoGG");
    /**
     * Guards the connection, pending and cooldown fields; the chat send itself runs outside it.
     */
    private static final Object LOCK = new Object();

    private static final String GG_MESSAGE = "gg";
    /**
     * Counted in tick calls: with 12, the send is attempted on the 13th tick call that finds the
     * same pending connection.
     */
    private static final int SEND_DELAY_TICKS = 12;
    /**
     * Further tick calls allowed after the delay while player or level is null; at zero the
     * pending send is dropped.
     */
    private static final int WORLD_TRANSITION_GRACE_TICKS = 100;
    private static final long SEND_COOLDOWN_NANOS = 15L * 1_000_000_000L;
    /**
     * Longer normalized messages are never treated as end-of-game text.
     */
    private static final int MAX_TRIGGER_LENGTH = 240;

    /**
     * Strips section-sign formatting codes before matching.
     */
    private static final Pattern FORMATTING_CODE = Pattern.compile("(?i)§[0-9A-FK-ORX]");

    /**
     * Each pattern must match the whole normalized lower-case text: "victory!" and "red team has
     * won the game" match, but "victory royale" does not, since victory must be followed by !, the
     * end or a separator.
     */
    private static final List<Pattern> END_MESSAGE_PATTERNS = List.of(
            Pattern.compile("^(?:victory|defeat|draw|tie|game over|game ended|match over|round over)(?:\\s*!+.*|\\s*$|\\s*[-:>|»].*)$"),
            Pattern.compile("^(?:you win|you are the winner)(?:\\s*!+.*|\\s*$|\\s*[-:>|»].*)$"),
            Pattern.compile("^you won(?:\\s*!+.*|\\s+(?:the\\s+)?(?:game|match|round)\\b.*)$"),
            Pattern.compile("^.*\\b(?:has\\s+)?won(?:\\s+the)?\\s+(?:game|match|round)\\b.*$"),
            Pattern.compile("^(?:winner|winners|winning team)\\b\\s*(?:!+|[:\\->»|])\\s*.+$"),
            Pattern.compile("^.*\\b(?:winner|winners|winning team)\\b\\s*[:\\->»|]\\s*.+$"),
            Pattern.compile("^.*\\b(?:is the winner|are the winners)\\b.*$"),
            Pattern.compile("^(?:#?1st|first)\\s+place(?:\\s*!+|\\s*$|\\s*[-:>|»].*)$"),
            Pattern.compile("^(?:final result|final results|game results|match results)(?:\\s*!+.*|\\s*$|\\s*[-:>|»].*)$")
    );

    /**
     * Compared by identity; a different listener object counts as a new session.
     */
    private static ClientPacketListener activeConnection;
    /**
     * Non-null while a gg is scheduled, which also stops a second one being scheduled.
     */
    private static ClientPacketListener pendingConnection;
    private static int pendingTicks;
    private static int transitionGraceTicks;
    /**
     * Zero means nothing has been sent this session and turns the cooldown check off.
     */
    private static long lastSentAtNanos;
    private static boolean sendFailureLogged;

    private AutoGgFeature() {
    }

    public static void register() {
        // Always returns true, so no message is suppressed; detection is only a side effect.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            onGameMessage(message, overlay);
            return true;
        });
    }

    public static void tick(Minecraft client) {
        // No connection means no session, so all state is cleared.
        ClientPacketListener connection = connectionOf(client);
        if (connection == null) {
            resetSession();
            return;
        }

        synchronized (LOCK) {
            // Runs before the enabled check, so a connection change clears state even while the
            // utility is off.
            synchronizeSessionLocked(connection);
        }

        // Turning the utility off drops any scheduled send.
        if (!ConfigManager.isUtilityEnabled(UtilityModule.AUTO_GG)) {
            clearPending();
            return;
        }

        boolean sendNow = false;
        synchronized (LOCK) {
            // Synchronized again because the lock was released in between and message handling may
            // have changed the state.
            synchronizeSessionLocked(connection);
            if (pendingConnection != connection) {
                return;
            }
            if (pendingTicks > 0) {
                pendingTicks--;
                return;
            }
            // Wait a while for the player and level during world transitions before giving up.
            if (client.player == null || client.level == null) {
                if (transitionGraceTicks > 0) {
                    transitionGraceTicks--;
                    return;
                }
                clearPendingLocked();
                return;
            }

            // Pending state is cleared before the lock is released; the send happens after,
            // outside the lock.
            clearPendingLocked();
            sendNow = true;
        }

        if (sendNow) {
            sendGg(connection);
        }
    }

    static boolean isEndOfGameMessage(String message) {
        String normalized = normalizeForDetection(message);
        // Empty or overly long text is rejected before any pattern is tried.
        if (normalized.isEmpty() || normalized.length() > MAX_TRIGGER_LENGTH) {
            return false;
        }

        for (Pattern pattern : END_MESSAGE_PATTERNS) {
            if (pattern.matcher(normalized).matches()) {
                return true;
            }
        }
        return false;
    }

    static String normalizeForDetection(String message) {
        if (message == null) {
            return "";
        }
        // NFKC folds compatibility characters, such as full-width letters, into their plain forms.
        String normalized = Normalizer.normalize(message, Normalizer.Form.NFKC);
        normalized = FORMATTING_CODE.matcher(normalized).replaceAll("");
        // Control characters become spaces, runs of whitespace collapse and the ends are trimmed,
        // so "  Victory\n!" becomes "victory !", which the first pattern accepts.
        return normalized.toLowerCase(Locale.ROOT)
                .replaceAll("\\p{Cntrl}", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static void onGameMessage(Component message, boolean overlay) {
        // Overlay messages are ignored, and detection runs only while the utility is on.
        if (overlay || message == null || !ConfigManager.isUtilityEnabled(UtilityModule.AUTO_GG)
                || !isEndOfGameMessage(message.getString())) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = connectionOf(client);
        if (connection == null) {
            return;
        }

        // A send at time t still blocks a message at t + 10 s but not one at t + 16 s.
        long now = System.nanoTime();
        synchronized (LOCK) {
            synchronizeSessionLocked(connection);
            boolean coolingDown = lastSentAtNanos != 0L
                    && now - lastSentAtNanos < SEND_COOLDOWN_NANOS;
            if (pendingConnection != null || coolingDown) {
                return;
            }

            // Arms the delay and the transition grace together for this connection.
            pendingConnection = connection;
            pendingTicks = SEND_DELAY_TICKS;
            transitionGraceTicks = WORLD_TRANSITION_GRACE_TICKS;
        }
    }

    private static void sendGg(ClientPacketListener connection) {
        try {
            connection.sendChat(GG_MESSAGE);
            synchronized (LOCK) {
                // The time is recorded only if the session has not changed during the send, so a
                // new session starts with no cooldown.
                if (activeConnection == connection) {
                    lastSentAtNanos = System.nanoTime();
                }
            }
            // A successful send lets the next failure be logged again.
            sendFailureLogged = false;
        } catch (RuntimeException | LinkageError exception) {
            if (!sendFailureLogged) {
                LOGGER.warn("Could not send the Auto GG message.", exception);
                sendFailureLogged = true;
            }
        }
    }

    private static ClientPacketListener connectionOf(Minecraft client) {
        if (client == null) {
            return null;
        }
        try {
            return client.getConnection();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    // Resets per-session state whenever the connection changes.
    private static void synchronizeSessionLocked(ClientPacketListener connection) {
        if (activeConnection == connection) {
            return;
        }
        activeConnection = connection;
        clearPendingLocked();
        lastSentAtNanos = 0L;
        sendFailureLogged = false;
    }

    /**
     * Unlike synchronizeSessionLocked, this also forgets the active connection, so the next
     * non-null connection is treated as new.
     */
    private static void resetSession() {
        synchronized (LOCK) {
            activeConnection = null;
            clearPendingLocked();
            lastSentAtNanos = 0L;
            sendFailureLogged = false;
        }
    }

    private static void clearPending() {
        synchronized (LOCK) {
            clearPendingLocked();
        }
    }

    private static void clearPendingLocked() {
        pendingConnection = null;
        pendingTicks = 0;
        transitionGraceTicks = 0;
    }

}
