package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's Blocks: the few blocks of the stand-in world. */
public final class Blocks {
    public static final Block STONE = new Block(Identifier.fromNamespaceAndPath("minecraft", "stone"));
    public static final Block GLASS = new Block(Identifier.fromNamespaceAndPath("minecraft", "glass"));
    public static final Block SHULKER_BOX = new ShulkerBoxBlock(Identifier.fromNamespaceAndPath("minecraft", "shulker_box"));

    private Blocks() {
    }
}
