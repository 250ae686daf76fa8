/*
 * Removes lightning bolt entities on the client at their first tick while lightning or all weather
 * is turned off.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightningBolt.class)
public abstract class LightningBoltMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$disableLightningTick(CallbackInfo callbackInfo) {
        LightningBolt lightning = (LightningBolt) (Object) this;
        Level level = lightning.level();
        if (level != null
                && level.isClientSide()
                && (ConfigManager.isUtilityEnabled(UtilityModule.DISABLE_LIGHTNING)
                || ConfigManager.isUtilityEnabled(UtilityModule.NO_WEATHER))) {
            // Order matters: any flash already set is cleared through a zero call that
            // LevelSkyFlashMixin lets through, then the bolt is discarded. The cancel after that
            // stops the original tick body from running on the removed entity.
            level.setSkyFlashTime(0);
            lightning.discard();
            callbackInfo.cancel();
        }
    }

}
