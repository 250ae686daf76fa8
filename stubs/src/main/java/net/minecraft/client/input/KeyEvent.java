package net.minecraft.client.input;

/** Stand-in for the game's KeyEvent: a GLFW key code, its scan code and the modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
