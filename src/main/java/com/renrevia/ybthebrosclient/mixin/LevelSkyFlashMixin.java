/*
 * Blocks the sky flash on client levels while lightning or all weather is turned off, by
 * cancelling Level.setSkyFlashTime before it stores a value.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Level.class)
public abstract class LevelSkyFlashMixin {
    @Inject(method = "setSkyFlashTime", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$disableLightningSkyFlash(int skyFlashTime, CallbackInfo callbackInfo) {
        Level level = (Level) (Object) this;
        // Only positive times are blocked, so a call with 0, like the one LightningBoltMixin
        // makes, still runs and clears an existing flash. Levels where isClientSide is false are
        // never affected.
        if (level.isClientSide()
                && skyFlashTime > 0
                && (ConfigManager.isUtilityEnabled(UtilityModule.DISABLE_LIGHTNING)
                || ConfigManager.isUtilityEnabled(UtilityModule.NO_WEATHER))) {
            callbackInfo.cancel();
        }
    }
}
