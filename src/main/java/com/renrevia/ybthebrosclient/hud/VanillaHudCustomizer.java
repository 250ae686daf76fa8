/*
 * Replaces the vanilla scoreboard HUD element with a wrapper that redraws it at a configured
 * position and scale. When the module is disabled or there is no window, the wrapper draws the
 * original unchanged. While the HUD editor screen is open it draws nothing. Otherwise it shifts
 * the original drawing with a pose transform built from ScoreboardHudMetrics and HudRenderer.
 */
package com.renrevia.ybthebrosclient.hud;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.config.RenreViaConfig;
import com.renrevia.ybthebrosclient.screen.HudEditorScreen;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;

import org.joml.Matrix3x2fStack;

/**
 * Wraps the vanilla scoreboard HUD element so the scoreboard customizer module can move and scale it.
 */
public final class VanillaHudCustomizer {
    private VanillaHudCustomizer() {
    }

    public static void register() {
        HudElementRegistry.replaceElement(VanillaHudElements.SCOREBOARD, original -> (graphics, deltaTracker) -> {
            if (!ConfigManager.isModuleEnabled(HudModule.SCOREBOARD_CUSTOMIZER)) {
                original.extractRenderState(graphics, deltaTracker);
                return;
            }

            Minecraft client = Minecraft.getInstance();
            if (client == null || client.getWindow() == null) {
                original.extractRenderState(graphics, deltaTracker);
                return;
            }
            if (client.gui != null && client.gui.screen() instanceof HudEditorScreen) {
                return;
            }

            RenreViaConfig.ModuleSettings settings = ConfigManager.moduleSnapshot(HudModule.SCOREBOARD_CUSTOMIZER);
            ScoreboardHudMetrics.Metrics metrics = ScoreboardHudMetrics.current();
            HudBounds bounds = HudRenderer.getBounds(HudModule.SCOREBOARD_CUSTOMIZER);
            float renderScale = HudRenderer.effectiveScale(HudModule.SCOREBOARD_CUSTOMIZER, settings);

            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            try {
                // Points pass through these transforms last-first. The native top-left from
                // ScoreboardHudMetrics moves to the origin, is scaled, and then lands at the
                // bounds. With native (375,96), bounds (10,20) and scale 2, a point at (385,96)
                // ends up at (30,20).
                pose.translate(bounds.x(), bounds.y());
                pose.scale(renderScale, renderScale);
                pose.translate(-metrics.nativeX(), -metrics.nativeY());

                original.extractRenderState(graphics, deltaTracker);
            } finally {
                pose.popMatrix();
            }
        });
    }
}
