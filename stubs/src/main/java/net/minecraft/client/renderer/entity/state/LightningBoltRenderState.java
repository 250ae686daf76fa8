package net.minecraft.client.renderer.entity.state;

/** Stand-in for the game's LightningBoltRenderState. */
public class LightningBoltRenderState extends EntityRenderState {
}
