/*
 * Lowers the first-person fire overlay while low fire is on by wrapping
 * ScreenEffectRenderer.submitFire: the HEAD hook pushes a pose and moves it down, and the RETURN
 * hook pops it. Both hooks are static and share one static flag, so a pop happens only if the
 * matching push happened in the same call.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScreenEffectRenderer.class)
public abstract class ScreenEffectRendererMixin {
    /**
     * A negative Y shift, so the overlay is drawn lower.
     */
    private static final float LOW_FIRE_Y_OFFSET = -0.42F;

    /**
     * Static because the hooks are static, so one flag serves every call. Each HEAD hook must
     * therefore be followed by its RETURN hook before the next HEAD hook runs.
     */
    @Unique
    private static boolean renreViaClient$lowFirePosePushed;

    @Inject(method = "submitFire", at = @At("HEAD"), require = 1)
    private static void renreViaClient$beginLowFire(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            TextureAtlasSprite sprite,
            CallbackInfo callbackInfo
    ) {
        // Cleared first so the RETURN hook pops nothing while the option is off.
        renreViaClient$lowFirePosePushed = false;
        if (!ConfigManager.isUtilityEnabled(UtilityModule.LOW_FIRE)) {
            return;
        }

        poseStack.pushPose();
        renreViaClient$lowFirePosePushed = true;
        // The translation comes after the push, so it affects only this overlay and is dropped at
        // the pop. Without that pop, later draws on this stack would stay shifted by -0.42.
        poseStack.translate(0.0F, LOW_FIRE_Y_OFFSET, 0.0F);
    }

    @Inject(method = "submitFire", at = @At("RETURN"), require = 1)
    private static void renreViaClient$endLowFire(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            TextureAtlasSprite sprite,
            CallbackInfo callbackInfo
    ) {
        // Pops only the pose pushed by the HEAD hook and clears the flag, leaving the caller's
        // stack as it was.
        if (renreViaClient$lowFirePosePushed) {
            renreViaClient$lowFirePosePushed = false;
            poseStack.popPose();
        }
    }
}
