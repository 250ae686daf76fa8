/*
 * Reports rain and thunder strengths of zero on client levels while no weather is on, by returning
 * 0 from Level.getRainLevel and getThunderLevel at their head. Setting a return value on a
 * CallbackInfoReturnable also cancels the call, so the stored levels are untouched and real values
 * return once the option is off.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class NoWeatherLevelMixin {
    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$clearRainGradient(float partialTick, CallbackInfoReturnable<Float> callbackInfo) {
        Level level = (Level) (Object) this;
        // Levels where isClientSide is false keep their real values.
        if (level.isClientSide() && ConfigManager.isUtilityEnabled(UtilityModule.NO_WEATHER)) {
            callbackInfo.setReturnValue(0.0F);
        }
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$clearThunderGradient(float partialTick, CallbackInfoReturnable<Float> callbackInfo) {
        Level level = (Level) (Object) this;
        // Same rule as for rain, so thunder can never report a value while rain reports zero.
        if (level.isClientSide() && ConfigManager.isUtilityEnabled(UtilityModule.NO_WEATHER)) {
            callbackInfo.setReturnValue(0.0F);
        }
    }
}
