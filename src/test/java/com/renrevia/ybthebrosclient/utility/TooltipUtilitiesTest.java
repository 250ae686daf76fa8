package com.renrevia.ybthebrosclient.utility;

import static com.renrevia.ybthebrosclient.StandInGame.closeScreens;
import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.StandInGame.toggleFromCard;
import static com.renrevia.ybthebrosclient.utility.WorldUtilitiesTest.off;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The shulker box preview and the durability line, in the tooltip of the held item in the inventory. */
class TooltipUtilitiesTest {
    /**
     * Reads a drawn outline from a frame line of the form "outline x1,y1..x2,y2 ", capturing its
     * top-left corner as groups 1 and 2 and its bottom-right corner as groups 3 and 4.
     */
    private static final Pattern BOX = Pattern.compile("^outline (\\d+),(\\d+)\\.\\.(\\d+),(\\d+) ");
    private final Minecraft game = StandInGame.game();

    @Test
    void shulkerPreviewShowsTheBoxContentsInANineByThreeGrid() {
        try {
            // The test counts on the utility being off at the start, which the finally blocks here
            // and in WorldUtilitiesTest restore, so this toggle switches it on and the second
            // toggle below switches it off again.
            toggleFromCard(UtilityModule.SHULKER_TOOLTIP.displayName());
            // The sword kept in the box is the one item the preview must draw, and the check below
            // looks for it.
            run("give shulker_box", "store diamond_sword");
            List<String> tooltip = hoverHeldItem();
            List<int[]> slots = new ArrayList<>();
            for (String line : tooltip) {
                Matcher box = BOX.matcher(line);
                // Only outlines exactly 18 wide and 18 high count as slots: "outline 8,20..26,38"
                // gives 26 - 8 = 18 and 38 - 20 = 18, so its top-left corner 8,20 is kept, while
                // any other outline in the tooltip is skipped.
                if (box.find() && Integer.parseInt(box.group(3)) - Integer.parseInt(box.group(1)) == 18
                    && Integer.parseInt(box.group(4)) - Integer.parseInt(box.group(2)) == 18) {
                    slots.add(new int[] {Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))});
                }
            }
            Set<Integer> columns = new HashSet<>();
            Set<Integer> rows = new HashSet<>();
            slots.forEach(slot -> { columns.add(slot[0]); rows.add(slot[1]); });
            // 27 slots spread over 9 distinct x values and 3 distinct y values form a
            // nine-by-three grid; comparing one list reports all three counts in a single failure
            // message.
            assertEquals(List.of(27, 9, 3), List.of(slots.size(), columns.size(), rows.size()));
            // The item must be drawn one unit inside the first slot outline found in the frame, so
            // a slot at 8,20 expects the sword at 9,21.
            assertTrue(shows(tooltip, "item minecraft:diamond_sword at " + (slots.get(0)[0] + 1) + "," + (slots.get(0)[1] + 1)));
            // hoverHeldItem begins by pressing E to open the inventory, so no screen may be open
            // when it is called.
            closeScreens();
            toggleFromCard(UtilityModule.SHULKER_TOOLTIP.displayName());
            // With the preview switched off, the sword inside the box must not be drawn anywhere
            // in the tooltip.
            assertFalse(shows(hoverHeldItem(), "item minecraft:diamond_sword"));
        } finally {
            closeScreens();
            // Empties the main hand, so the next test finds only the item it gives itself.
            game.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            off(UtilityModule.SHULKER_TOOLTIP);
        }
    }

    @Test
    void durabilityTooltipAddsRemainingOfMaximumAndPercentage() {
        // The expected line for 1000 left of 1561 at 64 percent: 1561 - 561 = 1000, and 1000 /
        // 1561 is about 0.64.
        String line = "\"" + ModTranslations.tr("tooltip.durability", 1000, 1561, 64) + "\"";
        try {
            toggleFromCard(UtilityModule.DURABILITY_TOOLTIP.displayName());
            run("give diamond_sword", "damage 561");
            assertTrue(shows(hoverHeldItem(), line));
            closeScreens();
            // The edge case of nothing left: the line must read 0 of 1561 at 0 percent.
            run("damage 1561");
            assertTrue(shows(hoverHeldItem(), "\"" + ModTranslations.tr("tooltip.durability", 0, 1561, 0) + "\""));
            closeScreens();
            toggleFromCard(UtilityModule.DURABILITY_TOOLTIP.displayName());
            assertFalse(shows(hoverHeldItem(), line));
        } finally {
            closeScreens();
            game.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            off(UtilityModule.DURABILITY_TOOLTIP);
        }
    }

    /** Opens the inventory, moves the mouse over the held item's hotbar slot and returns the frame. */
    private List<String> hoverHeldItem() {
        // Frame lines for drawn items read "item <id> at x,y", and this prefix picks out those of
        // the held item.
        String item = "item " + game.player.getMainHandItem().getItem().id() + " at ";
        run("press E", "tick");
        // The held item can be drawn more than once in a frame, so the reduce keeps the last
        // match, the one drawn latest. orElseThrow fails the test when the item is not drawn at
        // all.
        String[] at = frame().stream().filter(line -> line.startsWith(item)).reduce((first, last) -> last).orElseThrow()
            .substring(item.length()).split(",");
        // Adds 8 to each coordinate to point at the middle of the 16-wide item image; an item
        // drawn at 8,142 is hovered at 16,150.
        run("move " + (Integer.parseInt(at[0]) + 8) + " " + (Integer.parseInt(at[1]) + 8));
        // The frame after the move is the one that holds the tooltip.
        return frame();
    }
}
