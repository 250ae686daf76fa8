package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleType;

/** Stand-in for the game's Particle: a kind and a lifetime in ticks. */
public class Particle {
    private final ParticleType<?> type;
    private int age;

    public Particle(ParticleType<?> type) {
        this.type = type;
    }

    public ParticleType<?> type() {
        return type;
    }

    public boolean tick() {
        return ++age < 20;
    }
}
