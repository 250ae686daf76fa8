package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Stand-in for the game's InventoryScreen: the 36 item slots in rows of nine (the hotbar last), the effects
 * panel on the right, and the tooltip of the slot under the mouse.
 */
public class InventoryScreen extends Screen {
    private static final int SLOT = 18;
    private final Player player;
    private EffectsInInventory effects;

    public InventoryScreen(Player player) {
        super(Component.literal("Inventory"));
        this.player = player;
    }

    @Override
    protected void init() {
        effects = new EffectsInInventory(minecraft);
    }

    private int left() {
        return (width - 9 * SLOT) / 2;
    }

    private int top() {
        return (height - 4 * SLOT) / 2;
    }

    /** Slots 9-35 fill the first three rows, the hotbar (0-8) the fourth. */
    private int slotAt(int mouseX, int mouseY) {
        int column = Math.floorDiv(mouseX - left(), SLOT);
        int row = Math.floorDiv(mouseY - top(), SLOT);
        if (column < 0 || column >= 9 || row < 0 || row >= 4) return -1;
        return row == 3 ? column : 9 + row * 9 + column;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Inventory inventory = player.getInventory();
        // Only the 36 main slots are laid out on a plain box; the game's screen also has the
        // armour, offhand and crafting slots and the player model.
        graphics.fill(left() - 4, top() - 4, left() + 9 * SLOT + 4, top() + 4 * SLOT + 4, 0xFFC6C6C6);
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 9; column++) {
                int slot = row == 3 ? column : 9 + row * 9 + column;
                graphics.item(inventory.getItem(slot), left() + column * SLOT + 1, top() + row * SLOT + 1);
                graphics.itemDecorations(font, inventory.getItem(slot), left() + column * SLOT + 1, top() + row * SLOT + 1);
            }
        }
        effects.extractRenderState(graphics, left() + 9 * SLOT + 8, top());
        int hovered = slotAt(mouseX, mouseY);
        if (hovered >= 0 && !inventory.getItem(hovered).isEmpty()) extractTooltip(graphics, inventory.getItem(hovered), mouseX + 12, mouseY - 12);
    }

    private void extractTooltip(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
        // An empty context and the normal flag are always used here, where the game passes the
        // current level and uses the advanced flag when advanced tooltips are switched on.
        List<Component> lines = stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL);
        Optional<TooltipComponent> image = stack.getTooltipImage();
        ClientTooltipComponent picture = image.map(ClientTooltipComponent::create).orElse(null);
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line));
        int height = lines.size() * 10 + (picture == null ? 0 : picture.getHeight(font) + 2);
        if (picture != null) width = Math.max(width, picture.getWidth(font));
        graphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, 0xF0100010);
        for (int index = 0; index < lines.size(); index++) graphics.text(font, lines.get(index), x, y + index * 10, 0xFFFFFFFF, true);
        if (picture != null) picture.extractImage(font, x, y + lines.size() * 10 + 2, width, height, graphics);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
