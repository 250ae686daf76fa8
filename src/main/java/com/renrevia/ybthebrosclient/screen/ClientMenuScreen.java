/*
 * Draws a centered, theme-colored menu panel with a title, two translated text lines and two
 * buttons that open the module manager and the settings screen. Each frame computes a UI scale
 * fitted to the panel size, converts the mouse position into the panel's logical coordinates with
 * ClientUiScale, and draws inside a pushed pose that first applies that scale and then a grow-in
 * scale driven by an ease-out animation. The animation value also fades every color's alpha.
 * Clicks are hit-tested with the same button positions and the same scale conversion used for
 * drawing.
 */
package com.renrevia.ybthebrosclient.screen;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class ClientMenuScreen extends Screen {
    private static final int PANEL_WIDTH = 224;
    private static final int PANEL_HEIGHT = 166;
    private static final int BUTTON_WIDTH = 128;
    private static final int BUTTON_HEIGHT = 24;
    private static final int BUTTON_GAP = 8;
    private static final long OPEN_ANIMATION_NANOS = 220_000_000L;

    /**
     * Start time for the opening animation; each call to animation() measures elapsed time against
     * it.
     */
    private final long openedAt = System.nanoTime();

    public ClientMenuScreen() {
        super(Component.literal("RenreVia Client"));
    }

    @Override
    protected void init() {
        // Releasing the mouse frees the cursor so the buttons can be pointed at while this screen
        // is open.
        super.init();
        if (minecraft != null && minecraft.mouseHandler != null) {
            minecraft.mouseHandler.releaseMouse();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (graphics == null || font == null) {
            return;
        }
        // The dim overlay is drawn before the pose is pushed, so it covers the whole unscaled
        // screen.
        graphics.fill(0, 0, width, height, 0x66000000);
        float uiScale = uiScale();
        // Hover tests run in logical coordinates, which undo only the UI scale and not the opening
        // scale applied below.
        final int logicalMouseX = ClientUiScale.logicalX(mouseX, width, uiScale);
        final int logicalMouseY = ClientUiScale.logicalY(mouseY, height, uiScale);
        float animation = animation();
        HudTheme theme = ConfigManager.clientTheme();
        Matrix3x2fStack pose = graphics.pose();
        // The finally block pops this matrix even if drawing throws, so later rendering does not
        // inherit the scale.
        pose.pushMatrix();
        try {
            ClientUiScale.apply(pose, width, height, uiScale);
            float centerX = width / 2f;
            float centerY = height / 2f;
            // The panel grows from 88% to 100% of its size around the screen center as the
            // animation goes from 0 to 1.
            float openingScale = 0.88f + animation * 0.12f;
            pose.translate(centerX, centerY);
            pose.scale(openingScale, openingScale);
            pose.translate(-centerX, -centerY);
            int x = (width - PANEL_WIDTH) / 2;
            int y = (height - PANEL_HEIGHT) / 2;
            graphics.fill(x + 1, y + 1, x + PANEL_WIDTH - 1, y + PANEL_HEIGHT - 1,
                    fade(0xE8080A0F, animation));
            theme.outline(graphics, x, y, PANEL_WIDTH, PANEL_HEIGHT, fade(theme.border(), animation));
            // A 2-pixel accent strip runs along the panel's inner left edge.
            graphics.fill(x + 1, y + 1, x + 3, y + PANEL_HEIGHT - 1, fade(theme.accent(), animation));
            int contentY = y + 17;
            String title = "RENREVIA CLIENT";
            graphics.text(font, title, (width - font.width(title)) / 2, contentY,
                    fade(theme.textPrimary(), animation), true);
            String subtitle = ModTranslations.tr("screen.client_menu.subtitle");
            graphics.text(font, subtitle, (width - font.width(subtitle)) / 2, contentY + 19,
                    fade(theme.textSecondary(), animation), false);
            String hint = ModTranslations.tr("screen.client_menu.hint");
            graphics.text(font, hint, (width - font.width(hint)) / 2, contentY + 34,
                    fade(theme.textSecondary(), animation), false);
            drawMenuButton(graphics, modulesButtonX(), modulesButtonY(),
                    ModTranslations.tr("screen.client_menu.modules"),
                    inside(logicalMouseX, logicalMouseY, modulesButtonX(), modulesButtonY(),
                            BUTTON_WIDTH, BUTTON_HEIGHT), theme, animation);
            drawMenuButton(graphics, settingsButtonX(), settingsButtonY(),
                    ModTranslations.tr("screen.client_menu.settings"),
                    inside(logicalMouseX, logicalMouseY, settingsButtonX(), settingsButtonY(),
                            BUTTON_WIDTH, BUTTON_HEIGHT), theme, animation);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Buttons draw a hovered or plain background, a border, a 2-pixel accent bar along the bottom
     * and a label trimmed to fit within 4 pixels of padding on each side.
     */
    private void drawMenuButton(GuiGraphicsExtractor graphics, int x, int y, String text,
                                boolean hovered, HudTheme theme, float animation) {
        graphics.fill(x + 1, y + 1, x + BUTTON_WIDTH - 1, y + BUTTON_HEIGHT - 1,
                fade(hovered ? theme.keyBackground() : 0xF0080A0E, animation));
        theme.outline(graphics, x, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                fade(hovered ? theme.selectedBorder() : theme.border(), animation));
        graphics.fill(x + 1, y + BUTTON_HEIGHT - 3, x + BUTTON_WIDTH - 1,
                y + BUTTON_HEIGHT - 1, fade(theme.accent(), animation));
        String fitted = fitText(text, BUTTON_WIDTH - 8);
        graphics.text(font, fitted, x + (BUTTON_WIDTH - font.width(fitted)) / 2, y + 8,
                fade(theme.textPrimary(), animation), true);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks are consumed and ignored until the animation reaches 0.98. Before that the
        // opening scale is still visibly below 1, and the hit areas, which leave that scale out,
        // would not line up with the drawn buttons.
        if (event == null || animation() < 0.98f) {
            return true;
        }
        if (event.button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }
        float uiScale = uiScale();
        double mouseX = ClientUiScale.logicalX(event.x(), width, uiScale);
        double mouseY = ClientUiScale.logicalY(event.y(), height, uiScale);
        if (inside(mouseX, mouseY, modulesButtonX(), modulesButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            if (minecraft != null && minecraft.gui != null) {
                minecraft.gui.setScreen(new ModuleManagerScreen());
            }
            return true;
        }
        if (inside(mouseX, mouseY, settingsButtonX(), settingsButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            if (minecraft != null && minecraft.gui != null) {
                // The settings screen is given this menu instance.
                minecraft.gui.setScreen(new SettingsScreen(this));
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean isPauseScreen() {
        // Opening the client menu should not pause singleplayer worlds.
        return false;
    }

    private float uiScale() {
        return ClientUiScale.fittedMultiplier(width, height, PANEL_WIDTH, PANEL_HEIGHT);
    }

    private int modulesButtonX() {
        return (width - BUTTON_WIDTH) / 2;
    }

    /**
     * The buttons sit just below the vertical center, and the settings button is placed 32 pixels
     * lower (24 height plus 8 gap).
     */
    private int modulesButtonY() {
        return height / 2 + 8;
    }

    private int settingsButtonX() {
        return modulesButtonX();
    }

    private int settingsButtonY() {
        return modulesButtonY() + BUTTON_HEIGHT + BUTTON_GAP;
    }

    /**
     * Gives an ease-out cubic over 220 ms. At 110 ms, linear is 0.5, inverse is 0.5, and the
     * result is 1 - 0.125 = 0.875. From 220 ms on the value stays at 1.
     */
    private float animation() {
        float linear = Math.min(1f, (System.nanoTime() - openedAt) / (float) OPEN_ANIMATION_NANOS);
        float inverse = 1f - linear;
        return 1f - inverse * inverse * inverse;
    }

    /**
     * Drops one character at a time until the prefix plus "..." fits. It returns "" if no prefix
     * fits, and a null value also becomes "". A maxWidth of zero or less returns the text
     * unchanged.
     */
    private String fitText(String value, int maxWidth) {
        if (value == null || maxWidth <= 0 || font.width(value) <= maxWidth) {
            return value == null ? "" : value;
        }
        String ellipsis = "...";
        int length = value.length();
        while (length > 0 && font.width(value.substring(0, length) + ellipsis) > maxWidth) {
            length--;
        }
        return length <= 0 ? "" : value.substring(0, length) + ellipsis;
    }

    /**
     * Only the alpha byte is scaled, with opacity clamped to 0..1. For example, 0xE8 (232) at
     * opacity 0.5 becomes 116, while the RGB bits stay as they are.
     */
    private static int fade(int argb, float opacity) {
        int alpha = argb >>> 24 & 0xFF;
        alpha = Math.round(alpha * Math.max(0f, Math.min(1f, opacity)));
        return argb & 0x00FFFFFF | alpha << 24;
    }

    /**
     * Left and top edges are inclusive and right and bottom edges exclusive, so neighboring areas
     * never both match one point.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
