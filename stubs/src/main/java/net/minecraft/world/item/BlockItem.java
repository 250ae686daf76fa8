package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Stand-in for the game's BlockItem: the item form of a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Identifier id, String name, Block block) {
        super(id, name, 64, 0);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
