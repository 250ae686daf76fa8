package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's Block: an id. */
public class Block {
    private final Identifier id;

    public Block(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }
}
