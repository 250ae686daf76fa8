/*
 * Draws a full-window red fill above the HUD whose alpha follows the player's hurt timer, but only
 * while the DAMAGE_TINT utility is on. The setting is read from ConfigManager on every call.
 * render is static and keeps no state, so every frame works out its alpha again from hurtTime and
 * hurtDuration alone.
 */
package com.renrevia.ybthebrosclient.effect;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A red tint over the window while the player's hurt animation runs, fading with the hurt timer.
 */
public final class DamageTintOverlay {
    /** Alpha of the tint on the tick the player is hurt: 0x66 of 0xFF, about 40%. */
    private static final int MAX_ALPHA = 0x66;
    /**
     * Red only, with the top byte zero, because the alpha is shifted into that byte at draw time
     * and would be spoiled by any bits already there.
     */
    private static final int TINT_RGB = 0xFF0000;

    private DamageTintOverlay() {
    }

    /**
     * Draws nothing while DAMAGE_TINT is off or the player is not hurt. Any failure draws nothing, so the
     * HUD pass goes on.
     */
    public static void render(GuiGraphicsExtractor graphics, Minecraft client) {
        try {
            if (graphics == null || client == null || client.player == null || client.getWindow() == null
                    || !ConfigManager.isUtilityEnabled(UtilityModule.DAMAGE_TINT)) {
                return;
            }
            int hurtTime = client.player.hurtTime;
            // Clamped to at least 1 so that the division below never divides by zero when
            // hurtDuration is 0.
            int hurtDuration = Math.max(1, client.player.hurtDuration);
            if (hurtTime <= 0) return;
            // With a duration of 10, hurt time 10 gives the full alpha and 5 gives half of it.
            int alpha = Math.round(MAX_ALPHA * Math.min(1.0F, hurtTime / (float) hurtDuration));
            // A fill with zero alpha would draw nothing visible, so it is skipped.
            if (alpha <= 0) return;
            // alpha << 24 | TINT_RGB packs the colour as ARGB: alpha 0x66 gives 0x66FF0000. The
            // box spans the GUI-scaled window, which is the coordinate space the HUD draws in.
            graphics.fill(0, 0, client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(), alpha << 24 | TINT_RGB);
        } catch (RuntimeException ignored) {
            // The tint is cosmetic; a failure leaves the frame without it.
        }
    }
}
