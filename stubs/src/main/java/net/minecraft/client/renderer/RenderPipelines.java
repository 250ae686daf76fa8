package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Stand-in for the game's RenderPipelines. */
public final class RenderPipelines {
    /**
     * This stub defines only this one pipeline.
     */
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");

    private RenderPipelines() {
    }
}
