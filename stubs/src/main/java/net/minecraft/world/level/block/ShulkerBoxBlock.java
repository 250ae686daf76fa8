package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's ShulkerBoxBlock. */
public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Identifier id) {
        super(id);
    }
}
