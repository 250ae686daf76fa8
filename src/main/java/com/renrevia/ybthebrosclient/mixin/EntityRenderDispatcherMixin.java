/*
 * Edits player render states right after the dispatcher builds them. With Level Head enabled
 * during an active Hypixel session, HypixelLevelService replaces the name tag and the below-name
 * score text. NickHiderFeature then either removes the name tag or rewrites it, and rewrites the
 * score text.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.HypixelLevelService;
import com.renrevia.ybthebrosclient.utility.NickHiderFeature;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {
    @Inject(method = "extractEntity", at = @At("RETURN"), require = 1)
    private void renrevia$appendHypixelLevel(Entity entity, float partialTicks, CallbackInfoReturnable<EntityRenderState> callback) {
        if (!(entity instanceof AbstractClientPlayer player)) return;
        EntityRenderState state = callback.getReturnValue();
        if (state == null) return;

        if (ConfigManager.isUtilityEnabled(UtilityModule.LEVEL_HEAD) && HypixelLevelService.isActiveHypixelSession()) {
            Component base = player.getDisplayName();
            state.nameTag = HypixelLevelService.resolveNameTag(state.nameTag, base);
            state.scoreText = HypixelLevelService.decorateBelowName(player.getUUID(), player.getScoreboardName(), state.scoreText);
            // If the service left a name tag but no attachment point, one is put 0.5 above the
            // bounding-box height. For a height of 1.8 that gives y 2.3.
            if (state.nameTag != null && state.nameTagAttachment == null) {
                state.nameTagAttachment = new Vec3(0.0D, player.getBbHeight() + 0.5D, 0.0D);
            }
        }

        // Nick hiding runs last and whether or not Level Head ran, so it also acts on text that
        // Level Head just added.
        if (NickHiderFeature.shouldHidePlayer(player)) {
            state.nameTag = null;
        } else {
            state.nameTag = NickHiderFeature.hide(state.nameTag);
        }
        state.scoreText = NickHiderFeature.hide(state.scoreText);
    }
}
