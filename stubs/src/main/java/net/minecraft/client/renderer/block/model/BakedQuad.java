package net.minecraft.client.renderer.block.model;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's BakedQuad: one textured face. */
public record BakedQuad(String face, Identifier sprite) {
}
