/*
 * Maps a configured GUI scale level to a multiplier and applies it as a scale around the screen
 * center. The caller gets the multiplier, usually from fittedMultiplier, and passes the same value
 * to apply when drawing and to logicalX/logicalY when reading mouse positions. This keeps hit
 * tests matched to what is drawn.
 */
package com.renrevia.ybthebrosclient.screen;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.config.RenreViaConfig;

import org.joml.Matrix3x2fStack;

/**
 * Shared client-owned UI scaling helpers.
 *
 * Scales content around the screen center and converts between scaled screen coordinates
 * and the UI's logical coordinates.
 */
public final class ClientUiScale {
    /**
     * Indexed by level minus one, so level 1 gives 0.70 and level 4 gives 1.00.
     */
    private static final float[] MULTIPLIERS = {0.70F, 0.80F, 0.90F, 1.00F, 1.10F, 1.20F};

    private ClientUiScale() {
    }

    public static int level() {
        return RenreViaConfig.clampClientGuiScale(ConfigManager.clientGuiScale());
    }

    public static float multiplier() {
        return multiplier(level());
    }

    public static float multiplier(int level) {
        int repaired = RenreViaConfig.clampClientGuiScale(level);
        return MULTIPLIERS[repaired - 1];
    }

    /** Auto-shrinks a large nominal UI just enough to keep it visible on small GUI-scale settings. */
    public static float fittedMultiplier(int screenWidth, int screenHeight, int nominalContentWidth, int nominalContentHeight) {
        float requested = multiplier();
        // Keeps a 4-pixel margin on each side. For a 200x150 screen and a 224x166 panel, fitX is
        // 192/224 ≈ 0.857 and fitY is 142/166 ≈ 0.855, so a requested 1.2 shrinks to about 0.855.
        // The result never drops below 0.5, even if the content then overflows.
        float fitX = Math.max(0.5F, (screenWidth - 8.0F) / Math.max(1.0F, nominalContentWidth));
        float fitY = Math.max(0.5F, (screenHeight - 8.0F) / Math.max(1.0F, nominalContentHeight));
        return Math.max(0.5F, Math.min(requested, Math.min(fitX, fitY)));
    }

    public static void apply(Matrix3x2fStack pose, int screenWidth, int screenHeight, float scale) {
        float centerX = screenWidth / 2F;
        float centerY = screenHeight / 2F;
        pose.translate(centerX, centerY);
        pose.scale(scale, scale);
        pose.translate(-centerX, -centerY);
    }

    public static double logicalX(double physicalX, int screenWidth, float scale) {
        double center = screenWidth / 2.0D;
        // Inverts apply's scale about the center. With a width of 400, scale 0.8 and a physical x
        // of 280, the result is 200 + 80/0.8 = 300. The 0.0001 floor avoids dividing by zero.
        return center + (physicalX - center) / Math.max(0.0001D, scale);
    }

    public static double logicalY(double physicalY, int screenHeight, float scale) {
        double center = screenHeight / 2.0D;
        return center + (physicalY - center) / Math.max(0.0001D, scale);
    }

    public static int logicalX(int physicalX, int screenWidth, float scale) {
        // Rounds to the nearest logical pixel, for render-time hover tests that use int mouse
        // coordinates.
        return (int) Math.round(logicalX((double) physicalX, screenWidth, scale));
    }

    public static int logicalY(int physicalY, int screenHeight, float scale) {
        return (int) Math.round(logicalY((double) physicalY, screenHeight, scale));
    }
}
