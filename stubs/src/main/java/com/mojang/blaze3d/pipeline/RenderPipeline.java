package com.mojang.blaze3d.pipeline;

/** Stand-in for the game's RenderPipeline: only a name. */
public record RenderPipeline(String name) {
}
