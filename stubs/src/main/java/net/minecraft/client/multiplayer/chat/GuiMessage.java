package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in for the game's GuiMessage: a chat message and the tick it arrived. */
public record GuiMessage(int addedTime, Component content) {
    /** One drawn row of a chat message. */
    public record Line(int addedTime, FormattedCharSequence content, boolean endOfEntry) {
    }
}
