package net.minecraft.core.particles;

/** Stand-in for the game's ParticleOptions: what kind of particle to make. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
