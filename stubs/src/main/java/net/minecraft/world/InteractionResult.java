package net.minecraft.world;

/** Stand-in for the game's InteractionResult: PASS lets the game go on with the action. */
public enum InteractionResult {
    /**
     * The game also has CONSUME, which this stub lacks.
     */
    SUCCESS,
    FAIL,
    PASS
}
