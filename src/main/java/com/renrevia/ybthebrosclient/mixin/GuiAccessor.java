/*
 * Mixin accessor exposing Gui's private hud field, which ChatScreenMixin reads to reach the chat
 * component.
 */
package com.renrevia.ybthebrosclient.mixin;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Gui.class)
public interface GuiAccessor {
    @Accessor("hud")
    Hud renreViaClient$getHud();
}
