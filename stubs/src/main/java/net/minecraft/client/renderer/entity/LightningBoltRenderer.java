package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LightningBoltRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LightningBolt;

/** Stand-in for the game's LightningBoltRenderer: submits the bolt's geometry. */
public class LightningBoltRenderer extends EntityRenderer<LightningBolt, LightningBoltRenderState> {
    @Override
    public LightningBoltRenderState createRenderState() {
        return new LightningBoltRenderState();
    }

    @Override
    public void submit(LightningBoltRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submit("lightning bolt at " + Math.round(state.x) + "," + Math.round(state.y) + "," + Math.round(state.z));
    }
}
