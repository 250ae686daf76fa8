/*
 * Cancels the hurt camera tilt at the head of GameRenderer.bobHurt whenever NO_HURT_CAM is on.
 * require = 1 makes applying the mixin fail loudly if bobHurt is not found, instead of doing
 * nothing.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * Skips the hurt tilt, so the camera stays level when the player is hurt.
     */
    @Inject(method = "bobHurt", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$noHurtCam(PoseStack poseStack, float partialTicks, CallbackInfo callbackInfo) {
        // Read on every call, so a toggle applies on the next call without a reload.
        if (ConfigManager.isUtilityEnabled(UtilityModule.NO_HURT_CAM)) {
            callbackInfo.cancel();
        }
    }
}
