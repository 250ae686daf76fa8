package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.particles.ParticleOptions;

/** Stand-in for the game's ParticleEngine: makes particles, ages them each tick and counts them per kind for a frame. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        Particle particle = new Particle(options.getType());
        particles.add(particle);
        return particle;
    }

    public void tick() {
        particles.removeIf(particle -> !particle.tick());
    }

    public Map<String, Integer> countByType() {
        Map<String, Integer> counts = new TreeMap<>();
        for (Particle particle : particles) counts.merge(particle.type().name(), 1, Integer::sum);
        return counts;
    }
}
