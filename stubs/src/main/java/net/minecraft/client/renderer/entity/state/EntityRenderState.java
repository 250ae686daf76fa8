package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's EntityRenderState: what a frame draws of one entity. */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public Component nameTag;
    public Component scoreText;
    public Vec3 nameTagAttachment;
}
