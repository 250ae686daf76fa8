/*
 * Replaces the text argument of both GuiGraphicsExtractor.text overloads before their bodies run,
 * one for a plain String and one for a FormattedCharSequence. The new text is whatever
 * NickHiderFeature.hide returns. Each hook fails at load if its target signature is not found.
 */
package com.renrevia.ybthebrosclient.mixin;

import com.renrevia.ybthebrosclient.utility.NickHiderFeature;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes the text drawn on screen, such as chat lines and the sidebar, through the Nick Hider.
 * Component text reaches one of these two forms.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class GuiGraphicsTextMixin {
    /**
     * ordinal 0 picks the first String parameter, which is the text, and argsOnly limits the match
     * to method arguments.
     */
    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 1)
    private String renreViaClient$hideNamesInString(String text) {
        return NickHiderFeature.hide(text);
    }

    /**
     * The returned sequence replaces the argument, so whatever hide returns is what gets drawn.
     */
    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 1)
    private FormattedCharSequence renreViaClient$hideNamesInSequence(FormattedCharSequence text) {
        return NickHiderFeature.hide(text);
    }
}
