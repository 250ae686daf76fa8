/*
 * Adds right-click copying of a chat line while the Copy Chat utility is enabled. The click
 * position is converted into an index in the chat's wrapped lines using its scale, line height,
 * width and scroll offset. That line's plain characters go to the clipboard, a confirmation is
 * shown above the hotbar, and the screen's own click handling is skipped.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin {
    /**
     * Subtracted from the scaled window height to place the chat's bottom edge for the hit test.
     */
    private static final double CHAT_BOTTOM_MARGIN = 40.0D;
    private static final double CHAT_LEFT_MARGIN = 4.0D;

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, require = 1)
    private void renreViaClient$copyChatLine(MouseButtonEvent mouseButtonEvent, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // In GLFW numbering, button 1 is the right mouse button. Other buttons, or Copy Chat being
        // disabled, leave vanilla handling untouched.
        if (mouseButtonEvent == null || mouseButtonEvent.button() != 1 || !ConfigManager.isUtilityEnabled(UtilityModule.COPY_CHAT)) return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.gui == null || minecraft.getWindow() == null) return;

        if (!(minecraft.gui instanceof GuiAccessor guiAccessor)) return;
        Hud hud = guiAccessor.renreViaClient$getHud();
        if (hud == null) return;
        ChatComponent chat = hud.getChat();
        if (!(chat instanceof ChatComponentAccessor accessor)) return;

        // The floors of 0.01 and 1 keep the divisions below from dividing by zero.
        double scale = Math.max(0.01D, accessor.renreViaClient$invokeGetScale());
        int lineHeight = Math.max(1, accessor.renreViaClient$invokeGetLineHeight());
        double chatBottom = minecraft.getWindow().getGuiScaledHeight() - CHAT_BOTTOM_MARGIN;
        // Rows count upward from the bottom edge. With a scaled height of 240, chatBottom is 200.
        // With a line height of 9 and scale 1, a click at y 182 gives (200 - 182) / 9 = 2.0, which
        // is row 2 counting from 0.
        double relativeY = (chatBottom - mouseButtonEvent.y()) / (lineHeight * scale);
        double relativeX = mouseButtonEvent.x() / scale - CHAT_LEFT_MARGIN;
        int chatWidth = Math.max(1, accessor.renreViaClient$invokeGetWidth());
        // Clicks below the chat's bottom edge, or left or right of its width, are ignored.
        if (relativeY < 0.0D || relativeX < 0.0D || relativeX >= chatWidth) return;

        int visibleIndex = (int) Math.floor(relativeY);
        int visibleLines = Math.max(0, accessor.renreViaClient$invokeGetLinesPerPage());
        if (visibleIndex >= visibleLines) return;
        // Adding the scroll offset turns the row on screen into an index into trimmedMessages. Row
        // 0 here is the bottom row.
        int lineIndex = visibleIndex + Math.max(0, accessor.renreViaClient$getChatScrollbarPos());

        List<GuiMessage.Line> trimmed = accessor.renreViaClient$getTrimmedMessages();
        if (trimmed == null || lineIndex < 0 || lineIndex >= trimmed.size()) return;
        String text = plainText(trimmed.get(lineIndex).content());
        if (text.isBlank()) return;

        minecraft.keyboardHandler.setClipboard(text);
        if (minecraft.player != null) minecraft.player.sendOverlayMessage(Component.literal(ModTranslations.tr("message.copy_chat.copied")));
        // Setting a return value cancels the rest of mouseClicked and reports the click as
        // handled.
        cir.setReturnValue(true);
    }

    /**
     * Keeps every code point, drops styling such as color, and trims surrounding whitespace.
     */
    private static String plainText(FormattedCharSequence sequence) {
        if (sequence == null) return "";
        StringBuilder builder = new StringBuilder();
        sequence.accept((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString().trim();
    }
}
