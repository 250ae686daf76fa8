package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the game's renderer of mobs. */
public class LivingEntityRenderer extends EntityRenderer<LivingEntity, EntityRenderState> {
    /**
     * Draws no body, only name tags.
     */
    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
