/*
 * Applies the Level Head and nick-hiding edits inside EntityRenderer itself, after
 * extractRenderState finishes. The nick-hiding edits are applied again to the state that
 * createRenderState returns. Level Head only runs with the utility enabled during an active
 * Hypixel session. The shared helper keeps the hiding rules identical at both points.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.HypixelLevelService;
import com.renrevia.ybthebrosclient.utility.NickHiderFeature;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererLevelHeadMixin<T extends Entity, S extends EntityRenderState> {
    /**
     * TAIL runs after the renderer's own code has filled the state, so these edits overwrite the
     * name tag and score text it set.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 1)
    private void renrevia$injectLevelHeadState(T entity, S state, float partialTicks, CallbackInfo callback) {
        if (!(entity instanceof AbstractClientPlayer player) || state == null) return;
        if (ConfigManager.isUtilityEnabled(UtilityModule.LEVEL_HEAD) && HypixelLevelService.isActiveHypixelSession()) {
            Component base = player.getDisplayName();
            state.nameTag = HypixelLevelService.resolveNameTag(state.nameTag, base);
            state.scoreText = HypixelLevelService.decorateBelowName(player.getUUID(), player.getScoreboardName(), state.scoreText);
            // If a tag exists but no attachment point does, one is placed 0.5 above the
            // bounding-box height: 1.8 gives 2.3.
            if (state.nameTag != null && state.nameTagAttachment == null) {
                state.nameTagAttachment = new Vec3(0.0D, player.getBbHeight() + 0.5D, 0.0D);
            }
        }
        renrevia$applyNickHider(player, state);
    }

    /**
     * The full descriptor pins the target to the method that takes an Entity and a float and
     * returns an EntityRenderState.
     */
    @Inject(method = "createRenderState(Lnet/minecraft/world/entity/Entity;F)Lnet/minecraft/client/renderer/entity/state/EntityRenderState;", at = @At("RETURN"), require = 1)
    private void renrevia$finalNickHiderState(T entity, float partialTicks, CallbackInfoReturnable<S> callback) {
        if (!(entity instanceof AbstractClientPlayer player)) return;
        S state = callback.getReturnValue();
        if (state == null) return;
        // Only nick hiding runs here, not Level Head, so the hiding rules are this class's last
        // edit to the returned state.
        renrevia$applyNickHider(player, state);
    }

    /**
     * A hidden player loses the name tag entirely; otherwise hide rewrites it. The score text is
     * rewritten in both cases.
     */
    private static void renrevia$applyNickHider(AbstractClientPlayer player, EntityRenderState state) {
        if (NickHiderFeature.shouldHidePlayer(player)) {
            state.nameTag = null;
        } else {
            state.nameTag = NickHiderFeature.hide(state.nameTag);
        }
        state.scoreText = NickHiderFeature.hide(state.scoreText);
    }
}
