/*
 * Skips drawing lightning bolts while either switch is on, by cancelling
 * LightningBoltRenderer.submit at its head so nothing is submitted to the collector for that bolt.
 * It acts on its own, apart from the entity tick hook, and has no client-side check.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LightningBoltRenderer;
import net.minecraft.client.renderer.entity.state.LightningBoltRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightningBoltRenderer.class)
public abstract class LightningBoltRendererMixin {
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$disableLightningRender(
            LightningBoltRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState camera,
            CallbackInfo callbackInfo
    ) {
        // These are the same two switches the entity and sky-flash hooks test, so a change to one
        // condition should be made in all three to keep them in step.
        if (ConfigManager.isUtilityEnabled(UtilityModule.DISABLE_LIGHTNING)
                || ConfigManager.isUtilityEnabled(UtilityModule.NO_WEATHER)) {
            callbackInfo.cancel();
        }
    }
}
