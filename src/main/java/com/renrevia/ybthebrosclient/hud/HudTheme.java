/*
 * Defines the HUD color palettes. Each theme maps a translation key to fourteen fixed ARGB colors,
 * which are read through getter methods. For most themes the getters return the stored color.
 * CUSTOM instead derives its colors from one configured ARGB value by blending it toward fixed
 * colors, and RAINBOW and RGB compute colors from a hue that cycles with the system clock. In the
 * shared helpers, themeSpinPhase or the clock gives a hue, hsvColor turns it into opaque RGB, and
 * mix and withAlpha blend colors and set alpha. outline draws an animated gradient border for the
 * two cycling themes when spin-around is enabled and a plain outline otherwise, while code and
 * fromCode convert themes to and from their lowercase config names.
 */
package com.renrevia.ybthebrosclient.hud;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

public enum HudTheme {
    /**
     * Each constant passes its display key and then fourteen ARGB colors in the constructor's
     * parameter order, from background through danger. RAINBOW, RGB and CUSTOM override many of
     * these in their getters, so editing their numbers here only affects the getters they leave
     * alone.
     */
    DEFAULT("theme.default",
            0xE6080B12, 0xFF2A3548, 0xFF4CC9F0, 0xFF657086, 0xFFF5F7FA,
            0xFF98A6BA, 0xFF4CC9F0, 0xFF050505, 0xFF202B3B, 0xEE0A0D13,
            0xDD101722, 0xFF4CC9F0, 0xFFFFC857, 0xFFFF5D73),
    NEON("theme.neon",
            0xD9070712, 0xFF00F5FF, 0xFFFF2BD6, 0xFF6D5B86, 0xFFFFFFFF,
            0xFFB8F8FF, 0xFF00F5FF, 0xFFFF2BD6, 0xFF241035, 0xE0101022,
            0xDD120D24, 0xFF39FF88, 0xFFFFD23F, 0xFFFF356D),
    BLUE("theme.blue",
            0xD9081628, 0xFF3B82F6, 0xFF7DD3FC, 0xFF526781, 0xFFF0F8FF,
            0xFFA9C7E8, 0xFF3B82F6, 0xFF22D3EE, 0xFF132A46, 0xE00B1D33,
            0xDD0D223A, 0xFF4ADE80, 0xFFFBBF24, 0xFFFB7185),
    RED("theme.red",
            0xD91B090D, 0xFFEF4444, 0xFFFF8A80, 0xFF79505A, 0xFFFFF5F5,
            0xFFE4B5BD, 0xFFEF4444, 0xFFFF7043, 0xFF3A151C, 0xE0260D14,
            0xDD321018, 0xFF5EE49A, 0xFFFFC857, 0xFFFF405D),
    BROWN("theme.brown",
            0xD91B130C, 0xFF9A6A3A, 0xFFE0B071, 0xFF6F5B48, 0xFFFFF6E8,
            0xFFD4BFA5, 0xFFC98945, 0xFFE8C07A, 0xFF382719, 0xE024190F,
            0xDD2F2115, 0xFF8FD16A, 0xFFE2A84B, 0xFFE46A54),
    RAINBOW("theme.rainbow",
            0xE6080B12, 0xFFFF4D8D, 0xFF55E6FF, 0xFF596579, 0xFFFFFFFF,
            0xFFB9C7D8, 0xFFFF4D8D, 0xFF55E6FF, 0xFF17202E, 0xE0111722,
            0xDD161D2A, 0xFF55F59A, 0xFFFFD35A, 0xFFFF5B73),
    RGB("theme.rgb",
            0xE6080B12, 0xFFFF304F, 0xFF39FF88, 0xFF596579, 0xFFFFFFFF,
            0xFFCBD5E1, 0xFFFF304F, 0xFF39FF88, 0xFF131A26, 0xE00A0F18,
            0xDD111827, 0xFF39FF88, 0xFFFFD23F, 0xFFFF356D),
    RETRO("theme.retro",
            0xE615120A, 0xFFD19A3A, 0xFFFFD166, 0xFF655842, 0xFFFFF0C2,
            0xFFD3C18F, 0xFFD19A3A, 0xFF79C267, 0xFF302817, 0xE01D180E,
            0xDD282113, 0xFF86D36A, 0xFFFFC857, 0xFFE45C45),
    CUSTOM("theme.custom",
            0xE6080B12, 0xFFD42F2F, 0xFFFF7A7A, 0xFF5F6570, 0xFFFFFFFF,
            0xFFC5CBD4, 0xFFD42F2F, 0xFFFF7A7A, 0xFF201418, 0xE0160D10,
            0xDD211115, 0xFF65E29A, 0xFFFFC857, 0xFFFF5D73);

