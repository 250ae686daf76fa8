package net.minecraft.world.scores;

/** Stand-in for the game's DisplaySlot. */
public enum DisplaySlot {
    LIST,
    SIDEBAR,
    BELOW_NAME,
    /**
     * Only two team slots, unlike the game's one per colour.
     */
    TEAM_RED,
    TEAM_BLUE
}
