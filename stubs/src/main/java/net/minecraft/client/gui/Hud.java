package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Scoreboard;

/**
 * Stand-in for the game's HUD: its layers drawn in the order the loader's HUD registry holds them. The
 * game's own layers are the screen overlays (vignette, carved pumpkin, powder snow), the hotbar, the
 * message above it, the scoreboard sidebar and the chat.
 */
public class Hud {
    private static final Identifier VIGNETTE_LOCATION = Identifier.fromNamespaceAndPath("minecraft", "textures/misc/vignette.png");
    private static final Identifier PUMPKIN_BLUR_LOCATION = Identifier.fromNamespaceAndPath("minecraft", "textures/misc/pumpkinblur.png");
    private static final Identifier POWDER_SNOW_OUTLINE_LOCATION = Identifier.fromNamespaceAndPath("minecraft", "textures/misc/powder_snow_outline.png");

    private final Minecraft minecraft;
    private final ChatComponent chat;
    private Component overlayMessage;
    private int overlayMessageTime;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
        HudElementRegistry.addVanilla(VanillaHudElements.MISC_OVERLAYS, (graphics, delta) -> extractMiscOverlays(graphics));
        HudElementRegistry.addVanilla(VanillaHudElements.HOTBAR, (graphics, delta) -> extractHotbar(graphics));
        HudElementRegistry.addVanilla(VanillaHudElements.OVERLAY_MESSAGE, (graphics, delta) -> extractOverlayMessage(graphics));
        HudElementRegistry.addVanilla(VanillaHudElements.SCOREBOARD, (graphics, delta) -> extractScoreboardSidebar(graphics));
        HudElementRegistry.addVanilla(VanillaHudElements.CHAT, (graphics, delta) -> chat.extractRenderState(graphics, minecraft.gui.tickCount()));
    }

    public ChatComponent getChat() {
        return chat;
    }

    void setOverlayMessage(Component message) {
        overlayMessage = message;
        overlayMessageTime = 60;
    }

    void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElementRegistry.Entry entry : HudElementRegistry.elements()) entry.element().extractRenderState(graphics, deltaTracker);
    }

    private void extractMiscOverlays(GuiGraphicsExtractor graphics) {
        if (minecraft.player == null) return;
        extractVignette(graphics, minecraft.player);
        if (minecraft.player.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN)) {
            extractTextureOverlay(graphics, PUMPKIN_BLUR_LOCATION, 1.0F);
        }
        if (minecraft.player.getTicksFrozen() > 0) {
            extractTextureOverlay(graphics, POWDER_SNOW_OUTLINE_LOCATION, minecraft.player.getPercentFrozen());
        }
    }

    private void extractVignette(GuiGraphicsExtractor graphics, Entity entity) {
        // The vignette here is always a full-screen blit and the entity is ignored, while the game
        // tints it by world border distance and light level.
        graphics.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE_LOCATION, 0, 0, 0.0F, 0.0F, graphics.guiWidth(), graphics.guiHeight(), graphics.guiWidth(), graphics.guiHeight());
    }

    private void extractTextureOverlay(GuiGraphicsExtractor graphics, Identifier texture, float alpha) {
        // This stub ignores the alpha argument, unlike the game, which draws the overlay with it,
        // so freezing does not change the powder snow outline's strength.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0.0F, 0.0F, graphics.guiWidth(), graphics.guiHeight(), graphics.guiWidth(), graphics.guiHeight());
    }

    private void extractHotbar(GuiGraphicsExtractor graphics) {
        if (minecraft.player == null) return;
        Inventory inventory = minecraft.player.getInventory();
        int left = graphics.guiWidth() / 2 - 91;
        int top = graphics.guiHeight() - 22;
        // The game draws the hotbar and its selection as sprites, while this stub fills a dark bar
        // and outlines the selected slot.
        graphics.fill(left, top, left + 182, top + 22, 0x80000000);
        graphics.outline(left + inventory.getSelectedSlot() * 20, top, 22, 22, 0xFFFFFFFF);
        for (int slot = 0; slot < 9; slot++) {
            graphics.item(inventory.getItem(slot), left + 3 + slot * 20, top + 3);
            graphics.itemDecorations(minecraft.font, inventory.getItem(slot), left + 3 + slot * 20, top + 3);
        }
    }

    private void extractOverlayMessage(GuiGraphicsExtractor graphics) {
        if (overlayMessage == null || overlayMessageTime <= 0) return;
        int width = minecraft.font.width(overlayMessage);
        // The message stays at full opacity until its timer runs out, unlike the game, which fades
        // it over its last ticks.
        graphics.text(minecraft.font, overlayMessage, (graphics.guiWidth() - width) / 2, graphics.guiHeight() - 68, 0xFFFFFFFF, true);
    }

    /** The sidebar sits 3 pixels from the right edge, its bottom a third of its rows' height below the middle. */
    private void extractScoreboardSidebar(GuiGraphicsExtractor graphics) {
        if (minecraft.level == null) return;
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        // Only the plain sidebar slot is read here, while the game first checks the team-colour
        // sidebar slot for the player's team.
        Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (objective == null) return;
        List<PlayerScoreEntry> entries = new ArrayList<>(scoreboard.listPlayerScores(objective));
        entries.removeIf(PlayerScoreEntry::isHidden);
        entries.sort(Comparator.comparingInt(PlayerScoreEntry::value).reversed().thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER));
        if (entries.size() > 15) entries = entries.subList(0, 15);
        Font font = minecraft.font;
        int width = font.width(objective.getDisplayName());
        for (PlayerScoreEntry entry : entries) {
            width = Math.max(width, font.width(entry.ownerName()) + font.width(": ") + font.width(Integer.toString(entry.value())));
        }
        int rowsHeight = entries.size() * 9;
        int bottom = graphics.guiHeight() / 2 + rowsHeight / 3;
        int right = graphics.guiWidth() - 3;
        int left = right - width - 2;
        int top = bottom - rowsHeight - 9;
        graphics.fill(left, top, right, top + 9, 0x66000000);
        graphics.text(font, objective.getDisplayName(), left + (width + 2 - font.width(objective.getDisplayName())) / 2, top + 1, 0xFFFFFFFF, false);
        for (int index = 0; index < entries.size(); index++) {
            PlayerScoreEntry entry = entries.get(index);
            int rowTop = top + 9 + index * 9;
            graphics.fill(left, rowTop, right, rowTop + 9, 0x4C000000);
            graphics.text(font, entry.ownerName(), left + 2, rowTop + 1, 0xFFFFFFFF, false);
            String score = Integer.toString(entry.value());
            graphics.text(font, score, right - font.width(score), rowTop + 1, 0xFFFF5555, false);
        }
    }
}