    /**
     * Translation key that displayName resolves through ModTranslations, so the shown name follows
     * the current language.
     */
    private final String displayKey;
    /**
     * Fixed palette colors in 0xAARRGGBB form. Each getter below returns its field unless the
     * theme replaces it with a computed color.
     */
    private final int background;
    private final int border;
    private final int selectedBorder;
    private final int disabledBorder;
    private final int textPrimary;
    private final int textSecondary;
    private final int accent;
    private final int accentSecondary;
    private final int track;
    private final int keyBackground;
    private final int slotBackground;
    private final int success;
    private final int warning;
    private final int danger;

    HudTheme(
            String displayKey,
            int background,
            int border,
            int selectedBorder,
            int disabledBorder,
            int textPrimary,
            int textSecondary,
            int accent,
            int accentSecondary,
            int track,
            int keyBackground,
            int slotBackground,
            int success,
            int warning,
            int danger
    ) {
        this.displayKey = displayKey;
        this.background = background;
        this.border = border;
        this.selectedBorder = selectedBorder;
        this.disabledBorder = disabledBorder;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
        this.accent = accent;
        this.accentSecondary = accentSecondary;
        this.track = track;
        this.keyBackground = keyBackground;
        this.slotBackground = slotBackground;
        this.success = success;
        this.warning = warning;
        this.danger = danger;
    }

    public String code() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String displayName() {
        return ModTranslations.tr(displayKey);
    }

    /**
     * Only the two hue-cycling themes can animate their border around the perimeter, and outline
     * checks this before drawing a gradient.
     */
    public boolean supportsSpinAround() {
        return this == RAINBOW || this == RGB;
    }

