package net.minecraft.world.scores;

/** Stand-in for the game's team colours, each with its own sidebar slot. */
public enum TeamColor {
    RED(DisplaySlot.TEAM_RED),
    BLUE(DisplaySlot.TEAM_BLUE);

    private final DisplaySlot displaySlot;

    TeamColor(DisplaySlot displaySlot) {
        this.displaySlot = displaySlot;
    }

    public DisplaySlot displaySlot() {
        return displaySlot;
    }
}
