package net.minecraft.core.particles;

import java.util.List;

/** Stand-in for the game's ParticleTypes: the kinds the mod filters, and rain. */
public final class ParticleTypes {
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
    public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType("white_smoke");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType("campfire_cosy_smoke");
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = new SimpleParticleType("campfire_signal_smoke");
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter");
    public static final SimpleParticleType FLASH = new SimpleParticleType("flash");
    public static final SimpleParticleType RAIN = new SimpleParticleType("rain");
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
    private static final List<SimpleParticleType> ALL = List.of(SMOKE, LARGE_SMOKE, WHITE_SMOKE, CAMPFIRE_COSY_SMOKE,
            CAMPFIRE_SIGNAL_SMOKE, EXPLOSION, EXPLOSION_EMITTER, FLASH, RAIN, FLAME);

    private ParticleTypes() {
    }

    public static SimpleParticleType byName(String name) {
        for (SimpleParticleType type : ALL) if (type.name().equals(name)) return type;
        // This lookup by name exists only in the stub and throws on an unknown name.
        throw new IllegalArgumentException("Unknown particle " + name);
    }
}
