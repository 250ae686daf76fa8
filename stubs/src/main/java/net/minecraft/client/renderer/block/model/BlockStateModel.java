package net.minecraft.client.renderer.block.model;

import java.util.List;

/** Stand-in for the game's BlockStateModel: the faces a block meshes to, asked each time its chunk is meshed. */
public interface BlockStateModel {
    List<BakedQuad> quads();
}
