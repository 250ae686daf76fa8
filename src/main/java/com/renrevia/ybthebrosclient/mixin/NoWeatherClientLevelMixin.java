/*
 * Stops the client level's per-tick weather effects while no weather is on, by cancelling
 * ClientLevel.tickWeatherEffects before its body runs.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class NoWeatherClientLevelMixin {
    @Inject(method = "tickWeatherEffects", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$suppressWeatherEffects(CallbackInfo callbackInfo) {
        // The config is read on every call, so turning the option off lets the original method run
        // again from the next tick.
        if (ConfigManager.isUtilityEnabled(UtilityModule.NO_WEATHER)) {
            callbackInfo.cancel();
        }
    }

}
