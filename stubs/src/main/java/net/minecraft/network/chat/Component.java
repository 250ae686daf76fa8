package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** Stand-in for the game's Component: styled text made of its own contents and appended siblings. */
public interface Component {
    /** The text of this component alone, without siblings. */
    String contents();

    Style getStyle();

    List<Component> getSiblings();

    default String getString() {
        StringBuilder builder = new StringBuilder(contents());
        for (Component sibling : getSiblings()) builder.append(sibling.getString());
        return builder.toString();
    }

    default FormattedCharSequence getVisualOrderText() {
        // Characters come in logical order here, without the game's bidirectional reordering.
        return sink -> {
            int[] position = {0};
            return visit(this, Style.EMPTY, sink, position);
        };
    }

    private static boolean visit(Component component, Style inherited, net.minecraft.util.FormattedCharSink sink, int[] position) {
        // Here a child's style replaces the inherited one only when it sets a colour, whereas the
        // game merges style fields.
        Style style = component.getStyle().getColor() == null ? inherited : component.getStyle();
        String text = component.contents();
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            if (!sink.accept(position[0], style, codePoint)) return false;
            index += Character.charCount(codePoint);
            position[0] += Character.charCount(codePoint);
        }
        for (Component sibling : component.getSiblings()) {
            if (!visit(sibling, style, sink, position)) return false;
        }
        return true;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text == null ? "" : text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** Looks the key up in the game's language when the text is read, and formats the arguments into it. */
    static MutableComponent translatable(String key, Object... arguments) {
        return new MutableComponent(() -> net.minecraft.locale.Language.getInstance().format(key, arguments));
    }
}
