package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's EntityRenderer: extracts a render state from an entity each frame, then submits
 * it. Other players get their name as a tag, the below-name text under it.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTicks) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTicks);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTicks) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.nameTag = shouldShowName(entity) ? entity.getDisplayName() : null;
    }

    protected boolean shouldShowName(T entity) {
        // Only other players get a name tag here; the game also shows other entities' custom
        // names.
        return entity instanceof Player && entity != Minecraft.getInstance().player;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag == null) return;
        Vec3 attachment = state.nameTagAttachment == null ? new Vec3(0.0D, 2.3D, 0.0D) : state.nameTagAttachment;
        String at = String.format(Locale.ROOT, "at %.1f,%.1f,%.1f", state.x + attachment.x(), state.y + attachment.y(), state.z + attachment.z());
        collector.submit("nametag \"" + state.nameTag.getString() + "\" " + at);
        if (state.scoreText != null) collector.submit("below-name \"" + state.scoreText.getString() + "\" under \"" + state.nameTag.getString() + "\"");
    }
}
