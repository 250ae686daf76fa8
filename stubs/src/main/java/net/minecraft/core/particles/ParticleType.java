package net.minecraft.core.particles;

/** Stand-in for the game's ParticleType. */
public abstract class ParticleType<T extends ParticleOptions> {
    private final String name;

    protected ParticleType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
