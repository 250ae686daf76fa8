/*
 * Mixin accessor giving read access to EditBox's private highlightPos field, and nothing more.
 */
package com.renrevia.ybthebrosclient.mixin;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface EditBoxAccessor {
    @Accessor("highlightPos")
    int yb$getHighlightPos();
}
