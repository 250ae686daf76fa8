package net.minecraft.client.gui.screens.inventory;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/** Stand-in for the game's EffectsInInventory: the panel of active effects beside the inventory. */
public class EffectsInInventory {
    private final Minecraft minecraft;

    public EffectsInInventory(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean canSeeEffects() {
        return minecraft.player != null && !minecraft.player.getActiveEffects().isEmpty();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int x, int y) {
        if (canSeeEffects()) extractEffects(graphics, minecraft.player.getActiveEffects(), x, y);
    }

    private void extractEffects(GuiGraphicsExtractor graphics, Collection<MobEffectInstance> activeEffects, int x, int y) {
        int row = 0;
        for (MobEffectInstance effect : activeEffects) {
            int top = y + row++ * 33;
            graphics.fill(x, top, x + 120, top + 32, 0xFF8B8B8B);
            // Each row shows only the effect's name on a plain box, where the game also draws the
            // effect's icon and remaining time.
            graphics.text(minecraft.font, ((MobEffect) effect.getEffect().value()).getDisplayName(), x + 28, top + 6, 0xFFFFFFFF, true);
        }
    }
}
