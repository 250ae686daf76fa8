/*
 * Shows a settings panel for a single HUD or utility module: its wrapped description, a keybind
 * row, options that only some modules have, and a per-module theme selector. Clicks and key
 * presses are written straight to ConfigManager and RenreViaClient. Rendering, clicking and
 * dragging each rebuild the same layout from panel() and the offset helpers, so a position changed
 * in extractRenderState must be changed the same way in mouseClicked and mouseDragged. An eased
 * open/close value drives the panel's opacity and scale; a close only sets a flag, and tick()
 * returns to the parent screen once the close duration has passed. The theme list keeps a drawn
 * and a target scroll offset that are blended each frame.
 */
package com.renrevia.ybthebrosclient.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.LocalizedKeyNames;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Each constructor sets one of hudModule and utilityModule to null. Every module lookup branches
 * on hudModule != null and otherwise uses utilityModule, so the module argument must not be null.
 */
public final class ModuleSettingsScreen extends Screen {
    private static final int PANEL_WIDTH = 350;
    private static final int DEFAULT_PANEL_HEIGHT = 265;
    private static final int ROW_HEIGHT = 22;
    private static final int KEY_BUTTON_WIDTH = 120;
    private static final int KEY_RESET_WIDTH = 48;
    private static final int KEY_GAP = 5;
    private static final int LEVEL_PROVIDER_HEIGHT = 24;
    private static final int MODULE_OPTION_VERTICAL_SPACE = 34;
    private static final int INFO_MAX_LINES = 5;
    /**
     * The description starts this far below the panel top. The keybind row's base position is 45,
     * and infoSectionOffset pushes the rows below down when the description reaches past that.
     */
    private static final int DESCRIPTION_Y_OFFSET = 34;
    private static final int DESCRIPTION_LINE_HEIGHT = 10;
    private static final int DESCRIPTION_BOTTOM_GAP = 6;
    private static final int CUSTOM_TOTEM_ALPHA_INFO_GAP = 2;
    private static final int CUSTOM_TOTEM_ALPHA_INFO_COLOR = 0xFFFF405D;
    private static final int THEME_VISIBLE_ROWS = 5;
    private static final int THEME_SPIN_CONTROL_GAP = 6;
    private static final int SCROLLBAR_WIDTH = 3;
    /**
     * One wheel notch moves the target offset by 30 logical pixels, a little more than one
     * 22-pixel row.
     */
    private static final double SCROLL_PIXELS_PER_NOTCH = 30.0;
    /**
     * Rate of the exponential scroll blend. At 60 frames per second a frame lasts about 0.0167 s,
     * so blend = 1 - e^(-0.3), about 0.26 of the remaining distance per frame.
     */
    private static final double SCROLL_SMOOTHNESS = 18.0;
    /**
     * Durations are in nanoseconds: 220 ms to open and up to 170 ms to close. The close time is
     * scaled by how open the panel is and never goes below 55 ms.
     */
    private static final long OPEN_NANOS = 220_000_000L;
    private static final long CLOSE_NANOS = 170_000_000L;
    private static final long MIN_ANIMATION_NANOS = 55_000_000L;
    private final Screen parent;
    private final HudModule hudModule;
    private final UtilityModule utilityModule;
    /**
     * These transition fields are read together by animationValue. The value moves from
     * transitionStart to transitionTarget over transitionDurationNanos, counted from
     * transitionStartedNanos. The defaults give a 0-to-1 opening that starts when the screen is
     * built.
     */
    private long transitionStartedNanos = System.nanoTime();
    private long transitionDurationNanos = OPEN_NANOS;
    private float transitionStart;
    private float transitionTarget = 1.0F;
    private boolean closing;
    private boolean themeMenuOpen;
    /**
     * While true, the next key or mouse button press is taken as the module's new keybind instead
     * of being handled as normal input.
     */
    private boolean listeningForKeybind;
    /**
     * themeScrollOffset is what gets drawn and hit-tested. targetThemeScrollOffset is where the
     * wheel or the selection wants the list to be, and the drawn offset is blended toward it each
     * frame.
     */
    private double themeScrollOffset;
    private double targetThemeScrollOffset;
    /**
     * Timestamp of the last blend step, so the scroll speed does not depend on frame rate.
     */
    private long lastThemeScrollFrameNanos = System.nanoTime();
    private boolean draggingThemeScrollbar;
    /**
     * Vertical distance from the thumb's top to the point where it was grabbed, so dragging keeps
     * the thumb in the same place under the cursor.
     */
    private double themeScrollbarDragOffset;

    /**
     * Opens the panel for a HUD module; the other constructor does the same for a utility module.
     */
    public ModuleSettingsScreen(Screen parent, HudModule module) {
        super(Component.literal("Module Settings"));
        this.parent = parent;
        this.hudModule = module;
        this.utilityModule = null;
    }
    public ModuleSettingsScreen(Screen parent, UtilityModule module) {
        super(Component.literal("Module Settings"));
        this.parent = parent;
        this.hudModule = null;
        this.utilityModule = module;
    }

    @Override
    protected void init() {
        super.init();
        // Releases the grabbed mouse so the cursor can be used on the panel.
        if (minecraft != null && minecraft.mouseHandler != null) {
            minecraft.mouseHandler.releaseMouse();
        }
        // Keeps both scroll offsets inside the range allowed by the current number of themes.
        clampThemeScroll();
        // Resets the frame timestamp so the first blend after init does not treat the time before
        // it as elapsed.
        lastThemeScrollFrameNanos = System.nanoTime();
    }

