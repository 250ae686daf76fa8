package net.minecraft.client.renderer.entity.state;

/** Stand-in for the game's player render state. */
public class PlayerRenderState extends EntityRenderState {
}
