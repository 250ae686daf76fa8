/*
 * Keeps the game renderer's post effect in step with the MOTION_BLUR setting by checking it once
 * per client tick, after register has hooked END_CLIENT_TICK. The setting is polled rather than
 * pushed, so a toggle takes effect at the end of the next tick.
 */
package com.renrevia.ybthebrosclient.effect;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Motion blur is the post effect ybthebrosclient:motion_blur, which blends each frame with the previous
 * ones. It is applied while MOTION_BLUR is on and removed once it is off.
 */
public final class MotionBlurOverlay {
    public static final Identifier POST_EFFECT = Identifier.fromNamespaceAndPath("ybthebrosclient", "motion_blur");

    private MotionBlurOverlay() {
    }

    /**
     * Call once during client start-up. A second registration would also be harmless, because sync
     * only acts when the current and wanted effects differ.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(MotionBlurOverlay::sync);
    }

    /** Only touches the renderer when the active effect differs from the wanted one, so other post effects stay while it is off. */
    private static void sync(Minecraft client) {
        if (client == null || client.gameRenderer == null) return;
        boolean active = POST_EFFECT.equals(client.gameRenderer.currentPostEffect());
        boolean wanted = ConfigManager.isUtilityEnabled(UtilityModule.MOTION_BLUR);
        // When blur is wanted, any other current post effect is replaced by this one.
        if (wanted && !active) {
            client.gameRenderer.setPostEffect(POST_EFFECT);
        } else if (!wanted && active) {
            client.gameRenderer.clearPostEffect();
        }
    }
}
