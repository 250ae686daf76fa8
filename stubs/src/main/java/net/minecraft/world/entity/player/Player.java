package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for the game's Player: a profile and an inventory whose selected slot is the main hand. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.id(), gameProfile.name());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    /** Drops one item of the selected stack, or all of it. */
    public boolean drop(boolean entireStack) {
        ItemStack held = inventory.getSelectedItem();
        if (held.isEmpty()) return false;
        int dropped = entireStack ? held.getCount() : 1;
        // The dropped items simply vanish here; the game spawns them as an item entity in the
        // world.
        ItemStack remaining = held.copy();
        remaining.shrink(dropped);
        inventory.setItem(inventory.getSelectedSlot(), remaining.isEmpty() ? ItemStack.EMPTY : remaining);
        return true;
    }
}
