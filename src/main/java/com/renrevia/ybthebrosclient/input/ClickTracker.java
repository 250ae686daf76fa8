/*
 * Keeps a sliding one-second window of press timestamps for each button. Presses are appended with
 * System.nanoTime, and old ones are dropped lazily, only when a count is read. All access is
 * synchronized on the class.
 */
package com.renrevia.ybthebrosclient.input;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Counts mouse-button presses for the CPS module. MouseHandlerMixin records each press where the game
 * receives it; a press counts for one second.
 */
public final class ClickTracker {
    private static final long WINDOW_NANOS = 1_000_000_000L;
    /**
     * The oldest press sits at the head. Timestamps are appended in time order, so trimming from
     * the front is enough.
     */
    private static final Deque<Long> LEFT = new ArrayDeque<>();
    private static final Deque<Long> RIGHT = new ArrayDeque<>();

    private ClickTracker() {
    }

    /** Button 0 is the left button and 1 the right one; other buttons are not counted. */
    public static synchronized void recordPress(int button) {
        if (button == 0) LEFT.addLast(System.nanoTime());
        else if (button == 1) RIGHT.addLast(System.nanoTime());
    }

    public static synchronized int leftCps() {
        return count(LEFT);
    }

    public static synchronized int rightCps() {
        return count(RIGHT);
    }

    private static int count(Deque<Long> presses) {
        long now = System.nanoTime();
        while (!presses.isEmpty() && now - presses.peekFirst() >= WINDOW_NANOS) presses.removeFirst();
        return presses.size();
    }
}
