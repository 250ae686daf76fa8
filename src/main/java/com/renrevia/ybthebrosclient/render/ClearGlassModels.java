/*
 * Registers a model-loading plugin that, after baking, wraps the model of every minecraft:glass
 * block state in ClearGlassModel and passes every other model through unchanged. The wrapper
 * decides on each call to quads whether to return the wrapped quads or an empty list.
 */
package com.renrevia.ybthebrosclient.render;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.List;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.world.level.block.Blocks;

/**
 * Wraps the glass block model so that, while CLEAR_GLASS is on, it meshes no faces and the glass is
 * see-through. The setting is read each time a chunk is meshed; ConfigManager re-meshes on a toggle.
 */
public final class ClearGlassModels {
    private ClearGlassModels() {
    }

    public static void register() {
        // Every state of Blocks.GLASS matches, so all its variants are wrapped. Stained glass and
        // panes are different blocks and are left alone.
        ModelLoadingPlugin.register(context -> context.modifyBlockModelAfterBake().register((model, modifierContext) ->
                modifierContext.state().is(Blocks.GLASS) ? new ClearGlassModel(model) : model));
    }

    /**
     * Only quads is overridden. Every other BlockStateModel member uses the interface's default
     * method instead of delegating to wrapped.
     */
    private record ClearGlassModel(BlockStateModel wrapped) implements BlockStateModel {
        @Override
        public List<BakedQuad> quads() {
            return ConfigManager.isUtilityEnabled(UtilityModule.CLEAR_GLASS) ? List.of() : wrapped.quads();
        }
    }
}
