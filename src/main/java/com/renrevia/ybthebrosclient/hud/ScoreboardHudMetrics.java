/*
 * Reproduces the size and screen position of the vanilla sidebar scoreboard from the client's
 * current scoreboard. snapshot picks the displayed objective and takes the visible entries in
 * sidebar order. It measures each row with the client font and derives a box anchored to the right
 * edge around mid-height; current returns just that box. When there is no world, player, font,
 * window or objective, or when reading the scoreboard throws, a fixed-size invisible fallback is
 * returned instead.
 */
package com.renrevia.ybthebrosclient.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;

public final class ScoreboardHudMetrics {
    public static final int MAX_VISIBLE_ENTRIES = 15;
    public static final int LINE_HEIGHT = 9;
    public static final String SCORE_JOINER = ": ";

    private static final int RIGHT_MARGIN = 3;
    private static final int BACKGROUND_LEFT_PADDING = 2;
    private static final int FALLBACK_WIDTH = 160;
    private static final int FALLBACK_HEIGHT = 90;
    /**
     * reversed() is applied before thenComparing, so only the score is descending. Ties are
     * ordered by owner name ascending, ignoring case.
     */
    private static final Comparator<PlayerScoreEntry> DISPLAY_ORDER = Comparator
            .comparingInt(PlayerScoreEntry::value)
            .reversed()
            .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);

    private ScoreboardHudMetrics() {
    }

    public static Metrics current() {
        return snapshot().metrics();
    }

    public static Snapshot snapshot() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null || client.font == null || client.getWindow() == null) {
            return fallbackSnapshot(client);
        }
        try {
            Scoreboard scoreboard = client.level.getScoreboard();
            Objective objective = displayedObjective(scoreboard, client.player.getScoreboardName());
            if (objective == null) {
                return fallbackSnapshot(client);
            }

            // Hidden entries are dropped before sorting and limiting, so up to 15 visible rows are
            // kept.
            List<PlayerScoreEntry> entries = scoreboard.listPlayerScores(objective).stream()
                    .filter(entry -> !entry.isHidden())
                    .sorted(DISPLAY_ORDER)
                    .limit(MAX_VISIBLE_ENTRIES)
                    .toList();

            Font font = client.font;
            NumberFormat numberFormat = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
            // The title width seeds the maximum, so the box is never narrower than the objective's
            // name.
            int contentWidth = font.width(objective.getDisplayName());
            int joinerWidth = font.width(SCORE_JOINER);
            List<Row> rows = new ArrayList<>(entries.size());

            for (PlayerScoreEntry entry : entries) {
                Component owner = PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(entry.owner()), entry.ownerName());
                Component score = entry.formatValue(numberFormat);
                int ownerWidth = font.width(owner);
                int scoreWidth = font.width(score);
                int rowWidth = ownerWidth;
                // A score that renders with zero width adds neither the joiner nor its own width,
                // so such rows are measured by the name alone.
                if (scoreWidth > 0) {
                    rowWidth += joinerWidth + scoreWidth;
                }
                contentWidth = Math.max(contentWidth, rowWidth);
                rows.add(new Row(owner, score, ownerWidth, scoreWidth, rowWidth));
            }

            // Example: 5 rows and 100 px of content give width 102 and height 54 (the rows plus
            // one title line). On a 480x270 scaled GUI, the right edge is 477 and the bottom
            // 135+15 = 150, so nativeX is 375 and nativeY is 96.
            int width = Math.max(1, contentWidth + BACKGROUND_LEFT_PADDING);
            int rowsHeight = rows.size() * LINE_HEIGHT;
            int height = Math.max(LINE_HEIGHT, rowsHeight + LINE_HEIGHT);
            int nativeRight = client.getWindow().getGuiScaledWidth() - RIGHT_MARGIN;
            int nativeBottom = client.getWindow().getGuiScaledHeight() / 2 + rowsHeight / 3;
            int nativeX = nativeRight - width;
            int nativeY = nativeBottom - height;
            Metrics metrics = new Metrics(width, height, nativeX, nativeY, true);
            return new Snapshot(metrics, objective.getDisplayName(), rows, true);
        } catch (RuntimeException exception) {
            return fallbackSnapshot(client);
        }
    }

    /**
     * A team color that has its own display slot takes priority when that slot holds an objective.
     * Otherwise the sidebar objective is returned, which may be null.
     */
    private static Objective displayedObjective(Scoreboard scoreboard, String playerName) {
        PlayerTeam team = scoreboard.getPlayersTeam(playerName);
        if (team != null) {
            DisplaySlot teamSlot = team.getColor().map(TeamColor::displaySlot).orElse(null);
            if (teamSlot != null) {
                Objective teamObjective = scoreboard.getDisplayObjective(teamSlot);
                if (teamObjective != null) {
                    return teamObjective;
                }
            }
        }
        return scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
    }

    /**
     * Returns a fixed 160x90 box marked invisible, right-aligned with the same margin and
     * vertically centered. Without a window, the GUI size defaults to the box size itself, so x
     * and y both become 0.
     */
    private static Snapshot fallbackSnapshot(Minecraft client) {
        int guiWidth = client != null && client.getWindow() != null ? client.getWindow().getGuiScaledWidth() : FALLBACK_WIDTH;
        int guiHeight = client != null && client.getWindow() != null ? client.getWindow().getGuiScaledHeight() : FALLBACK_HEIGHT;
        int x = Math.max(0, guiWidth - FALLBACK_WIDTH - RIGHT_MARGIN);
        int y = Math.max(0, (guiHeight - FALLBACK_HEIGHT) / 2);
        Metrics metrics = new Metrics(FALLBACK_WIDTH, FALLBACK_HEIGHT, x, y, false);
        return new Snapshot(metrics, Component.empty(), List.of(), false);
    }

    public record Metrics(int width, int height, int nativeX, int nativeY, boolean visible) {
        /**
         * Width and height are clamped to at least 1 for every Metrics, fallbacks included.
         */
        public Metrics {
            width = Math.max(1, width);
            height = Math.max(1, height);
        }
    }

    public record Row(Component owner, Component score, int ownerWidth, int scoreWidth, int rowWidth) {
        public boolean hasScore() {
            return scoreWidth > 0;
        }
    }

    public record Snapshot(Metrics metrics, Component title, List<Row> rows, boolean visible) {
    }
}
