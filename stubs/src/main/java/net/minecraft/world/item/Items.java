/*
 * Only fifteen items are registered here, unlike the game, which registers every vanilla item; the
 * durabilities and stack sizes given below match the game's own values for these items.
 */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Stand-in for the game's Items: the items the mod names and a few the stand-in world hands out. */
public final class Items {
    public static final Item ARROW = register("arrow", "Arrow", 64, 0);
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", "Spectral Arrow", 64, 0);
    public static final Item TIPPED_ARROW = register("tipped_arrow", "Tipped Arrow", 64, 0);
    public static final Item DIAMOND_HELMET = register("diamond_helmet", "Diamond Helmet", 1, 363);
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", "Diamond Chestplate", 1, 528);
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", "Diamond Leggings", 1, 495);
    public static final Item DIAMOND_BOOTS = register("diamond_boots", "Diamond Boots", 1, 429);
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", "Netherite Chestplate", 1, 592);
    public static final Item DIAMOND_SWORD = register("diamond_sword", "Diamond Sword", 1, 1561);
    public static final Item SHIELD = register("shield", "Shield", 1, 336);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", "Totem of Undying", 1, 0);
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin", "Carved Pumpkin", 64, 0);
    public static final Item STONE = registerBlock("stone", "Stone", Blocks.STONE);
    public static final Item GLASS = registerBlock("glass", "Glass", Blocks.GLASS);
    public static final Item SHULKER_BOX = registerBlock("shulker_box", "Shulker Box", Blocks.SHULKER_BOX);

    private Items() {
    }

    private static Item register(String path, String name, int stackSize, int maxDamage) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        return BuiltInRegistries.ITEM.register(id, new Item(id, name, stackSize, maxDamage));
    }

    private static Item registerBlock(String path, String name, Block block) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        return BuiltInRegistries.ITEM.register(id, new BlockItem(id, name, block));
    }
}
