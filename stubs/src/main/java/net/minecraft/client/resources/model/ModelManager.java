package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's ModelManager: bakes a full cube model for each block, then lets the loader's plugins modify it. */
public class ModelManager {
    private static final String[] FACES = {"down", "up", "north", "south", "west", "east"};
    private final Map<Block, BlockStateModel> models = new HashMap<>();

    public void bake(List<Block> blocks) {
        models.clear();
        ModelModifier.AfterBakeBlock modifier = ModelLoadingPlugin.blockModifiers();
        for (Block block : blocks) {
            List<BakedQuad> quads = new ArrayList<>();
            Identifier sprite = Identifier.fromNamespaceAndPath(block.id().getNamespace(), "block/" + block.id().getPath());
            // Every block gets the same six full faces, textured after its own id, whereas the
            // game bakes each block state's model.
            for (String face : FACES) quads.add(new BakedQuad(face, sprite));
            BlockStateModel baked = () -> List.copyOf(quads);
            BlockState state = new BlockState(block);
            models.put(block, modifier.modifyModelAfterBake(baked, () -> state));
        }
    }

    public BlockStateModel getBlockModel(BlockState state) {
        return models.get(state.getBlock());
    }
}
