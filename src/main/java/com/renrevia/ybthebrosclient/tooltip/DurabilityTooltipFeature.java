/*
 * Adds a line with remaining durability, maximum and a rounded percentage to item tooltips through
 * the Fabric tooltip callback. It adds nothing when the utility is off, the stack cannot take
 * damage or the tooltip already shows the vanilla durability text. Runtime or linkage failures
 * while inspecting a stack are swallowed, and only the first one is logged.
 */
package com.renrevia.ybthebrosclient.tooltip;

import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class DurabilityTooltipFeature {

    /**
     * Set on the first caught failure and never cleared, so every later failure stays silent.
     */
    private static boolean failureLogged;

    private DurabilityTooltipFeature() {
    }

    public static void register() {
        // Context and tooltip type are ignored, so every tooltip build passes through
        // appendTooltip with just the stack and its lines.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> appendTooltip(stack, lines));
    }

    static void appendTooltip(ItemStack stack, List<Component> lines) {
        if (!ConfigManager.isUtilityEnabled(UtilityModule.DURABILITY_TOOLTIP)
                || stack == null || lines == null || stack.isEmpty()) {
            return;
        }

        try {
            if (!stack.isDamageableItem()) {
                return;
            }

            // Negative maximums clamp to zero and so take the early return below, which also keeps
            // the percentage division from dividing by zero.
            int maximumDurability = Math.max(0, stack.getMaxDamage());
            if (maximumDurability == 0) {
                return;
            }

            // Damage is clamped into 0..maximum so remaining durability never goes negative;
            // maximum 250 with damage 300 gives damage 250 and remaining 0.
            int currentDamage = Math.max(0, Math.min(maximumDurability, stack.getDamageValue()));
            int remainingDurability = maximumDurability - currentDamage;
            // Rounds to the nearest whole percent: 1 remaining of 3 is 33.33, giving 33, and 2 of
            // 3 is 66.67, giving 67.
            int percentage = (int) Math.round(remainingDurability * 100.0D / maximumDurability);
            // The vanilla text is built from the same numbers and resolved to a plain string, so
            // it can be found as a substring of existing lines.
            String vanillaDurabilityText = Component.translatable("item.durability", remainingDurability, maximumDurability).getString();

            // Skip when the tooltip already contains the vanilla durability line.
            for (Component line : lines) {
                if (line != null && line.getString().contains(vanillaDurabilityText)) {
                    return;
                }
            }

            // The mod's translation is resolved to a string here and appended as a literal after
            // all existing lines.
            lines.add(Component.literal(ModTranslations.tr(
                    "tooltip.durability",
                    remainingDurability,
                    maximumDurability,
                    percentage
            )));
        } catch (RuntimeException | LinkageError exception) {
            // LinkageError is caught alongside runtime errors, so a missing item method or class
            // is handled the same way.
            if (!failureLogged) {
                failureLogged = true;
                RenreViaClient.LOGGER.warn(
                        "Durability Tooltip could not inspect an item stack. Further failures are suppressed.",
                        exception
                );
            }
        }
    }
}
