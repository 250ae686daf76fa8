/*
 * Shrinks or lowers the item drawn in a first-person hand by wrapping
 * ItemInHandRenderer.submitArmWithItem: the HEAD hook pushes a pose and applies a translate and
 * scale, and the RETURN hook pops that pose again. The two hooks share one instance flag that
 * records whether a pose was pushed, so a pop happens only after a matching push. At most one of
 * three config modes applies, by priority: tinier items beats tiny items, which beats low shield.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {
    /**
     * Low shield only moves the model down and applies no scale.
     */
    private static final float LOW_SHIELD_Y_OFFSET = -0.2F;
    /**
     * The tinier set uses a smaller scale and larger offsets than the tiny set, for example a
     * scale of 0.5 against 0.7 and a Y shift of -0.14 against -0.08.
     */
    private static final float TINY_ITEMS_SCALE = 0.7F;
    private static final float TINY_ITEMS_Y_OFFSET = -0.08F;
    private static final float TINY_ITEMS_Z_OFFSET = -0.1F;
    private static final float TINIER_ITEMS_SCALE = 0.5F;
    private static final float TINIER_ITEMS_Y_OFFSET = -0.14F;
    private static final float TINIER_ITEMS_Z_OFFSET = -0.18F;

    /**
     * Set by the HEAD hook right after it pushes a pose and cleared by the RETURN hook when it
     * pops, so each call must reach its RETURN hook before the next HEAD hook on this renderer.
     */
    @Unique
    private boolean renreViaClient$itemTransformPosePushed;

    /**
     * Runs before the original body and pushes a pose only when a mode applies. It translates
     * before it scales, so the scale acts around the shifted origin and the offsets themselves are
     * not scaled.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), require = 1)
    private void renreViaClient$beginLowShield(
            AbstractClientPlayer player,
            float frameInterp,
            float xRot,
            InteractionHand hand,
            float attack,
            ItemStack itemStack,
            float inverseArmHeight,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int lightCoords,
            CallbackInfo callbackInfo
    ) {
        // Cleared first so that a value left over from an earlier call cannot cause a pop without
        // a push in this call.
        renreViaClient$itemTransformPosePushed = false;
        boolean tinierItems = isTinierItems(itemStack);
        // The negated terms keep the modes exclusive. For example, with both tiny and tinier
        // enabled, tinierItems is true and the other two are false.
        boolean tinyItems = !tinierItems && isTinyItems(itemStack);
        boolean lowShield = !tinierItems && !tinyItems && isLowShield(itemStack);
        // With no mode active nothing is pushed and the flag stays false, so the RETURN hook does
        // nothing.
        if (!tinierItems && !tinyItems && !lowShield) {
            return;
        }

        poseStack.pushPose();
        renreViaClient$itemTransformPosePushed = true;
        if (tinierItems) {
            poseStack.translate(0.0F, TINIER_ITEMS_Y_OFFSET, TINIER_ITEMS_Z_OFFSET);
            poseStack.scale(TINIER_ITEMS_SCALE, TINIER_ITEMS_SCALE, TINIER_ITEMS_SCALE);
        } else if (tinyItems) {
            poseStack.translate(0.0F, TINY_ITEMS_Y_OFFSET, TINY_ITEMS_Z_OFFSET);
            poseStack.scale(TINY_ITEMS_SCALE, TINY_ITEMS_SCALE, TINY_ITEMS_SCALE);
        } else {
            poseStack.translate(0.0F, LOW_SHIELD_Y_OFFSET, 0.0F);
        }
    }

    /**
     * Runs at each return of submitArmWithItem and pops only the pose the HEAD hook pushed, so the
     * caller's stack is left balanced for later draws.
     */
    @Inject(method = "submitArmWithItem", at = @At("RETURN"), require = 1)
    private void renreViaClient$endLowShield(
            AbstractClientPlayer player,
            float frameInterp,
            float xRot,
            InteractionHand hand,
            float attack,
            ItemStack itemStack,
            float inverseArmHeight,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int lightCoords,
            CallbackInfo callbackInfo
    ) {
        if (renreViaClient$itemTransformPosePushed) {
            renreViaClient$itemTransformPosePushed = false;
            poseStack.popPose();
        }
    }

    /**
     * True only for a shield while low shield is on and neither tiny mode is on. A null stack
     * gives false.
     */
    private static boolean isLowShield(ItemStack stack) {
        return stack != null
                && stack.is(Items.SHIELD)
                && ConfigManager.isUtilityEnabled(UtilityModule.LOW_SHIELD)
                && !ConfigManager.isUtilityEnabled(UtilityModule.TINY_ITEMS)
                && !ConfigManager.isUtilityEnabled(UtilityModule.TINIER_ITEMS);
    }

    /**
     * Any non-empty stack qualifies, shields included, so with tiny items on a shield is scaled
     * rather than lowered. An empty hand gets no pose.
     */
    private static boolean isTinyItems(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && ConfigManager.isUtilityEnabled(UtilityModule.TINY_ITEMS)
                && !ConfigManager.isUtilityEnabled(UtilityModule.TINIER_ITEMS);
    }

    /**
     * Highest priority: it depends only on the stack being non-null and non-empty and on the
     * config.
     */
    private static boolean isTinierItems(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && ConfigManager.isUtilityEnabled(UtilityModule.TINIER_ITEMS);
    }
}
