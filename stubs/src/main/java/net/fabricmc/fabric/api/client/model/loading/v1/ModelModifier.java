package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the loader API's ModelModifier. */
public final class ModelModifier {
    private ModelModifier() {
    }

    /** Replaces a block state's model once it is baked. */
    @FunctionalInterface
    public interface AfterBakeBlock {
        BlockStateModel modifyModelAfterBake(BlockStateModel model, Context context);

        interface Context {
            BlockState state();
        }
    }
}