    @Override
    public void tick() {
        super.tick();
        // Leaves for the parent only after the full close duration has passed, so the fade-out is
        // never cut short.
        if (closing && animationFinished() && minecraft != null && minecraft.gui != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (graphics == null || font == null) {return;}
        float animation = animationValue();
        // Once a close has faded fully out, nothing more is drawn until tick() switches screens.
        if (closing && animation < 0.001F) {return;}
        // Advances the scroll blend once per frame, before the list is drawn with the new offset.
        updateSmoothThemeScroll();
        graphics.fill(0, 0, width, height, fade(0x77000000, animation));
        // The panel is scaled to fit the window. Mouse coordinates are mapped into the same
        // logical space, so hover tests line up with what is drawn.
        float uiScale = ClientUiScale.fittedMultiplier(width, height, PANEL_WIDTH, panelHeight());
        int logicalMouseX = ClientUiScale.logicalX(mouseX, width, uiScale);
        int logicalMouseY = ClientUiScale.logicalY(mouseY, height, uiScale);
        Panel panel = panel();
        HudTheme globalTheme = ConfigManager.clientTheme();
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            ClientUiScale.apply(pose, width, height, uiScale);
            // Scale grows from 0.86 to 1.0 and the panel slides up from 12 px below centre.
            // Translating to the centre, scaling, then translating back makes the screen centre
            // the pivot. At animation 0.5 the scale is 0.93 and the offset is 6 px.
            float scale = 0.86F + 0.14F * animation;
            pose.translate(width / 2.0F, height / 2.0F + 12.0F * (1.0F - animation));
            pose.scale(scale, scale);
            pose.translate(-width / 2.0F, -height / 2.0F);
            // The fill is inset by one pixel so the outline surrounds it. A 2-pixel accent stripe
            // runs down the left edge.
            graphics.fill(panel.x + 1, panel.y + 1, panel.right() - 1, panel.bottom() - 1, fade(0xF207090D, animation));
            globalTheme.outline(graphics, panel.x, panel.y, panel.width, panel.height, fade(globalTheme.border(), animation));
            graphics.fill(panel.x + 1, panel.y + 1, panel.x + 3, panel.bottom() - 1, fade(globalTheme.accent(), animation));
            String title = ModTranslations.tr("screen.module_settings.title", moduleName());
            // The title is cut to leave room on the right for the close button.
            graphics.text(font, fit(title, panel.width - 48), panel.x + 14, panel.y + 13, fade(globalTheme.textPrimary(), animation), true);
            // This 15×15 close button uses the same rectangle that mouseClicked tests.
            drawButton(graphics, panel.right() - 25, panel.y + 9, 15, 15, "×", inside(logicalMouseX, logicalMouseY, panel.right() - 25, panel.y + 9, 15, 15), animation, globalTheme);
            renderModuleDescription(graphics, panel, animation, globalTheme);
            int x = panel.x + 16;
            int contentWidth = panel.width - 32;
            int keybindY = panel.y + 45 + infoSectionOffset();
            // The reset button is right-aligned, with the key button 5 px to its left. With
            // contentWidth 350-32 = 318, keyResetX = x+270 and keyButtonX = x+145, which leaves
            // the label at most 138 px.
            int keyResetX = x + contentWidth - KEY_RESET_WIDTH;
            int keyButtonX = keyResetX - KEY_GAP - KEY_BUTTON_WIDTH;
            KeyMapping mapping = moduleKeybind();
            // A conflict changes the key button's border and label colour.
            boolean conflict = RenreViaClient.hasKeybindConflict(mapping);
            String keybindLabel = fit(ModTranslations.tr("screen.module_settings.keybind"), Math.max(1, keyButtonX - x - 7));
            graphics.text(font, keybindLabel, x, keybindY + 6, fade(globalTheme.textPrimary(), animation), false);
            drawKeybindButton(graphics, keyButtonX, keybindY, KEY_BUTTON_WIDTH, mapping, conflict, inside(logicalMouseX, logicalMouseY, keyButtonX, keybindY, KEY_BUTTON_WIDTH, ROW_HEIGHT), animation, globalTheme);
            drawButton(graphics, keyResetX, keybindY, KEY_RESET_WIDTH, ROW_HEIGHT, ModTranslations.tr("screen.settings.reset"), inside(logicalMouseX, logicalMouseY, keyResetX, keybindY, KEY_RESET_WIDTH, ROW_HEIGHT), animation, globalTheme);
            // Options that only some modules have sit between the keybind row and the custom-theme
            // row; customThemeLabelY and panelHeight reserve their space.
            if (isLevelHead()) {renderLevelHeadProvider(graphics, panel, animation, globalTheme);}
            if (isNickHider()) {renderNickHiderScopeSetting(graphics, logicalMouseX, logicalMouseY, panel, animation, globalTheme);}
            int labelY = customThemeLabelY(panel);
            boolean customEnabled = customThemeEnabled();
            graphics.text(font, ModTranslations.tr("screen.module_settings.custom_theme"), x, labelY, fade(globalTheme.textPrimary(), animation), false);
            // When custom theme is on, the toggle is drawn in the module's own theme as a preview.
            drawButton(graphics, x + contentWidth - 72, labelY - 6, 72, ROW_HEIGHT, ModTranslations.tr(customEnabled ? "common.enabled" : "common.disabled"), inside(logicalMouseX, logicalMouseY, x + contentWidth - 72, labelY - 6, 72, ROW_HEIGHT), animation, customEnabled ? moduleTheme() : globalTheme);
            if (customEnabled) {
                renderThemeSelector(graphics, logicalMouseX, logicalMouseY, x, labelY + 28, contentWidth, animation, globalTheme);
                // The spin controls are hidden while the dropdown is open, because the list would
                // overlap them; mouseClicked checks the same condition.
                if (!themeMenuOpen && moduleTheme().supportsSpinAround()) {renderThemeSpinControls(graphics, logicalMouseX, logicalMouseY, x, labelY, contentWidth, animation, moduleTheme());}
            }
            if (isCustomTotem()) {
                int customizeY = customTotemButtonY(labelY, customEnabled);
                drawButton(graphics, x, customizeY, contentWidth, ROW_HEIGHT, ModTranslations.tr("screen.module_settings.customize_totem"), inside(logicalMouseX, logicalMouseY, x, customizeY, contentWidth, ROW_HEIGHT), animation, globalTheme);
            }
        } finally {
            // The pop runs in finally so the scale transform cannot leak into later drawing if
            // something throws.
            pose.popMatrix();
        }
    }

