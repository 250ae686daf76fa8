/*
 * Drops smoke and explosion particles at creation while their switches are on, by returning null
 * from ParticleEngine.createParticle before it builds anything. Types are matched by identity
 * against fixed ParticleTypes constants in two helpers, so a type not listed there is never
 * filtered. The two switches are independent, and each filters only its own group.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public abstract class ParticleEngineMixin {
    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$filterParticles(
            ParticleOptions options,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            CallbackInfoReturnable<Particle> callbackInfo
    ) {
        // A null options object is passed to the original method untouched.
        if (options == null) {
            return;
        }

        ParticleType<?> type = options.getType();
        if ((ConfigManager.isUtilityEnabled(UtilityModule.NO_SMOKE_PARTICLES) && isSmoke(type))
                || (ConfigManager.isUtilityEnabled(UtilityModule.NO_EXPLOSION) && isExplosion(type))) {
            // setReturnValue also cancels the call, so null is returned instead of a new particle.
            // For example, with only smoke filtering on, a LARGE_SMOKE request returns null while
            // EXPLOSION is created as usual.
            callbackInfo.setReturnValue(null);
        }
    }

    /**
     * Five smoke types, compared with ==, which works because each ParticleTypes field is a single
     * registered instance.
     */
    private static boolean isSmoke(ParticleType<?> type) {
        return type == ParticleTypes.SMOKE
                || type == ParticleTypes.LARGE_SMOKE
                || type == ParticleTypes.WHITE_SMOKE
                || type == ParticleTypes.CAMPFIRE_COSY_SMOKE
                || type == ParticleTypes.CAMPFIRE_SIGNAL_SMOKE;
    }

    /**
     * FLASH counts as an explosion type here, so the explosion switch removes it too.
     */
    private static boolean isExplosion(ParticleType<?> type) {
        return type == ParticleTypes.EXPLOSION
                || type == ParticleTypes.EXPLOSION_EMITTER
                || type == ParticleTypes.FLASH;
    }
}
