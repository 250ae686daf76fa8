package net.minecraft.client;

/** Stand-in for the game's DeltaTracker: the part of a tick that has passed at this frame. */
public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0F;

    /**
     * Only this getter exists here; the game's interface has more.
     */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
