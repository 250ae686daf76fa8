package net.minecraft.world.level.biome;

/** Stand-in for the game's Biome. */
public class Biome {
}
