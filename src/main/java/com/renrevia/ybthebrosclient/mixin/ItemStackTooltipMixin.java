/*
 * Supplies a shulker preview as the tooltip image of an ItemStack when vanilla getTooltipImage
 * returned none, building it with ShulkerTooltipData.from.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.tooltip.ShulkerTooltipData;

import java.util.Optional;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackTooltipMixin {
    @Inject(method = "getTooltipImage", at = @At("RETURN"), cancellable = true, require = 1)
    private void renreViaClient$addShulkerPreview(CallbackInfoReturnable<Optional<TooltipComponent>> callback) {
        Optional<TooltipComponent> current = callback.getReturnValue();
        // Any existing image wins, since the preview is only a fallback; only a null or empty
        // result is replaced.
        if (current != null && current.isPresent()) {
            return;
        }

        ItemStack stack = (ItemStack) (Object) this;
        // If from yields nothing, the original empty result is kept.
        ShulkerTooltipData.from(stack).ifPresent(data -> callback.setReturnValue(Optional.of(data)));
    }
}
