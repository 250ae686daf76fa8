package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's level renderer: the meshed chunk section around the player (a stone floor and a
 * glass block), the sky flash, the entities, the weather and the particles of a frame.
 */
public class LevelRenderer {
    private final Minecraft minecraft;
    private final WeatherEffectRenderer weatherEffectRenderer = new WeatherEffectRenderer();
    private final WeatherRenderState weatherRenderState = new WeatherRenderState();
    public static final List<Block> WORLD_BLOCKS = List.of(Blocks.STONE, Blocks.GLASS);
    private final Map<Block, List<BakedQuad>> meshes = new LinkedHashMap<>();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Meshes every chunk section again from the block models. */
    public void allChanged() {
        meshes.clear();
        // Only the blocks in WORLD_BLOCKS are meshed, each from a single default state, rather
        // than the level's loaded chunk sections.
        for (Block block : WORLD_BLOCKS) meshes.put(block, minecraft.getModelManager().getBlockModel(new BlockState(block)).quads());
    }

    public void renderLevel(float partialTicks, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        for (Map.Entry<Block, List<BakedQuad>> mesh : meshes.entrySet()) {
            collector.submit("block " + mesh.getKey().id() + " faces " + mesh.getValue().size());
        }
        if (minecraft.level.getSkyFlashTime() > 0) collector.submit("sky flash");
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // The player is the camera: in first person the game does not draw them.
            if (entity == minecraft.player && minecraft.options.getCameraType() == CameraType.FIRST_PERSON) continue;
            EntityRenderState state = minecraft.entityRenderDispatcher.extractEntity(entity, partialTicks);
            minecraft.entityRenderDispatcher.submit(entity, state, poseStack, collector, camera);
        }
        Vec3 cameraPos = camera.pos;
        weatherEffectRenderer.extractRenderState(minecraft.level, partialTicks, cameraPos, weatherRenderState);
        weatherEffectRenderer.submit(weatherRenderState, collector);
        // Particles are only counted per type here, whereas the game draws each particle.
        for (Map.Entry<String, Integer> particles : minecraft.particleEngine.countByType().entrySet()) {
            collector.submit("particles " + particles.getKey() + " x" + particles.getValue());
        }
    }
}
