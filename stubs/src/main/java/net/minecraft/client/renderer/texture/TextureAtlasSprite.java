package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's TextureAtlasSprite: a named texture. */
public record TextureAtlasSprite(Identifier name) {
}
