/*
 * Taps MouseHandler.onButton at its head and passes the button of each press, but not of a
 * release, to ClickTracker.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.input.ClickTracker;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records every mouse-button press the game receives, for the CPS module.
 */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    @Inject(method = "onButton", at = @At("HEAD"), require = 1)
    private void renreViaClient$recordClick(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo callbackInfo) {
        // Runs before the handler's own body and never cancels it, so a press is counted whatever
        // the game then does with the click. Repeat and release actions are ignored.
        if (action == GLFW.GLFW_PRESS) ClickTracker.recordPress(buttonInfo.button());
    }
}
