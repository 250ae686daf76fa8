package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's Gui: the open screen, and the HUD drawn under it while in a world. */
public class Gui {
    private final Minecraft minecraft;
    private final Hud hud;
    private Screen screen;
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen newScreen) {
        if (screen != null) screen.removed();
        // A null screen stays null here even with no level loaded; the game would open its title
        // screen instead.
        screen = newScreen;
        if (newScreen != null) {
            minecraft.mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            newScreen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        } else {
            minecraft.mouseHandler.grabMouse();
        }
    }

    public int tickCount() {
        return tickCount;
    }

    public void tick() {
        tickCount++;
        hud.tick();
        if (screen != null) screen.tick();
    }

    public void addChatMessage(Component message) {
        hud.getChat().addMessage(message);
    }

    public void scrollChat(int rows) {
        hud.getChat().scrollChat(rows);
    }

    public void setOverlayMessage(Component message) {
        hud.setOverlayMessage(message);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (minecraft.level != null) hud.extractRenderState(graphics, deltaTracker);
        if (screen != null) {
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, (int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos(),
                    deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }
}
