/*
 * Checks the combat HUD modules against a mob placed under the crosshair and items set on the
 * player. The tests drive the game through StandInGame.run commands, read the drawn frame lines,
 * and compare positions or bars worked out from HudRenderer.getBounds with the fill, item and text
 * lines HudFrames builds. Each test clears the equipment, inventory slots or health it changed in
 * a finally block, because the player is shared by every test.
 */
package com.renrevia.ybthebrosclient.hud;

import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.hud.HudFrames.fill;
import static com.renrevia.ybthebrosclient.hud.HudFrames.text;
import static com.renrevia.ybthebrosclient.hud.HudFrames.with;
import static com.renrevia.ybthebrosclient.hud.HudFrames.withMob;
import static com.renrevia.ybthebrosclient.lang.ModTranslations.tr;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.Test;

/** Health, Target HUD, Combo counter, Armor, Held item and Arrow counter, from the mob in front and the player's items. */
class CombatHudTest {
    private final Minecraft game = StandInGame.game();

    @Test
    void healthShowsTheMobUnderTheCrosshairWithABarColouredByWhatIsLeft() throws Exception {
        // The theme is read before the test so the expected bar colours match it.
        HudTheme theme = ConfigManager.moduleTheme(HudModule.HEALTH);
        try {
            with(HudModule.HEALTH, () -> withMob("Mara", () -> {
                HudBounds box = HudRenderer.getBounds(HudModule.HEALTH);
                // The bar starts 6 px in from the box's left, 24 px down, is 12 px narrower than
                // the box and 7 px tall.
                int left = box.x() + 6;
                int top = box.y() + 24;
                int width = box.width() - 12;
                List<String> frame = frame();
                assertTrue(shows(frame, text("Mara")));
                assertTrue(shows(frame, text(tr("hud.health.value", 20.0F, 20.0F))));
                // At full health (20 of 20) the bar spans the whole width in the success colour.
                assertTrue(frame.contains(fill(left, top, left + width, top + 7, theme.success())));
                run("give diamond_sword", "click 5 5", "tick");
                // After one sword hit the bar spans 0.65 of the width, 13 of 20 health, and turns
                // to the warning colour.
                assertTrue(frame().contains(fill(left, top, left + Math.round(width * 0.65F), top + 7, theme.warning())));
                run("click 5 5", "tick");
                frame = frame();
                assertTrue(shows(frame, text(tr("hud.health.value", 6.0F, 20.0F))));
                // After a second hit the text reads 6 of 20 and the bar shrinks to 0.3 of the
                // width in the danger colour.
                assertTrue(frame.contains(fill(left, top, left + Math.round(width * 0.3F), top + 7, theme.danger())));
            }));
        } finally {
            // The sword given above stays in the main hand unless it is cleared here.
            game.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    @Test
    void targetHudShowsTheTargetsHealthDistanceAndArmor() throws Exception {
        with(HudModule.TARGET_HUD, () -> {
            withMob("Mara", () -> {
                ((LivingEntity) ((EntityHitResult) game.hitResult).getEntity()).setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
                List<String> frame = frame();
                assertTrue(shows(frame, text("Mara")));
                assertTrue(shows(frame, text(tr("hud.target_hud.health", 20.0F, 20.0F))));
                // The details line shows a distance of 2.0 and the helmet's armor value of 3.
                assertTrue(shows(frame, text(tr("hud.target_hud.details", 2.0F, 3))));
            });
            // Once withMob has removed the mob and cleared the hit result, the module shows its
            // no-target text.
            assertTrue(shows(frame(), text(tr("hud.target_hud.no_target"))));
        });
    }

    @Test
    void comboCountsHitsThatHurtTheMobAndBreaksWhenThePlayerIsHurt() throws Exception {
        try {
            with(HudModule.COMBO_COUNTER, () -> withMob("Mara", () -> {
                // Each click is followed by a tick, so three hits that hurt the mob count to 3.
                run("tick", "click 5 5", "tick", "click 5 5", "tick", "click 5 5", "tick");
                assertTrue(shows(frame(), text(tr("hud.combo_counter", 3))));
                // Damage to the player resets the count to 0.
                run("hurt 1", "tick");
                assertTrue(shows(frame(), text(tr("hud.combo_counter", 0))));
            }));
        } finally {
            // The hurt command lowered the player's health, so it is put back to 20 for the other
            // tests.
            game.player.setHealth(20.0F);
        }
    }

    @Test
    void armorShowsTheWornPiecesHeadToFeetLeavingGapsForEmptySlots() throws Exception {
        try {
            with(HudModule.ARMOR, () -> {
                // Only the head and feet slots are filled, to show that empty slots leave gaps
                // instead of closing up.
                run("wear diamond_helmet");
                game.player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.DIAMOND_BOOTS));
                HudBounds box = HudRenderer.getBounds(HudModule.ARMOR);
                List<String> frame = frame();
                assertTrue(frame.contains("item minecraft:diamond_helmet at " + box.x() + "," + box.y()));
                // Slots are 19 px apart from head to feet, so feet sit at +57 while chest and legs
                // would be at +19 and +38.
                assertTrue(frame.contains("item minecraft:diamond_boots at " + box.x() + "," + (box.y() + 57)));
                // Nothing at all is drawn at the chest and legs positions.
                assertFalse(shows(frame, "at " + box.x() + "," + (box.y() + 19)));
                assertFalse(shows(frame, "at " + box.x() + "," + (box.y() + 38)));
            });
        } finally {
            game.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            game.player.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        }
    }

    @Test
    void heldItemShowsTheMainHandAboveTheOffHand() throws Exception {
        try {
            with(HudModule.HELD_ITEM, () -> {
                run("give diamond_sword");
                game.player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                HudBounds box = HudRenderer.getBounds(HudModule.HELD_ITEM);
                List<String> frame = frame();
                assertTrue(frame.contains("item minecraft:diamond_sword at " + box.x() + "," + box.y()));
                // The off hand item is drawn 19 px below the main hand item.
                assertTrue(frame.contains("item minecraft:shield at " + box.x() + "," + (box.y() + 19)));
            });
        } finally {
            game.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            game.player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    @Test
    void arrowCounterAddsEveryArrowStackCountingTheOffHandOnce() throws Exception {
        try {
            with(HudModule.ARROW_COUNTER, () -> {
                run("give arrow 16");
                // Slot 20 is an inventory slot outside the hotbar, so stacks off the hotbar are
                // counted too.
                game.player.getInventory().setItem(20, new ItemStack(Items.TIPPED_ARROW, 5));
                game.player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPECTRAL_ARROW, 8));
                // 16 normal arrows plus 5 tipped plus 8 spectral in the off hand makes 29; the off
                // hand stack is not counted a second time.
                assertTrue(shows(frame(), text(tr("hud.arrow_counter", 29))));
            });
        } finally {
            game.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // The inventory slot is emptied separately, since clearing the hands does not reach
            // it.
            game.player.getInventory().setItem(20, ItemStack.EMPTY);
            game.player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }
}