    public void outline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fallbackColor) {
        // There is nothing to draw for a missing graphics context or an empty rectangle.
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        // Falls back to the plain outline in the given color unless three things hold: this theme
        // cycles, spin-around is enabled in config, and the box is at least 2 pixels each way. The
        // size check keeps the right and bottom edges from landing on the left and top ones.
        if (!supportsSpinAround() || !ConfigManager.themeSpinAroundEnabled() || width < 2 || height < 2) {
            graphics.outline(x, y, width, height, fallbackColor);
            return;
        }

        // Only the alpha of fallbackColor is kept. Hues come from the spin, and brightness is
        // always full.
        int alpha = (fallbackColor >>> 24) & 0xFF;
        // Periods are in nanoseconds: RAINBOW cycles every 6 seconds at saturation 0.78 and RGB
        // every 3.2 seconds at 0.96, the same values spinningColor and the hue helpers use.
        long periodNanos = this == RAINBOW ? 6_000_000_000L : 3_200_000_000L;
        float saturation = this == RAINBOW ? 0.78F : 0.96F;
        // Negated so that, with a positive direction multiplier, any given hue moves forward along
        // the clockwise walk as time passes. A hue h sits at distance perimeter * (h + phase),
        // which grows with the phase.
        float basePhase = -themeSpinPhase(periodNanos);
        // Edges are walked clockwise from the top-left corner: the top runs from 0 to width, the
        // right from width to width+height, the bottom on to 2*width+height and the left up to the
        // full perimeter. Hue therefore rises by exactly one cycle around the box, and the colors
        // meet at the starting corner.
        float perimeter = Math.max(1.0F, 2.0F * (width + height));
        // Each edge gets chunks in proportion to its share of the perimeter, about 32 per lap. For
        // a 100 by 20 box, the perimeter of 240 gives ceil(13.3)=14 chunks per horizontal edge and
        // ceil(2.7)=3 per vertical edge.
        int horizontalChunks = smoothGradientChunks(width, perimeter);
        int verticalChunks = smoothGradientChunks(height, perimeter);

        for (int i = 0; i < horizontalChunks; i++) {
            float startFraction = (float) i / horizontalChunks;
            float endFraction = (float) (i + 1) / horizontalChunks;
            int x1 = x + Math.round(startFraction * width);
            int x2 = x + Math.round(endFraction * width);
            // Rounding gives empty chunks when there are more chunks than pixels, and those are
            // skipped. For example, width 2 with 8 chunks gives x1 = x2 = x for the first chunk.
            if (x2 <= x1) {
                continue;
            }
            // Distances use the unrounded fractions, so neighboring chunks share the same boundary
            // color even when their pixel edges round differently.
            float distance1 = startFraction * width;
            float distance2 = endFraction * width;
            fillHorizontalGradient(
                    graphics,
                    x1,
                    y,
                    x2 - x1,
                    spinPerimeterColor(basePhase, distance1, perimeter, saturation, alpha),
                    spinPerimeterColor(basePhase, distance2, perimeter, saturation, alpha)
            );
        }

        for (int i = 0; i < verticalChunks; i++) {
            float startFraction = (float) i / verticalChunks;
            float endFraction = (float) (i + 1) / verticalChunks;
            int y1 = y + Math.round(startFraction * height);
            int y2 = y + Math.round(endFraction * height);
            if (y2 <= y1) {
                continue;
            }
            // The right edge is a one-pixel column at x+width-1, drawn with fillGradient's own
            // top-to-bottom gradient and starting at distance width.
            float distance1 = width + startFraction * height;
            float distance2 = width + endFraction * height;
            graphics.fillGradient(
                    x + width - 1,
                    y1,
                    x + width,
                    y2,
                    spinPerimeterColor(basePhase, distance1, perimeter, saturation, alpha),
                    spinPerimeterColor(basePhase, distance2, perimeter, saturation, alpha)
            );
        }

        for (int i = 0; i < horizontalChunks; i++) {
            float startFraction = (float) i / horizontalChunks;
            float endFraction = (float) (i + 1) / horizontalChunks;
            int x1 = x + Math.round(startFraction * width);
            int x2 = x + Math.round(endFraction * width);
            if (x2 <= x1) {
                continue;
            }
            // The bottom edge is traversed right to left. Its right end continues at width+height,
            // where the right edge ended, and its left end reaches 2*width+height.
            float distance1 = 2.0F * width + height - startFraction * width;
            float distance2 = 2.0F * width + height - endFraction * width;
            fillHorizontalGradient(
                    graphics,
                    x1,
                    y + height - 1,
                    x2 - x1,
                    spinPerimeterColor(basePhase, distance1, perimeter, saturation, alpha),
                    spinPerimeterColor(basePhase, distance2, perimeter, saturation, alpha)
            );
        }

        for (int i = 0; i < verticalChunks; i++) {
            float startFraction = (float) i / verticalChunks;
            float endFraction = (float) (i + 1) / verticalChunks;
            int y1 = y + Math.round(startFraction * height);
            int y2 = y + Math.round(endFraction * height);
            if (y2 <= y1) {
                continue;
            }
            // The left edge is traversed bottom to top, from 2*width+height up to the full
            // perimeter. At the top, its hue equals the top edge's starting hue one cycle later.
            float distance1 = perimeter - startFraction * height;
            float distance2 = perimeter - endFraction * height;
            graphics.fillGradient(
                    x,
                    y1,
                    x + 1,
                    y2,
                    spinPerimeterColor(basePhase, distance1, perimeter, saturation, alpha),
                    spinPerimeterColor(basePhase, distance2, perimeter, saturation, alpha)
            );
        }
    }

    /**
     * Takes the edge's fraction of the perimeter times 32, rounds it up and clamps it to 1..32, so
     * even a very short edge gets one chunk.
     */
    private static int smoothGradientChunks(int edgeLength, float perimeter) {
        int gradientChunksPerCycle = 32;
        float share = Math.max(0.0F, edgeLength) / Math.max(1.0F, perimeter);
        return Math.max(1, Math.min(gradientChunksPerCycle, (int) Math.ceil(share * gradientChunksPerCycle)));
    }

    private static int spinPerimeterColor(float basePhase, float perimeterDistance, float perimeter, float saturation, int alpha) {
        // Converts the distance to a fraction of one lap and adds it to the time phase. hsvColor
        // wraps the sum, so totals above 1 or below 0 are fine.
        float perimeterPhase = perimeterDistance / Math.max(1.0F, perimeter);
        return withAlpha(hsvColor(basePhase + perimeterPhase, saturation, 1.0F), alpha);
    }

    /**
     * Draws a one-pixel-high horizontal gradient from colorLeft to colorRight by rotating
     * fillGradient's vertical gradient.
     */
    private static void fillHorizontalGradient(GuiGraphicsExtractor graphics, int x, int y, int width, int colorLeft, int colorRight) {
        if (width <= 0) {
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Rotating by -90 degrees maps the 1-wide, width-tall rectangle at (0,0) onto x from 0
            // to width and y from -1 to 0. The +1 in the translation therefore puts it on row y,
            // with the top color at the left.
            pose.translate(x, y + 1.0F);
            pose.rotate(-1.5707964F);
            graphics.fillGradient(0, 0, 1, width, colorLeft, colorRight);
        } finally {
            // Popping in finally keeps the shared pose stack balanced even if drawing throws.
            pose.popMatrix();
        }
    }

    /**
     * Returns the cycling color at perimeterOffset laps ahead of the current phase, using the same
     * periods and saturations as outline. Themes that do not cycle return their border color.
     */
    public int spinningColor(float perimeterOffset) {
        if (this == RAINBOW) {
            return hsvColor(themeSpinPhase(6_000_000_000L) + perimeterOffset, 0.78F, 1.0F);
        }
        if (this == RGB) {
            return hsvColor(themeSpinPhase(3_200_000_000L) + perimeterOffset, 0.96F, 1.0F);
        }
        return border();
    }

    /**
     * RGB and CUSTOM tint the background with their color blended 86% or 88% toward a fixed color,
     * with alpha forced to 230. The other themes return the stored value.
     */
    public int background() {
        if (this == RGB) {
            return withAlpha(mix(rgbColor(0.0F), 0xFF05070B, 0.86F), 230);
        }
        return this == CUSTOM ? withAlpha(mix(customColor(), 0xFF05070B, 0.88F), 230) : background;
    }

    /**
     * RAINBOW and RGB animate with hue offset 0, the same as accent, and CUSTOM forces the
     * configured color fully opaque.
     */
    public int border() {
        if (this == RAINBOW) {
            return rainbowColor(0.0F);
        }
        if (this == RGB) {
            return rgbColor(0.0F);
        }
        return this == CUSTOM ? withAlpha(customColor(), 255) : border;
    }

    /**
     * Offsets such as 0.13 are fractions of a hue lap, so the selected border runs slightly ahead
     * of the plain border in the cycle.
     */
    public int selectedBorder() {
        if (this == RAINBOW) {
            return rainbowColor(0.13F);
        }
        if (this == RGB) {
            return rgbColor(0.14F);
        }
        return this == CUSTOM ? withAlpha(mix(customColor(), 0xFFFFFFFF, 0.30F), 255) : selectedBorder;
    }

    public int disabledBorder() {
        if (this == RGB) {
            return withAlpha(mix(rgbColor(0.36F), 0xFF6B7280, 0.72F), 255);
        }
        return this == CUSTOM ? withAlpha(mix(customColor(), 0xFF6B7280, 0.68F), 255) : disabledBorder;
    }

    public int textPrimary() {
        return this == CUSTOM ? 0xFFFFFFFF : textPrimary;
    }

    public int textSecondary() {
        if (this == RGB) {
            return mix(rgbColor(0.48F), 0xFFFFFFFF, 0.68F);
        }
        return this == CUSTOM ? 0xFFC5CBD4 : textSecondary;
    }

    public int accent() {
        if (this == RAINBOW) {
            return rainbowColor(0.0F);
        }
        if (this == RGB) {
            return rgbColor(0.0F);
        }
        return this == CUSTOM ? customColor() : accent;
    }

    public int accentSecondary() {
        if (this == RAINBOW) {
            return rainbowColor(0.18F);
        }
        if (this == RGB) {
            return rgbColor(0.22F);
        }
        return this == CUSTOM ? mix(customColor(), 0xFFFFFFFF, 0.35F) : accentSecondary;
    }

    public int track() {
        if (this == RGB) {
            return withAlpha(mix(rgbColor(0.44F), 0xFF050505, 0.84F), 255);
        }
        return this == CUSTOM ? withAlpha(mix(customColor(), 0xFF050505, 0.82F), 255) : track;
    }

    public int keyBackground() {
        if (this == RGB) {
            return withAlpha(mix(rgbColor(0.08F), 0xFF05070B, 0.80F), 224);
        }
        return this == CUSTOM ? withAlpha(mix(customColor(), 0xFF05070B, 0.78F), 224) : keyBackground;
    }

    public int slotBackground() {
        if (this == RGB) {
            return withAlpha(mix(rgbColor(0.20F), 0xFF05070B, 0.70F), 221);
        }
        return this == CUSTOM ? withAlpha(mix(customColor(), 0xFF05070B, 0.70F), 221) : slotBackground;
    }

    /**
     * For the cycling themes, success, warning and danger are fixed hue offsets (0.33, 0.14, 0.88)
     * from the moving phase. They stay apart from each other in hue while all three shift over
     * time.
     */
    public int success() {
        if (this == RAINBOW) {
            return rainbowColor(0.33F);
        }
        if (this == RGB) {
            return rgbColor(0.33F);
        }
        return this == CUSTOM ? withAlpha(mix(customColor(), 0xFF72F2A2, 0.45F), 255) : success;
    }

    public int warning() {
        if (this == RAINBOW) {
            return rainbowColor(0.14F);
        }
        if (this == RGB) {
            return rgbColor(0.14F);
        }
        return this == CUSTOM ? withAlpha(mix(customColor(), 0xFFFFD35A, 0.50F), 255) : warning;
    }

    public int danger() {
        if (this == RAINBOW) {
            return rainbowColor(0.88F);
        }
        if (this == RGB) {
            return rgbColor(0.88F);
        }
        return this == CUSTOM ? withAlpha(mix(customColor(), 0xFFFF405D, 0.42F), 255) : danger;
    }

    private static int customColor() {
        return ConfigManager.customThemeArgb();
    }

    /**
     * Replaces the top byte with alpha masked to 8 bits and keeps RGB. For example, 230 becomes
     * 0xE6 in the alpha slot.
     */
    private static int withAlpha(int argb, int alpha) {
        return ((alpha & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Blends each channel linearly, alpha included, with the weight clamped to 0..1 and results
     * rounded. For channels of 200 and 0 with weight 0.25, the result is 200*0.75 + 0*0.25 = 150.
     */
    private static int mix(int first, int second, float secondWeight) {
        float weight = Math.max(0.0F, Math.min(1.0F, secondWeight));
        float firstWeight = 1.0F - weight;
        int red = Math.round(((first >>> 16) & 0xFF) * firstWeight + ((second >>> 16) & 0xFF) * weight);
        int green = Math.round(((first >>> 8) & 0xFF) * firstWeight + ((second >>> 8) & 0xFF) * weight);
        int blue = Math.round((first & 0xFF) * firstWeight + (second & 0xFF) * weight);
        int alpha = Math.round(((first >>> 24) & 0xFF) * firstWeight + ((second >>> 24) & 0xFF) * weight);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int rainbowColor(float phaseOffset) {
        float hue;
        // With spin enabled, the hue follows themeSpinPhase and so can run backwards. Otherwise it
        // comes from wall-clock milliseconds over the same 6-second lap and always runs forwards.
        if (ConfigManager.themeSpinAroundEnabled()) {
            hue = themeSpinPhase(6_000_000_000L) + phaseOffset;
        } else {
            long elapsed = Math.floorMod(System.currentTimeMillis(), 6_000L);
            // Example: 4500 ms into a lap with offset 0.33 gives 0.75+0.33 = 1.08, which wraps to
            // 0.08.
            hue = ((elapsed / 6_000.0F) + phaseOffset) % 1.0F;
        }
        return hsvColor(hue, 0.78F, 1.0F);
    }

    private static int rgbColor(float phaseOffset) {
        float hue;
        if (ConfigManager.themeSpinAroundEnabled()) {
            hue = themeSpinPhase(3_200_000_000L) + phaseOffset;
        } else {
            // Same scheme as rainbowColor, but driven by System.nanoTime over a 3.2-second lap.
            long elapsed = Math.floorMod(System.nanoTime(), 3_200_000_000L);
            hue = ((elapsed / 3_200_000_000.0F) + phaseOffset) % 1.0F;
        }
        return hsvColor(hue, 0.96F, 1.0F);
    }

    private static float themeSpinPhase(long periodNanos) {
        // floorMod keeps the remainder non-negative even when System.nanoTime is negative, so
        // progress lies in [0,1) before the configured direction multiplier scales it.
        long elapsed = Math.floorMod(System.nanoTime(), periodNanos);
        float progress = (float) elapsed / periodNanos;
        return progress * ConfigManager.themeSpinDirectionMultiplier();
    }

    private static int hsvColor(float hue, float saturation, float brightness) {
        // Subtracting the floor wraps any hue into [0,1), including negatives from a reversed
        // spin; for example, -0.25 becomes 0.75.
        float normalizedHue = hue - (float) Math.floor(hue);
        float scaled = normalizedHue * 6.0F;
        // Splits the color wheel into six sectors. With hue 0.75, saturation 1 and brightness 1,
        // scaled is 4.5, so sector is 4 and fraction is 0.5. That gives red t=0.5, green p=0 and
        // blue 1, which is RGB 128, 0, 255.
        int sector = (int) Math.floor(scaled);
        float fraction = scaled - sector;
        float p = brightness * (1.0F - saturation);
        float q = brightness * (1.0F - saturation * fraction);
        float t = brightness * (1.0F - saturation * (1.0F - fraction));

        float red;
        float green;
        float blue;
        // floorMod covers the case where float rounding makes normalizedHue equal 1, so scaled is
        // 6 and sector 6 maps back to 0.
        switch (Math.floorMod(sector, 6)) {
            case 0 -> {
                red = brightness;
                green = t;
                blue = p;
            }
            case 1 -> {
                red = q;
                green = brightness;
                blue = p;
            }
            case 2 -> {
                red = p;
                green = brightness;
                blue = t;
            }
            case 3 -> {
                red = p;
                green = q;
                blue = brightness;
            }
            case 4 -> {
                red = t;
                green = p;
                blue = brightness;
            }
            default -> {
                red = brightness;
                green = p;
                blue = q;
            }
        }

        int r = Math.round(red * 255.0F);
        int g = Math.round(green * 255.0F);
        int b = Math.round(blue * 255.0F);
        // The result is always fully opaque, and callers use withAlpha when they need
        // transparency.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Matches the trimmed code case-insensitively against each theme's code. Null, blank or
     * unknown codes return DEFAULT.
     */
    public static HudTheme fromCode(String code) {
        if (code != null) {
            for (HudTheme theme : values()) {
                if (theme.code().equalsIgnoreCase(code.trim())) {
                    return theme;
                }
            }
        }
        return DEFAULT;
    }
}