    private void renderModuleDescription(GuiGraphicsExtractor graphics, Panel panel, float animation, HudTheme theme) {
        int x = panel.x + 16;
        int y = panel.y + DESCRIPTION_Y_OFFSET;
        List<String> lines = descriptionLines();
        int lineY = y;
        for (String line : lines) {
            graphics.text(font, line, x, lineY, fade(theme.textSecondary(), animation), false);
            lineY += DESCRIPTION_LINE_HEIGHT;
        }
        if (isCustomTotem()) {
            graphics.text(font, ModTranslations.tr("screen.module_settings.custom_totem_alpha"), x, lineY + CUSTOM_TOTEM_ALPHA_INFO_GAP, fade(CUSTOM_TOTEM_ALPHA_INFO_COLOR, animation), true);
        }
    }

    private String moduleDescription() {
        String moduleId = hudModule != null ? hudModule.id() : utilityModule.id();
        // The translation key is built from the module id, so each module needs its own
        // "module.info." entry.
        return ModTranslations.tr("module.info." + moduleId);
    }

    /**
     * Returns how far every row below the description shifts. With 3 lines and no totem note it
     * computes 34+30+0+6 = 70, giving 70-45 = 25. With one line it gives 50-45 = 5. With no lines,
     * or no font to measure with, it returns 0.
     */
    private int infoSectionOffset() {
        if (font == null) {return 0;}
        int lineCount = descriptionLines().size();
        if (lineCount <= 0) {return 0;}
        int extraInfoHeight = isCustomTotem() ? CUSTOM_TOTEM_ALPHA_INFO_GAP + DESCRIPTION_LINE_HEIGHT : 0;
        int desiredKeybindY = DESCRIPTION_Y_OFFSET + lineCount * DESCRIPTION_LINE_HEIGHT + extraInfoHeight + DESCRIPTION_BOTTOM_GAP;
        return Math.max(0, desiredKeybindY - 45);
    }

    private List<String> descriptionLines() {
        // Wraps to the panel's inner width of 318 px with at most 5 lines. The text is wrapped
        // again on every call.
        return wrapDescription(moduleDescription(), PANEL_WIDTH - 32, INFO_MAX_LINES);
    }

