package net.minecraft.client.input;

/** Stand-in for the game's CharacterEvent: one typed code point. */
public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
