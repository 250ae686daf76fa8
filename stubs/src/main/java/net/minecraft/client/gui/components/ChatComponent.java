package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for the game's chat: messages wrapped into rows, newest row first, drawn upward from 40 GUI
 * pixels above the bottom edge. Unfocused chat shows rows for 200 ticks; open chat shows a full page.
 */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        int tick = minecraft.gui.tickCount();
        allMessages.add(0, new GuiMessage(tick, message));
        List<String> rows = wrap(message.getString(), getWidth());
        for (int index = 0; index < rows.size(); index++) {
            String row = rows.get(index);
            FormattedCharSequence content = sink -> {
                for (int offset = 0; offset < row.length(); ) {
                    int codePoint = row.codePointAt(offset);
                    if (!sink.accept(offset, message.getStyle() == null ? Style.EMPTY : message.getStyle(), codePoint)) return false;
                    offset += Character.charCount(codePoint);
                }
                return true;
            };
            trimmedMessages.add(0, new GuiMessage.Line(tick, content, index == rows.size() - 1));
        }
    }

    private List<String> wrap(String text, int width) {
        List<String> rows = new ArrayList<>();
        // Rows are cut at a fixed character count, taken from the width of "a", unlike the game,
        // which breaks at words by measured width.
        int perRow = Math.max(1, width / minecraft.font.width("a"));
        for (int start = 0; start < text.length(); start += perRow) rows.add(text.substring(start, Math.min(text.length(), start + perRow)));
        if (rows.isEmpty()) rows.add("");
        return rows;
    }

    public void scrollChat(int rows) {
        chatScrollbarPos = Math.max(0, Math.min(trimmedMessages.size() - getLinesPerPage(), chatScrollbarPos + rows));
        if (chatScrollbarPos < 0) chatScrollbarPos = 0;
    }

    private boolean isChatFocused() {
        return minecraft.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen;
    }

    private int getLineHeight() {
        return 9;
    }

    private double getScale() {
        return 1.0D;
    }

    private int getWidth() {
        return 320;
    }

    private int getHeight() {
        return isChatFocused() ? 180 : 90;
    }

    private int getLinesPerPage() {
        return getHeight() / getLineHeight();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int tickCount) {
        boolean focused = isChatFocused();
        int bottom = graphics.guiHeight() - 40;
        for (int row = 0; row < getLinesPerPage(); row++) {
            int index = row + chatScrollbarPos;
            if (index >= trimmedMessages.size()) break;
            GuiMessage.Line line = trimmedMessages.get(index);
            // Rows stay at full opacity until 200 ticks and then vanish, while the game fades them
            // out over the final ticks.
            if (!focused && tickCount - line.addedTime() >= 200) continue;
            int top = bottom - (row + 1) * getLineHeight();
            graphics.fill(0, top, getWidth() + 8, top + getLineHeight(), 0x80000000);
            graphics.text(minecraft.font, line.content(), 4, top + 1, 0xFFFFFFFF, true);
        }
    }
}