    /**
     * Greedy word wrap that splits on runs of whitespace. Words are added while the measured line
     * still fits. When a word does not fit, the current line is stored and the word starts the
     * next one. A single word wider than the limit stays whole on its own line, because the width
     * check only applies once the line already holds text.
     */
    private List<String> wrapDescription(String text, int maximumWidth, int maximumLines) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {return lines;}
        StringBuilder current = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (!current.isEmpty() && font.width(candidate) > maximumWidth) {
                lines.add(current.toString());
                // When the line cap is reached, the remaining words are dropped and the last
                // stored line gets an ellipsis to show the text was cut.
                if (lines.size() >= maximumLines) {return fitLastDescriptionLine(lines, maximumWidth);}
                current.setLength(0);
                current.append(word);
            } else {
                current.setLength(0);
                current.append(candidate);
            }
        }
        // Adds the last partial line. The size check is only a guard, because reaching the cap
        // already returned above.
        if (!current.isEmpty() && lines.size() < maximumLines) {lines.add(current.toString());}
        return lines;
    }

    /**
     * Removes characters from the end of the last line until it fits with "..." added. If nothing
     * fits, the line becomes just "...". The list is changed in place and returned.
     */
    private List<String> fitLastDescriptionLine(List<String> lines, int maximumWidth) {
        int last = lines.size() - 1;
        String text = lines.get(last);
        while (!text.isEmpty() && font.width(text + "...") > maximumWidth) {
            text = text.substring(0, text.length() - 1);
        }
        lines.set(last, text + "...");
        return lines;
    }

    private int customThemeLabelY(Panel panel) {
        // The custom-theme label sits 82 px below the panel top, or 151 px for Level Head so it
        // clears the provider box at 99 and its help line. The description offset is added, plus
        // 34 more for Nick Hider's extra row. For example, Level Head with offset 25 gives
        // panel.y+176.
        return panel.y + (isLevelHead() ? 151 : 82) + infoSectionOffset() + (isNickHider() ? MODULE_OPTION_VERTICAL_SPACE : 0);
    }

    private int nickHiderScopeY(Panel panel) {
        // The Nick Hider row takes the 82 px position the theme label would otherwise use;
        // customThemeLabelY moves the label down to make room.
        return panel.y + 82 + infoSectionOffset();
    }

    private void renderNickHiderScopeSetting(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Panel panel, float animation, HudTheme theme) {
        int x = panel.x + 16;
        int contentWidth = panel.width - 32;
        int y = nickHiderScopeY(panel);
        boolean ownOnly = ConfigManager.nickHiderOwnOnly();
        // The label is cut to leave 82 px: the 72-wide toggle plus a gap. The toggle sits 6 px
        // above the text so the text falls near its vertical middle; mouseClicked tests the same
        // rectangle.
        graphics.text(font, fit(ModTranslations.tr("screen.module_settings.nick_hider_own_only"), contentWidth - 82), x, y, fade(theme.textPrimary(), animation), false);
        drawButton(graphics, x + contentWidth - 72, y - 6, 72, ROW_HEIGHT, ModTranslations.tr(ownOnly ? "common.enabled" : "common.disabled"), inside(mouseX, mouseY, x + contentWidth - 72, y - 6, 72, ROW_HEIGHT), animation, ownOnly ? moduleTheme() : theme);
    }

    /**
     * Display only: a label 13 px above a 24 px box, with help text below it. mouseClicked has no
     * branch for this area.
     */
    private void renderLevelHeadProvider(GuiGraphicsExtractor graphics, Panel panel, float animation, HudTheme theme) {
        int x = panel.x + 16;
        int y = panel.y + 99 + infoSectionOffset();
        int width = panel.width - 32;
        graphics.text(font, ModTranslations.tr("screen.module_settings.level_head_provider"), x, y - 13, fade(theme.textPrimary(), animation), false);
        graphics.fill(x + 1, y + 1, x + width - 1, y + LEVEL_PROVIDER_HEIGHT - 1, fade(theme.keyBackground(), animation));
        theme.outline(graphics, x, y, width, LEVEL_PROVIDER_HEIGHT, fade(theme.disabledBorder(), animation));
        graphics.text(font, fit(ModTranslations.tr("screen.module_settings.level_head_provider_value"), width - 10), x + 5, y + 8, fade(theme.accent(), animation), true);
        graphics.text(font, fit(ModTranslations.tr("screen.module_settings.level_head_provider_help"), width), x, y + LEVEL_PROVIDER_HEIGHT + 5, fade(theme.textSecondary(), animation), false);
    }

    private boolean isLevelHead() {
        // These checks compare enum constants by identity and are false for HUD modules, whose
        // utilityModule is null.
        return utilityModule == UtilityModule.LEVEL_HEAD;
    }

    private boolean isNickHider() {
        return utilityModule == UtilityModule.NICK_HIDER;
    }

    private boolean isCustomTotem() {
        return utilityModule == UtilityModule.CUSTOM_TOTEM;
    }

    private int customTotemButtonY(int labelY, boolean customThemeEnabled) {
        // With custom theme off, the button takes the 28 px slot below the label that the theme
        // button would use. With it on, it moves 56 px down, past the theme button and its gap,
        // plus any spin rows. With spin supported and on: 56+28+28 = 112.
        return labelY + (customThemeEnabled ? 56 + themeSpinControlsExtraHeight() : 28);
    }

    private int themeSpinButtonY(int labelY) {
        // The theme button is at labelY+28; adding its 22 px height and a 6 px gap puts the spin
        // toggle at labelY+56. The direction row comes 28 px further down, at labelY+84.
        return labelY + 28 + ROW_HEIGHT + THEME_SPIN_CONTROL_GAP;
    }

    private int themeSpinDirectionY(int labelY) {
        return themeSpinButtonY(labelY) + ROW_HEIGHT + THEME_SPIN_CONTROL_GAP;
    }

    /**
     * Adds 28 px for the spin toggle and 28 more when spin is on. panelHeight and the totem button
     * use this value. It ignores themeMenuOpen, so the panel does not resize when the dropdown
     * opens.
     */
    private int themeSpinControlsExtraHeight() {
        if (customThemeEnabled() && moduleTheme().supportsSpinAround()) {return ROW_HEIGHT + THEME_SPIN_CONTROL_GAP + (ConfigManager.themeSpinAroundEnabled() ? ROW_HEIGHT + THEME_SPIN_CONTROL_GAP : 0);}
        return 0;
    }

    private void renderThemeSpinControls(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int labelY, int width, float animation, HudTheme theme) {
        int spinY = themeSpinButtonY(labelY);
        boolean spinEnabled = ConfigManager.themeSpinAroundEnabled();
        drawStateButton(graphics, x, spinY, width, ROW_HEIGHT, ModTranslations.tr("screen.theme.spin_around"), spinEnabled, inside(mouseX, mouseY, x, spinY, width, ROW_HEIGHT), animation, theme);
        if (!spinEnabled) {return;}
        int directionY = themeSpinDirectionY(labelY);
        // Splits the row into two buttons with a 6 px gap. With width 318 each is 156 wide and the
        // right one starts at x+162.
        int directionWidth = (width - THEME_SPIN_CONTROL_GAP) / 2;
        int rightX = x + directionWidth + THEME_SPIN_CONTROL_GAP;
        // Any stored direction other than "left" shows the right button as active.
        boolean spinLeft = "left".equals(ConfigManager.themeSpinDirection());
        drawStateButton(graphics, x, directionY, directionWidth, ROW_HEIGHT, "← " + ModTranslations.tr("screen.theme.spin_left"), spinLeft, inside(mouseX, mouseY, x, directionY, directionWidth, ROW_HEIGHT), animation, theme);
        drawStateButton(graphics, rightX, directionY, directionWidth, ROW_HEIGHT, ModTranslations.tr("screen.theme.spin_right") + " →", !spinLeft, inside(mouseX, mouseY, rightX, directionY, directionWidth, ROW_HEIGHT), animation, theme);
    }

    private void renderThemeSelector(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int buttonY, int width, float animation, HudTheme globalTheme) {
        HudTheme selected = moduleTheme();
        // The selector button is drawn in the selected theme's colours, so it previews the choice.
        drawButton(graphics, x, buttonY, width, ROW_HEIGHT, ModTranslations.tr("screen.theme") + ": " + selected.displayName(), inside(mouseX, mouseY, x, buttonY, width, ROW_HEIGHT), animation, selected);
        if (!themeMenuOpen) {return;}
        // The list opens 2 px below the button and shows at most five rows; the scissor clips rows
        // that are only partly visible.
        int listY = buttonY + ROW_HEIGHT + 2;
        int listHeight = themeListHeight();
        graphics.fill(x + 1, listY + 1, x + width - 1, listY + listHeight - 1, fade(0xF0080B12, animation));
        globalTheme.outline(graphics, x, listY, width, listHeight, fade(globalTheme.border(), animation));
        graphics.enableScissor(x + 1, listY + 1, x + width - 1, listY + listHeight - 1);
        try {
            HudTheme[] themes = HudTheme.values();
            for (int index = 0; index < themes.length; index++) {
                // Each row is placed from its index minus the scroll offset. At offset 33, row 1
                // starts 11 px above the list top and is clipped.
                int rowY = listY + (int) Math.round(index * ROW_HEIGHT - themeScrollOffset);
                // Skips rows entirely outside the visible window to avoid drawing them.
                if (rowY + ROW_HEIGHT <= listY || rowY >= listY + listHeight) {continue;}
                HudTheme theme = themes[index];
                boolean hovered = inside(mouseX, mouseY, x, rowY, width, ROW_HEIGHT);
                boolean active = theme == selected;
                // Hovered rows and the selected row use that theme's slot colour; the selected row
                // also gets an accent bar on the left.
                int background = active || hovered ? theme.slotBackground() : globalTheme.keyBackground();
                graphics.fill(x + 2, rowY + 1, x + width - 2, rowY + ROW_HEIGHT - 1, fade(background, animation));
                if (active) {graphics.fill(x + 2, rowY + 1, x + 5, rowY + ROW_HEIGHT - 1, fade(theme.accent(), animation));}
                graphics.fill(x + 9, rowY + 7, x + 17, rowY + 15, fade(theme.accent(), animation));
                graphics.text(font, theme.displayName(), x + 23, rowY + 7, fade(theme.textPrimary(), animation), false);
            }
        } finally {
            graphics.disableScissor();
        }
        ThemeScrollbarMetrics metrics = themeScrollbarMetrics(x, listY, width);
        // The scrollbar appears only when there are more themes than visible rows.
        if (metrics.maxScroll > 0.0) {
            graphics.fill(metrics.trackX, metrics.trackY, metrics.trackX + SCROLLBAR_WIDTH, metrics.trackY + metrics.trackHeight, fade(globalTheme.track(), animation));
            graphics.fill(metrics.trackX, metrics.thumbY, metrics.trackX + SCROLLBAR_WIDTH, metrics.thumbY + metrics.thumbHeight, fade(globalTheme.accent(), animation));
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Clicks are swallowed while the screen is closing. Hit tests below run from top to
        // bottom, the first match returns, and any left click is consumed even if it hits nothing.
        if (event == null || closing) {return true;}
        KeyMapping mapping = moduleKeybind();
        // In listening mode any mouse button becomes the binding, including right and middle. This
        // check comes before the left-button filter.
        if (listeningForKeybind) {
            RenreViaClient.setKeybind(mapping, InputConstants.Type.MOUSE.getOrCreate(event.button()), minecraft);
            listeningForKeybind = false;
            return true;
        }
        if (event.button() != 0) {return super.mouseClicked(event, doubled);}
        // Uses the same scale and logical mapping as rendering, so these rectangles match the
        // drawn ones.
        float uiScale = ClientUiScale.fittedMultiplier(width, height, PANEL_WIDTH, panelHeight());
        double mouseX = ClientUiScale.logicalX(event.x(), width, uiScale);
        double mouseY = ClientUiScale.logicalY(event.y(), height, uiScale);
        Panel panel = panel();
        int x = panel.x + 16;
        int contentWidth = panel.width - 32;
        int keybindY = panel.y + 45 + infoSectionOffset();
        int keyResetX = x + contentWidth - KEY_RESET_WIDTH;
        int keyButtonX = keyResetX - KEY_GAP - KEY_BUTTON_WIDTH;
        int labelY = customThemeLabelY(panel);
        if (inside(mouseX, mouseY, panel.right() - 25, panel.y + 9, 15, 15)) {
            closeScreenAnimated();
            return true;
        }
        if (inside(mouseX, mouseY, keyResetX, keybindY, KEY_RESET_WIDTH, ROW_HEIGHT)) {
            // Resetting also cancels listening, in case the key button was clicked just before.
            RenreViaClient.resetKeybindToDefault(mapping, minecraft);
            listeningForKeybind = false;
            return true;
        }
        if (inside(mouseX, mouseY, keyButtonX, keybindY, KEY_BUTTON_WIDTH, ROW_HEIGHT)) {
            // Starting to listen closes the dropdown so the next click is not also read as a list
            // pick.
            listeningForKeybind = true;
            themeMenuOpen = false;
            draggingThemeScrollbar = false;
            return true;
        }
        if (isNickHider()) {
            int nickScopeY = nickHiderScopeY(panel);
            if (inside(mouseX, mouseY, x + contentWidth - 72, nickScopeY - 6, 72, ROW_HEIGHT)) {
                ConfigManager.setNickHiderOwnOnly(!ConfigManager.nickHiderOwnOnly());
                themeMenuOpen = false;
                draggingThemeScrollbar = false;
                return true;
            }
        }
        // Toggling custom theme closes the dropdown, because turning it off removes the list.
        if (inside(mouseX, mouseY, x + contentWidth - 72, labelY - 6, 72, ROW_HEIGHT)) {
            setCustomThemeEnabled(!customThemeEnabled());
            themeMenuOpen = false;
            draggingThemeScrollbar = false;
            return true;
        }
        // Uses the same condition as rendering, so spin controls cannot be clicked while hidden
        // under the open list.
        if (customThemeEnabled() && !themeMenuOpen && moduleTheme().supportsSpinAround()) {
            int spinY = themeSpinButtonY(labelY);
            if (inside(mouseX, mouseY, x, spinY, contentWidth, ROW_HEIGHT)) {
                ConfigManager.toggleThemeSpinAround();
                return true;
            }
            if (ConfigManager.themeSpinAroundEnabled()) {
                int directionY = themeSpinDirectionY(labelY);
                int directionWidth = (contentWidth - THEME_SPIN_CONTROL_GAP) / 2;
                int rightX = x + directionWidth + THEME_SPIN_CONTROL_GAP;
                if (inside(mouseX, mouseY, x, directionY, directionWidth, ROW_HEIGHT)) {
                    ConfigManager.setThemeSpinDirection("left");
                    return true;
                }
                if (inside(mouseX, mouseY, rightX, directionY, directionWidth, ROW_HEIGHT)) {
                    ConfigManager.setThemeSpinDirection("right");
                    return true;
                }
            }
        }
        // The totem button is ignored while the dropdown is open, because the list covers its
        // area.
        if (isCustomTotem() && !themeMenuOpen) {
            int customizeY = customTotemButtonY(labelY, customThemeEnabled());
            if (inside(mouseX, mouseY, x, customizeY, contentWidth, ROW_HEIGHT)) {
                if (minecraft != null && minecraft.gui != null) {minecraft.gui.setScreen(new CustomTotemScreen(this));}
                return true;
            }
        }
        // With custom theme off, no theme controls exist, so the click only makes sure the
        // dropdown is closed.
        if (!customThemeEnabled()) {
            themeMenuOpen = false;
            return true;
        }
        int buttonY = labelY + 28;
        if (inside(mouseX, mouseY, x, buttonY, contentWidth, ROW_HEIGHT)) {
            themeMenuOpen = !themeMenuOpen;
            draggingThemeScrollbar = false;
            // Opening the list jumps straight to the selected theme without animating.
            if (themeMenuOpen) {scrollSelectedThemeIntoView();}
            return true;
        }
        if (!themeMenuOpen) {return true;}
        int listY = buttonY + ROW_HEIGHT + 2;
        ThemeScrollbarMetrics metrics = themeScrollbarMetrics(x, listY, contentWidth);
        // The hit area is widened by 3 px on each side, making it 9 px wide. Grabbing the thumb
        // keeps the grab offset. Clicking the track centres the thumb on the cursor and jumps
        // there.
        if (metrics.maxScroll > 0.0 && inside(mouseX, mouseY, metrics.trackX - 3, metrics.trackY, SCROLLBAR_WIDTH + 6, metrics.trackHeight)) {
            draggingThemeScrollbar = true;
            if (inside(mouseX, mouseY, metrics.trackX - 3, metrics.thumbY, SCROLLBAR_WIDTH + 6, metrics.thumbHeight)) {themeScrollbarDragOffset = mouseY - metrics.thumbY;} else {
                themeScrollbarDragOffset = metrics.thumbHeight / 2.0;
                setThemeScrollFromScrollbar(mouseY, metrics);
            }
            return true;
        }
        if (inside(mouseX, mouseY, x, listY, contentWidth, themeListHeight())) {
            // Finds the row from the cursor height plus the scroll offset. With the cursor 10 px
            // into the list at offset 33, floor(43/22) = 1.
            int index = (int) Math.floor((mouseY - listY + themeScrollOffset) / ROW_HEIGHT);
            HudTheme[] themes = HudTheme.values();
            if (index >= 0 && index < themes.length) {
                setTheme(themes[index]);
                themeMenuOpen = false;
                draggingThemeScrollbar = false;
            }
            return true;
        }
        // A click outside the open list closes it.
        themeMenuOpen = false;
        draggingThemeScrollbar = false;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double offsetX, double offsetY) {
        // Only a drag that started on the scrollbar in mouseClicked is handled here; all other
        // drags go to Screen.
        if (event == null || event.button() != 0 || closing || !draggingThemeScrollbar) {return super.mouseDragged(event, offsetX, offsetY);}
        float uiScale = ClientUiScale.fittedMultiplier(width, height, PANEL_WIDTH, panelHeight());
        double mouseY = ClientUiScale.logicalY(event.y(), height, uiScale);
        Panel panel = panel();
        int x = panel.x + 16;
        // Rebuilds the list top exactly as mouseClicked does: label + 28 to the button, + 22 for
        // its height, + 2 gap.
        int listY = customThemeLabelY(panel) + 28 + ROW_HEIGHT + 2;
        ThemeScrollbarMetrics metrics = themeScrollbarMetrics(x, listY, panel.width - 32);
        setThemeScrollFromScrollbar(mouseY, metrics);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ending a scrollbar drag consumes the release.
        if (event != null && event.button() == 0 && draggingThemeScrollbar) {
            draggingThemeScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel scrolls the list only while the dropdown is open, wherever the cursor is.
        if (!themeMenuOpen || verticalAmount == 0.0) {return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);}
        // A positive amount (wheel up) lowers the target offset. One notch up from 60 gives 30,
        // clamped to the valid range.
        targetThemeScrollOffset = clamp(targetThemeScrollOffset - verticalAmount * SCROLL_PIXELS_PER_NOTCH, 0.0, maximumThemeScroll());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event == null) {return closing || super.keyPressed(event);}
        // In listening mode, Escape cancels with no change, Backspace or Delete clears the binding
        // to InputConstants.UNKNOWN, and any other key becomes the binding.
        if (listeningForKeybind) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                listeningForKeybind = false;
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_BACKSPACE || event.key() == GLFW.GLFW_KEY_DELETE) {
                RenreViaClient.setKeybind(moduleKeybind(), InputConstants.UNKNOWN, minecraft);
                listeningForKeybind = false;
                return true;
            }
            RenreViaClient.setKeybind(moduleKeybind(), InputConstants.getKey(event), minecraft);
            listeningForKeybind = false;
            return true;
        }
        // The first Escape closes the dropdown; with the dropdown closed, Escape starts the
        // animated close.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            if (themeMenuOpen) {
                themeMenuOpen = false;
                draggingThemeScrollbar = false;
            } else {closeScreenAnimated();}
            return true;
        }
        // While closing, keys are reported as handled and do not reach Screen's default handling.
        return closing || super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Sends every close request through the animation; tick() then shows the parent.
        closeScreenAnimated();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the panel is open.
        return false;
    }

    private int themeListHeight() {
        // At most five rows are visible; with three themes the list is 66 px tall.
        return Math.min(HudTheme.values().length, THEME_VISIBLE_ROWS) * ROW_HEIGHT;
    }

    private double maximumThemeScroll() {
        // With eight themes this is 176-110 = 66; with five or fewer it is 0.
        return Math.max(0.0, HudTheme.values().length * ROW_HEIGHT - themeListHeight());
    }

    private void clampThemeScroll() {
        double maximum = maximumThemeScroll();
        themeScrollOffset = clamp(themeScrollOffset, 0.0, maximum);
        targetThemeScrollOffset = clamp(targetThemeScrollOffset, 0.0, maximum);
    }

    /**
     * Elapsed time is capped at 50 ms so a stalled frame cannot make the list jump. Dragging snaps
     * the drawn offset to the target. Otherwise it moves part of the way there, then snaps once it
     * is within 0.05 px so it stops creeping.
     */
    private void updateSmoothThemeScroll() {
        double maximum = maximumThemeScroll();
        targetThemeScrollOffset = clamp(targetThemeScrollOffset, 0.0, maximum);
        long now = System.nanoTime();
        double elapsedSeconds = Math.min(0.05, Math.max(0.0, (now - lastThemeScrollFrameNanos) / 1_000_000_000.0));
        lastThemeScrollFrameNanos = now;
        if (draggingThemeScrollbar) {
            themeScrollOffset = targetThemeScrollOffset;
            return;
        }
        double blend = 1.0 - Math.exp(-SCROLL_SMOOTHNESS * elapsedSeconds);
        themeScrollOffset += (targetThemeScrollOffset - themeScrollOffset) * blend;
        if (Math.abs(targetThemeScrollOffset - themeScrollOffset) < 0.05) {themeScrollOffset = targetThemeScrollOffset;}
        themeScrollOffset = clamp(themeScrollOffset, 0.0, maximum);
    }

    /**
     * Uses the enum ordinal as the row index, matching values() order. It scrolls as little as
     * needed to show the row. With ordinal 7 and target 0, the row bottom 176 is past the 110 px
     * list, so the target becomes 66. Both offsets are set, so nothing animates.
     */
    private void scrollSelectedThemeIntoView() {
        HudTheme selected = moduleTheme();
        int index = selected.ordinal();
        double rowTop = index * ROW_HEIGHT;
        double rowBottom = rowTop + ROW_HEIGHT;
        if (rowTop < targetThemeScrollOffset) {targetThemeScrollOffset = rowTop;} else if (rowBottom > targetThemeScrollOffset + themeListHeight()) {targetThemeScrollOffset = rowBottom - themeListHeight();}
        targetThemeScrollOffset = clamp(targetThemeScrollOffset, 0.0, maximumThemeScroll());
        themeScrollOffset = targetThemeScrollOffset;
    }

    /**
     * The track is 3 px wide, 3 px inside the list's right edge and 2 px in from its top and
     * bottom. The thumb is proportional with a 14 px minimum. For eight themes: track 106, thumb
     * round(106×110/176) = 66, travel 40, and offset 33 of 66 puts the thumb at trackY+20.
     */
    private ThemeScrollbarMetrics themeScrollbarMetrics(int x, int listY, int width) {
        int listHeight = themeListHeight();
        double maximum = maximumThemeScroll();
        int trackX = x + width - SCROLLBAR_WIDTH - 3;
        int trackY = listY + 2;
        int trackHeight = Math.max(1, listHeight - 4);
        int totalContentHeight = HudTheme.values().length * ROW_HEIGHT;
        int thumbHeight = maximum <= 0.0 ? trackHeight : Math.max(14, (int) Math.round(trackHeight * ((double) listHeight / totalContentHeight)));
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = maximum <= 0.0 || thumbTravel <= 0 ? trackY : trackY + (int) Math.round(thumbTravel * (themeScrollOffset / maximum));
        return new ThemeScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, maximum);
    }

    /**
     * Reverses the metrics mapping. Travel is at least 1 so the division cannot be by zero. With
     * travel 40 and the thumb top at trackY+10, the ratio is 0.25, giving offset 16.5 of 66. Both
     * offsets are set so the list follows the thumb with no smoothing.
     */
    private void setThemeScrollFromScrollbar(double mouseY, ThemeScrollbarMetrics metrics) {
        if (metrics.maxScroll <= 0.0) {
            themeScrollOffset = 0.0;
            targetThemeScrollOffset = 0.0;
            return;
        }
        int thumbTravel = Math.max(1, metrics.trackHeight - metrics.thumbHeight);
        double thumbTop = clamp(mouseY - themeScrollbarDragOffset, metrics.trackY, metrics.trackY + thumbTravel);
        double ratio = (thumbTop - metrics.trackY) / thumbTravel;
        themeScrollOffset = clamp(ratio * metrics.maxScroll, 0.0, metrics.maxScroll);
        targetThemeScrollOffset = themeScrollOffset;
    }

    private KeyMapping moduleKeybind() {
        return hudModule != null ? RenreViaClient.keybindFor(hudModule) : RenreViaClient.keybindFor(utilityModule);
    }

    /**
     * While listening, the button shows a prompt on the accent colour. A conflict gives the border
     * the selected style and the text a fixed warning colour, except while listening.
     */
    private void drawKeybindButton(GuiGraphicsExtractor graphics, int x, int y, int width, KeyMapping mapping, boolean conflict, boolean hovered, float animation, HudTheme theme) {
        boolean waiting = listeningForKeybind;
        int background = waiting ? theme.accent() : hovered ? theme.slotBackground() : theme.keyBackground();
        int border = waiting || conflict ? theme.selectedBorder() : theme.disabledBorder();
        graphics.fill(x + 1, y + 1, x + width - 1, y + ROW_HEIGHT - 1, fade(background, animation));
        theme.outline(graphics, x, y, width, ROW_HEIGHT, fade(border, animation));
        String label = waiting ? ModTranslations.tr("screen.settings.press_key") : LocalizedKeyNames.displayName(mapping);
        String fitted = fit(label, width - 10);
        int color = conflict && !waiting ? 0xFFFF7676 : theme.textPrimary();
        graphics.text(font, fitted, x + (width - font.width(fitted)) / 2, y + 6, fade(color, animation), false);
    }

    private boolean customThemeEnabled() {
        // These four accessors pick the HUD or utility config entry based on which module this
        // screen was built with.
        return hudModule != null ? ConfigManager.moduleCustomThemeEnabled(hudModule) : ConfigManager.utilityCustomThemeEnabled(utilityModule);
    }

    private void setCustomThemeEnabled(boolean enabled) {
        if (hudModule != null) {ConfigManager.setModuleCustomThemeEnabled(hudModule, enabled);} else {ConfigManager.setUtilityCustomThemeEnabled(utilityModule, enabled);}
    }

    private HudTheme moduleTheme() {
        return hudModule != null ? ConfigManager.moduleTheme(hudModule) : ConfigManager.utilityTheme(utilityModule);
    }

    private void setTheme(HudTheme theme) {
        if (hudModule != null) {ConfigManager.setModuleTheme(hudModule, theme);} else {ConfigManager.setUtilityTheme(utilityModule, theme);}
    }

    private String moduleName() {
        return hudModule != null ? hudModule.displayName() : utilityModule.displayName();
    }

    /**
     * Does nothing on a second call. It clears interactive state and starts from the current
     * animation value, so closing during the opening does not jump. The duration scales with
     * openness: at 0.5 it is 85 ms, and at 0.2 it would be 34 ms, raised to the 55 ms minimum.
     */
    private void closeScreenAnimated() {
        if (closing) {return;}
        closing = true;
        themeMenuOpen = false;
        draggingThemeScrollbar = false;
        listeningForKeybind = false;
        float current = animationValue();
        transitionStart = current;
        transitionTarget = 0.0F;
        transitionStartedNanos = System.nanoTime();
        transitionDurationNanos = Math.max(MIN_ANIMATION_NANOS, (long) (CLOSE_NANOS * current));
    }

    private float animationValue() {
        // Linear progress is clamped to 0 to 1. Opening uses a cubic ease-out and closing a cubic
        // ease-in. Halfway through an opening gives 1 - 0.5³ = 0.875.
        float linear = clamp01((float) (System.nanoTime() - transitionStartedNanos) / transitionDurationNanos);
        float eased = transitionTarget >= transitionStart ? 1.0F - (1.0F - linear) * (1.0F - linear) * (1.0F - linear) : linear * linear * linear;
        return transitionStart + (transitionTarget - transitionStart) * eased;
    }

    private boolean animationFinished() {
        return System.nanoTime() - transitionStartedNanos >= transitionDurationNanos;
    }

    private int panelHeight() {
        // The base height is 265. Level Head adds 34+24+12 = 70 for a total of 335. Then the
        // description offset, Nick Hider's row and the spin rows are added.
        return (isLevelHead() ? DEFAULT_PANEL_HEIGHT + MODULE_OPTION_VERTICAL_SPACE + LEVEL_PROVIDER_HEIGHT + 12 : DEFAULT_PANEL_HEIGHT) + infoSectionOffset() + (isNickHider() ? MODULE_OPTION_VERTICAL_SPACE : 0) + themeSpinControlsExtraHeight();
    }

    private Panel panel() {
        int height = panelHeight();
        // Centred in unscaled screen coordinates; fitting and animation scaling are applied later
        // through the pose.
        return new Panel((width - PANEL_WIDTH) / 2, (this.height - height) / 2, PANEL_WIDTH, height);
    }

    private void drawButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String text, boolean hovered, float animation, HudTheme theme) {
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fade(hovered ? theme.slotBackground() : theme.keyBackground(), animation));
        theme.outline(graphics, x, y, width, height, fade(hovered ? theme.accent() : theme.disabledBorder(), animation));
        String fitted = fit(text, width - 8);
        // Centres the text vertically assuming a 9 px line, so a 22 px button puts it at y+6.
        graphics.text(font, fitted, x + (width - font.width(fitted)) / 2, y + (height - 9) / 2, fade(theme.textPrimary(), animation), false);
    }

    private void drawStateButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String text, boolean active, boolean hovered, float animation, HudTheme theme) {
        int background = active ? theme.accent() : hovered ? theme.slotBackground() : theme.keyBackground();
        int border = active ? theme.selectedBorder() : hovered ? theme.accent() : theme.disabledBorder();
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fade(background, animation));
        theme.outline(graphics, x, y, width, height, fade(border, animation));
        String fitted = fit(text, width - 8);
        // Active buttons use the accent background, the selected border and white text.
        graphics.text(font, fitted, x + (width - font.width(fitted)) / 2, y + (height - 9) / 2, fade(active ? 0xFFFFFFFF : theme.textPrimary(), animation), false);
    }

    /**
     * Returns "" for null, and the text unchanged when it fits. Otherwise it removes characters
     * from the end until the text plus "..." fits; if none fit the result is "...".
     */
    private String fit(String text, int maximumWidth) {
        if (text == null) {return "";}
        if (font.width(text) <= maximumWidth) {return text;}
        String fitted = text;
        while (!fitted.isEmpty() && font.width(fitted + "...") > maximumWidth) {fitted = fitted.substring(0, fitted.length() - 1);}
        return fitted + "...";
    }

    private static int fade(int color, float opacity) {
        // Keeps the RGB bits and scales only the alpha byte. The backdrop's alpha of 0x77 (119) at
        // opacity 0.5 becomes round(59.5) = 60.
        return (color & 0x00FFFFFF) | (Math.round(((color >>> 24) & 0xFF) * clamp01(opacity)) << 24);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // The box is half-open: a point on the right or bottom edge is outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Panel bounds in logical coordinates, before the animation scale is applied.
     */
    private record Panel(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }
        int bottom() {
            return y + height;
        }
    }

    /**
     * Scrollbar geometry in logical coordinates; maxScroll of 0 means the list fits and no
     * scrollbar is shown.
     */
    private record ThemeScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, double maxScroll) {}
}
