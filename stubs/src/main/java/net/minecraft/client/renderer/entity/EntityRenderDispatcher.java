package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;

/** Stand-in for the game's EntityRenderDispatcher: picks each entity's renderer. */
public class EntityRenderDispatcher {
    private final PlayerRenderer playerRenderer = new PlayerRenderer();
    private final LightningBoltRenderer lightningBoltRenderer = new LightningBoltRenderer();
    private final LivingEntityRenderer livingEntityRenderer = new LivingEntityRenderer();

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E, EntityRenderState> getRenderer(E entity) {
        // Any entity that is neither a client player nor a lightning bolt gets the living-entity
        // renderer, while the game keeps one renderer per entity type.
        EntityRenderer<?, ?> renderer = entity instanceof AbstractClientPlayer ? playerRenderer
                : entity instanceof LightningBolt ? lightningBoltRenderer : livingEntityRenderer;
        return (EntityRenderer<? super E, EntityRenderState>) renderer;
    }

    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTicks) {
        return getRenderer(entity).createRenderState(entity, partialTicks);
    }

    public <E extends Entity> void submit(E entity, EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        getRenderer(entity).submit(state, poseStack, collector, camera);
    }
}
