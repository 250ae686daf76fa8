/*
 * Adds a blur behind a screen whenever MENU_BLUR is on, by calling blurBeforeThisStratum at the
 * head of extractTransparentBackground. Nothing is cancelled, so the method's own dimmed
 * background still draws after the blur call.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenBackgroundMixin {
    /**
     * The dimmed in-world background is only drawn by screens that do not blur the world themselves,
     * so adding the blur here never blurs a frame twice.
     */
    @Inject(method = "extractTransparentBackground", at = @At("HEAD"), require = 1)
    private void renreViaClient$menuBlur(GuiGraphicsExtractor graphics, CallbackInfo callbackInfo) {
        if (ConfigManager.isUtilityEnabled(UtilityModule.MENU_BLUR)) {
            // Because this runs at the head, the blur is requested before the method's own
            // drawing.
            graphics.blurBeforeThisStratum();
        }
    }
}
