package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for the game's Zombie: a living target for the player to hit. */
public class Zombie extends LivingEntity {
    public Zombie(Level level, String name) {
        super(level, UUID.randomUUID(), name);
    }
}
