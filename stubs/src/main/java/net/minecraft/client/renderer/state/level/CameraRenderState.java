package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's CameraRenderState: where the camera is. */
public class CameraRenderState {
    public Vec3 pos = new Vec3(0.0D, 0.0D, 0.0D);
}
