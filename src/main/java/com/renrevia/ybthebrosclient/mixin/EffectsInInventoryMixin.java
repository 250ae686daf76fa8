/*
 * Filters the effect collection at the start of extractEffects, and can override canSeeEffects
 * after it returns. Both decisions ask RenreViaClient.isOwnedFullbrightEffect, so the rows and the
 * panel check agree on which effect is ignored.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.RenreViaClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectsInInventory;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides the Fullbright feature's owned effect from the inventory effect rows
 * and from the check that decides whether the side panel is shown; any other
 * active potion effect keeps the panel visible.
 */
@Mixin(EffectsInInventory.class)
public abstract class EffectsInInventoryMixin {
    /**
     * Replaces the first Collection parameter before the method body reads it. Null or empty input
     * passes through unchanged; otherwise a new filtered list is returned, and the incoming
     * collection is left as it was.
     */
    @ModifyVariable(method = "extractEffects", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 1)
    private Collection<MobEffectInstance> renreViaClient$hideFullbrightFromEffectRows(Collection<MobEffectInstance> activeEffects) {
        if (activeEffects == null || activeEffects.isEmpty()) return activeEffects;
        List<MobEffectInstance> visibleEffects = new ArrayList<>(activeEffects.size());
        for (MobEffectInstance effect : activeEffects) if (!RenreViaClient.isOwnedFullbrightEffect(effect)) visibleEffects.add(effect);
        return visibleEffects;
    }

    @Inject(method = "canSeeEffects", at = @At("RETURN"), cancellable = true, require = 1)
    private void renreViaClient$hideEmptyFullbrightOnlyPanel(CallbackInfoReturnable<Boolean> callback) {
        // Only a true result can be turned false; a vanilla false is kept.
        if (!callback.getReturnValue()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) return;
        // Any effect not owned by Fullbright keeps the vanilla true. If the player has no effects,
        // or only owned ones, the panel is hidden.
        for (MobEffectInstance effect : minecraft.player.getActiveEffects()) if (!RenreViaClient.isOwnedFullbrightEffect(effect)) return;
        callback.setReturnValue(false);
    }
}
