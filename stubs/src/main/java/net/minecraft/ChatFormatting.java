package net.minecraft;

/** Stand-in for the game's ChatFormatting: the text colours the mod names. */
public enum ChatFormatting {
    /**
     * Only AQUA exists here; the game's enum has many more.
     */
    AQUA(0x55FFFF);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
