package net.minecraft.world.phys;

/** Stand-in for the game's HitResult: what the crosshair points at. */
public abstract class HitResult {
}
