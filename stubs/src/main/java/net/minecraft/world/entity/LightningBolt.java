package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** Stand-in for the game's LightningBolt: flashes the sky when it strikes and is gone a few ticks later. */
public class LightningBolt extends Entity {
    private int life = 2;
    /**
     * Fixed at one here; the game picks one to three flashes at random.
     */
    private int flashes = 1;

    public LightningBolt(Level level) {
        super(level, UUID.randomUUID(), "Lightning Bolt", 0.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (life == 2) level().setSkyFlashTime(2);
        life--;
        if (life < 0) {
            if (flashes == 0) discard();
            else {
                flashes--;
                life = 1;
            }
        }
    }
}
