/*
 * Mixin accessor that exposes ChatComponent's private wrapped-line list, its scroll offset and its
 * layout helpers for line height, scale, width and lines per page. ChatScreenMixin uses these to
 * map a click position to one chat line.
 */
package com.renrevia.ybthebrosclient.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    @Accessor("trimmedMessages")
    List<GuiMessage.Line> renreViaClient$getTrimmedMessages();

    @Accessor("chatScrollbarPos")
    int renreViaClient$getChatScrollbarPos();

    @Invoker("getLineHeight")
    int renreViaClient$invokeGetLineHeight();

    @Invoker("getScale")
    double renreViaClient$invokeGetScale();

    @Invoker("getWidth")
    int renreViaClient$invokeGetWidth();

    @Invoker("getLinesPerPage")
    int renreViaClient$invokeGetLinesPerPage();
}
