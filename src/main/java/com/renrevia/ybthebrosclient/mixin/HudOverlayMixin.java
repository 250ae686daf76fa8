/*
 * Hooks two Hud draw steps at their head and cancels them according to utility settings. The
 * vignette is cancelled whenever NO_VIGNETTE is on. The texture overlay is cancelled only when it
 * is asked to draw the carved pumpkin texture and NO_PUMPKIN is on. Settings are read on every
 * call, so toggles apply without a restart.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class HudOverlayMixin {
    @Unique
    private static final Identifier PUMPKIN_BLUR_LOCATION = Identifier.fromNamespaceAndPath("minecraft", "textures/misc/pumpkinblur.png");

    @Inject(method = "extractVignette", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$hideVignette(GuiGraphicsExtractor graphics, Entity entity, CallbackInfo callbackInfo) {
        if (ConfigManager.isUtilityEnabled(UtilityModule.NO_VIGNETTE)) {
            callbackInfo.cancel();
        }
    }

    /**
     * Only the carved pumpkin overlay is skipped; other full-screen texture overlays, such as powder
     * snow, still draw.
     */
    @Inject(method = "extractTextureOverlay", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$hidePumpkinOverlay(GuiGraphicsExtractor graphics, Identifier texture, float alpha, CallbackInfo callbackInfo) {
        // The texture is checked first, so ConfigManager is only consulted for the pumpkin
        // texture. Calling equals on the constant also copes with a null texture, which simply
        // does not match.
        if (PUMPKIN_BLUR_LOCATION.equals(texture) && ConfigManager.isUtilityEnabled(UtilityModule.NO_PUMPKIN)) {
            callbackInfo.cancel();
        }
    }
}
