/*
 * Holds the contents of a shulker box stack as a fixed list of 27 item copies. from() builds it
 * only for block items whose block is a shulker box, while the utility is enabled and the
 * shulkerboxtooltip mod is not loaded. ShulkerTooltipFeature matches this record and
 * ShulkerClientTooltipComponent draws it.
 */
package com.renrevia.ybthebrosclient.tooltip;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public record ShulkerTooltipData(List<ItemStack> items) implements TooltipComponent {

    public static final int SLOT_COUNT = 27;

    /**
     * A null list, a short list or null entries become empty stacks, and entries past SLOT_COUNT
     * are dropped, so a 30-entry list keeps its first 27.
     */
    public ShulkerTooltipData {
        // Always hold exactly SLOT_COUNT copied stacks, padding with empty ones.
        List<ItemStack> normalized = new ArrayList<>(SLOT_COUNT);
        for (int index = 0; index < SLOT_COUNT; index++) {
            ItemStack stack = items != null && index < items.size() ? items.get(index) : ItemStack.EMPTY;
            normalized.add(stack == null ? ItemStack.EMPTY : stack.copy());
        }
        // List.copyOf makes the stored list unmodifiable, and the per-stack copies above keep
        // later changes to source stacks out of the preview.
        items = List.copyOf(normalized);
    }

    public static Optional<ShulkerTooltipData> from(ItemStack stack) {
        if (!isEnabled() || stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        if (!(stack.getItem() instanceof BlockItem blockItem) || !(blockItem.getBlock() instanceof ShulkerBoxBlock)) {
            return Optional.empty();
        }

        // Starts as 27 empty slots, so a shulker stack without a container component still yields
        // a preview with every slot empty.
        NonNullList<ItemStack> slots = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents != null) {
            contents.copyInto(slots);
        }
        return Optional.of(new ShulkerTooltipData(slots));
    }

    /**
     * Read on every call, so changing the config takes effect on the next tooltip.
     */
    private static boolean isEnabled() {
        return ConfigManager.isUtilityEnabled(UtilityModule.SHULKER_TOOLTIP)
                && !FabricLoader.getInstance().isModLoaded("shulkerboxtooltip");
    }
}
