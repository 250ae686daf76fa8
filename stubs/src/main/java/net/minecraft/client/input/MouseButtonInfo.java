package net.minecraft.client.input;

/** Stand-in for the game's MouseButtonInfo: a GLFW mouse button and the modifier bits. */
public record MouseButtonInfo(int button, int modifiers) {
}
