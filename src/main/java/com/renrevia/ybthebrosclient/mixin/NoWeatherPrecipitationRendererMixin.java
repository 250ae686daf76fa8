/*
 * Hides rain and snow while no weather is on by replacing
 * WeatherEffectRenderer.extractRenderState: the render state is reset and the original extraction
 * is cancelled.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WeatherEffectRenderer.class)
public abstract class NoWeatherPrecipitationRendererMixin {
    @Inject(
            method = "extractRenderState",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void renreViaClient$hidePrecipitation(
            ClientLevel level,
            float partialTicks,
            Vec3 cameraPos,
            WeatherRenderState renderState,
            CallbackInfo callbackInfo
    ) {
        if (!ConfigManager.isUtilityEnabled(UtilityModule.NO_WEATHER)) {
            return;
        }

        // The reset happens before the cancel because the original method, which would fill the
        // state, no longer runs. Whatever the state already held is cleared here instead.
        renderState.reset();
        callbackInfo.cancel();
    }
}
