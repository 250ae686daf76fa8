package net.minecraft.world.item;

/** Stand-in for the game's TooltipFlag: normal or advanced tooltips. */
public enum TooltipFlag {
    NORMAL,
    ADVANCED
}
