/*
 * Draws and drives a settings screen: a fixed 470×334 panel with a GUI scale picker, theme and
 * language dropdowns with optional spin controls, a searchable list of rebindable keys, and a
 * footer with reset-all and done buttons. Each frame, extractRenderState maps the mouse into the
 * panel's logical coordinates, advances three eased scroll offsets, and paints the sections top to
 * bottom, drawing the dropdowns last so they overlay the list. Input handlers hit-test the same
 * rectangles the painters use. These rectangles are recomputed from the panel and the current
 * config on every call rather than stored, so a painter and its matching click branch must change
 * together. Key capture is a mode: after a key button is clicked, the next key or mouse button
 * becomes that binding.
 */
package com.renrevia.ybthebrosclient.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.ClientLanguage;
import com.renrevia.ybthebrosclient.lang.LocalizedKeyNames;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Settings are handed to ConfigManager and to the keybind helpers as soon as each click or key
 * arrives. The fields below hold only transient UI state (animations, scroll positions, drags,
 * open menus), and onClose resets that state and shows the parent.
 */
public final class SettingsScreen extends Screen {
    /**
     * Panel size in logical units. uiScale fits this size to the window, panel() centres it, and
     * every section offset below is measured from this rectangle.
     */
    private static final int PANEL_WIDTH = 470;
    private static final int PANEL_HEIGHT = 334;
    private static final int HEADER_HEIGHT = 42;
    private static final int SCALE_SECTION_HEIGHT = 48;
    private static final int APPEARANCE_SECTION_HEIGHT = 48;
    private static final int APPEARANCE_BUTTON_HEIGHT = 22;
    private static final int APPEARANCE_BUTTON_GAP = 5;
    private static final int THEME_BUTTON_WIDTH = 134;
    private static final int LANGUAGE_BUTTON_WIDTH = 134;
    private static final int EDIT_COLOR_BUTTON_WIDTH = 112;
    private static final int SPIN_BUTTON_WIDTH = 112;
    private static final int SPIN_DIRECTION_GAP = 4;
    /**
     * Both dropdowns show at most five 18-unit rows, a 90-unit viewport; longer enum lists scroll
     * inside it.
     */
    private static final int DROPDOWN_ROW_HEIGHT = 18;
    private static final int THEME_VISIBLE_ROWS = 5;
    private static final int THEME_SCROLLBAR_WIDTH = 3;
    /**
     * Each wheel notch moves a scroll target by the per-notch amount. The smoothness values are
     * exponential rates per second used by the update*Scroll methods.
     */
    private static final double THEME_SCROLL_PIXELS_PER_NOTCH = 24.0;
    private static final double THEME_SCROLL_SMOOTHNESS = 18.0;
    private static final int LANGUAGE_VISIBLE_ROWS = 5;
    private static final int LANGUAGE_SCROLLBAR_WIDTH = 3;
    private static final double LANGUAGE_SCROLL_PIXELS_PER_NOTCH = 24.0;
    private static final double LANGUAGE_SCROLL_SMOOTHNESS = 18.0;
    private static final int SEARCH_FIELD_WIDTH = 190;
    private static final int SEARCH_COLLAPSED_WIDTH = 58;
    private static final int SEARCH_FIELD_HEIGHT = 18;
    private static final int SEARCH_CLEAR_WIDTH = 16;
    /**
     * 180 ms, the length of the search field's expand or collapse animation.
     */
    private static final long SEARCH_ANIMATION_NANOS = 180000000L;
    private static final int ROW_HEIGHT = 25;
    private static final int ROW_GAP = 3;
    /**
     * ROW_STEP equals ROW_HEIGHT plus ROW_GAP (25 + 3). Rows are placed by the step, and content
     * height subtracts one gap because the last row has none below it.
     */
    private static final int ROW_STEP = 28;
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int FOOTER_HEIGHT = 31;
    private static final double SCROLL_PIXELS_PER_NOTCH = 38.0;
    private static final double SCROLL_SMOOTHNESS = 18.0;
    private final Screen parent;
    /**
     * Holds only the query text, cursor and selection. This screen draws the field itself at an
     * animated position and forwards keys and characters to it by hand.
     */
    private EditBox searchEditBox;
    /**
     * searchOpen drives the expand animation. searchFocused can be true only while searchOpen is
     * (see setSearchFocus), and it gates typing and the caret.
     */
    private boolean searchOpen;
    private boolean searchFocused;
    /**
     * Set by a press inside the text and cleared on release or when focus is lost.
     * searchSelectionAnchor is the character index where that drag began.
     */
    private boolean selectingSearchText;
    private int searchSelectionAnchor;
    /**
     * searchAnimationValue derives the current expansion from this start time and the from/target
     * pair, so no current value is stored.
     */
    private long searchAnimationStartedNanos = System.nanoTime();
    private float searchAnimationFrom;
    private float searchAnimationTarget;
    /**
     * Keybind waiting for input, or null. While set, the next key press or mouse click becomes its
     * new binding before any other handling.
     */
    private RenreViaClient.EditableKeybind listening;
    /**
     * scrollOffset is what gets drawn; targetScrollOffset is where wheel and drag input point.
     * updateSmoothScroll eases the first toward the second once per frame.
     */
    private double scrollOffset;
    private double targetScrollOffset;
    /**
     * Timestamp of the previous easing step, so scrolling speed depends on real elapsed time
     * rather than frame count.
     */
    private long lastScrollFrameNanos = System.nanoTime();
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb top to the grab point, kept so the thumb does not jump under the
     * cursor while dragging.
     */
    private double scrollbarDragOffset;
    /**
     * System.nanoTime deadline until which the footer shows the keys-reset confirmation instead of
     * the reset-all label.
     */
    private long resetMessageUntilNanos;
    /**
     * The theme and language menus each keep the same set of fields as the keybind list: open
     * flag, drawn and target offsets, frame time and drag state. At most one menu is open at a
     * time, because opening one closes the other.
     */
    private boolean themeMenuOpen;
    private double themeScrollOffset;
    private double targetThemeScrollOffset;
    private long lastThemeScrollFrameNanos = System.nanoTime();
    private boolean draggingThemeScrollbar;
    private double themeScrollbarDragOffset;
    private boolean languageMenuOpen;
    private double languageScrollOffset;
    private double targetLanguageScrollOffset;
    private long lastLanguageScrollFrameNanos = System.nanoTime();
    private boolean draggingLanguageScrollbar;
    private double languageScrollbarDragOffset;

    public SettingsScreen(Screen parent) {
        // renderPanel draws its own translated title and subtitle from translation keys rather
        // than this component.
        super(Component.literal("Example Client Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Frees the cursor while the screen is open; guarded against a missing client or mouse
        // handler.
        if (minecraft != null && minecraft.mouseHandler != null) {
            minecraft.mouseHandler.releaseMouse();
        }

        // init runs again whenever the screen is resized, so the old box's text is carried into
        // the new box to keep the current filter.
        String existingQuery = searchEditBox == null ? "" : searchEditBox.getValue();
        Panel panel = panel();
        // The box is created at its fully expanded position, but drawing, caret placement and hit
        // tests all use animatedSearchFieldX and animatedSearchFieldWidth instead of the box's own
        // bounds.
        searchEditBox = new EditBox(
            font,
            searchFieldX(panel),
            searchFieldY(panel),
            SEARCH_FIELD_WIDTH,
            SEARCH_FIELD_HEIGHT,
            Component.literal("Search keybinds")
        );
        // Query length is capped at 64 characters.
        searchEditBox.setMaxLength(64);
        searchEditBox.setBordered(false);
        searchEditBox.setCanLoseFocus(true);
        searchEditBox.setTextColor(0xFFF5F7FA);
        searchEditBox.setValue(existingQuery);
        // Every text change snaps the keybind list back to the top, since the filtered rows no
        // longer line up with the old offset.
        searchEditBox.setResponder(value -> resetKeybindScroll());
        // Focus is restored only if the search was both open and focused before the rebuild.
        searchEditBox.setFocused(searchOpen && searchFocused);

        // The row count and list height may have changed since the offsets were last set, so all
        // three scroll pairs are clamped to their current ranges. Their frame clocks are reset so
        // the first easing step starts fresh.
        clampScroll();
        lastScrollFrameNanos = System.nanoTime();

        double themeMaximum = maximumThemeScroll();
        themeScrollOffset = clamp(themeScrollOffset, 0.0D, themeMaximum);
        targetThemeScrollOffset = clamp(targetThemeScrollOffset, 0.0D, themeMaximum);
        lastThemeScrollFrameNanos = System.nanoTime();

        double languageMaximum = maximumLanguageScroll();
        languageScrollOffset = clamp(languageScrollOffset, 0.0D, languageMaximum);
        targetLanguageScrollOffset = clamp(targetLanguageScrollOffset, 0.0D, languageMaximum);
        lastLanguageScrollFrameNanos = System.nanoTime();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The dim backdrop is filled after super, over whatever super drew. The real mouse
        // position is mapped into logical space once, so every painter hit-tests in the same units
        // as the layout.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (graphics == null || font == null) {
            return;
        }

        graphics.fill(0, 0, width, height, 0x88000000);
        float uiScale = uiScale();
        int logicalMouseX = ClientUiScale.logicalX(mouseX, width, uiScale);
        int logicalMouseY = ClientUiScale.logicalY(mouseY, height, uiScale);
        // Scroll easing advances here, once per frame, before any painter reads the offsets.
        updateSmoothScroll();
        updateSmoothThemeScroll();
        updateSmoothLanguageScroll();
        Matrix3x2fStack pose = graphics.pose();
        // The scale transform is pushed, and popped in finally, so an exception while painting
        // cannot leave the pose stack unbalanced.
        pose.pushMatrix();
        try {
            ClientUiScale.apply(pose, width, height, uiScale);
            renderPanel(graphics, logicalMouseX, logicalMouseY);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Paints the sections from top to bottom. The dropdowns come last, so an open menu is drawn
     * over the keybind rows beneath it.
     */
    private void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        HudTheme theme = ConfigManager.clientTheme();
        Panel panel = panel();

        graphics.fill(panel.x + 1, panel.y + 1, panel.right() - 1, panel.bottom() - 1, 0xF207090D);
        theme.outline(graphics, panel.x, panel.y, panel.width, panel.height, theme.border());
        graphics.fill(panel.x + 1, panel.y + 1, panel.x + 3, panel.bottom() - 1, theme.accent());

        String title = ModTranslations.tr("screen.settings.title");
        String subtitle = ModTranslations.tr("screen.settings.subtitle");
        graphics.text(font, title, panel.x + 14, panel.y + 10, theme.textPrimary(), true);
        graphics.text(font, subtitle, panel.x + 14, panel.y + 24, theme.textSecondary(), false);

        // The close button is a 14×14 square 22 units in from the right edge; mouseClicked tests
        // the same rectangle.
        int closeX = panel.right() - 22;
        boolean closeHovered = inside(mouseX, mouseY, closeX, panel.y + 9, 14, 14);
        drawButton(graphics, closeX, panel.y + 9, 14, 14, "×", closeHovered, theme);

        renderScaleSection(graphics, panel, mouseX, mouseY, theme);
        renderAppearanceSection(graphics, panel, mouseX, mouseY, theme);
        renderKeybindList(graphics, panel, mouseX, mouseY, theme);
        renderFooter(graphics, panel, mouseX, mouseY, theme);
        renderAppearanceDropdowns(graphics, panel, mouseX, mouseY);
    }

    /**
     * Six 24-unit buttons with 4-unit gaps span 164 units, right-aligned 8 inside the section.
     * With the section ending at panel.x + 458, startX is panel.x + 286. The help text is
     * truncated 18 short of the first button, with a minimum width of 24.
     */
    private void renderScaleSection(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, HudTheme theme) {
        int top = panel.y + HEADER_HEIGHT;
        int left = panel.x + 12;
        int right = panel.right() - 12;

        graphics.fill(left, top, right, top + SCALE_SECTION_HEIGHT, 0xB80A0E15);
        theme.outline(graphics, left, top, right - left, SCALE_SECTION_HEIGHT, theme.disabledBorder());

        int level = ConfigManager.clientGuiScale();
        int buttonY = top + 12;
        int buttonSize = 24;
        int gap = 4;
        int totalWidth = 6 * buttonSize + 5 * gap;
        int startX = right - totalWidth - 8;

        graphics.text(font, ModTranslations.tr("screen.settings.gui_scale"), left + 8, top + 7, theme.textPrimary(), true);
        String scaleHelp = fitText(ModTranslations.tr("screen.settings.gui_scale_help"), Math.max(24, startX - left - 18));
        graphics.text(font, scaleHelp, left + 8, top + 21, theme.textSecondary(), false);

        // Levels 1 through 6; the button equal to the configured level is filled with the accent.
        // mouseClicked repeats this geometry, so the two must change together.
        for (int scaleLevel = 1; scaleLevel <= 6; scaleLevel++) {
            int x = startX + (scaleLevel - 1) * (buttonSize + gap);
            boolean active = scaleLevel == level;
            boolean hovered = inside(mouseX, mouseY, x, buttonY, buttonSize, buttonSize);
            int background = active ? theme.accent() : hovered ? theme.slotBackground() : theme.keyBackground();
            graphics.fill(x + 1, buttonY + 1, x + buttonSize - 1, buttonY + buttonSize - 1, background);
            theme.outline(graphics, x, buttonY, buttonSize, buttonSize, active ? theme.selectedBorder() : theme.border());
            String label = scaleLevel + "x";
            graphics.text(font, label, x + (buttonSize - font.width(label)) / 2, buttonY + 8, active ? theme.textPrimary() : theme.textSecondary(), false);
        }
    }

    /**
     * The section is 48 units tall, or 75 when the selected theme supports spin and spin is on;
     * the extra height holds a second row of direction buttons. listTop follows this height, so
     * the keybind list loses 27 units in that case.
     */
    private void renderAppearanceSection(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, HudTheme theme) {
        int top = appearanceTop(panel);
        int left = panel.x + 12;
        int right = panel.right() - 12;
        int appearanceHeight = appearanceSectionHeight();
        graphics.fill(left, top, right, top + appearanceHeight, 0xB80A0E15);
        theme.outline(graphics, left, top, right - left, appearanceHeight, theme.disabledBorder());
        graphics.text(font, ModTranslations.tr("screen.settings.appearance"), left + 8, top + 6, theme.textPrimary(), true);

        int buttonY = appearanceButtonY(panel);
        int themeX = themeButtonX(panel);
        int languageX = languageButtonX(panel);
        HudTheme selectedTheme = ConfigManager.clientTheme();
        ClientLanguage selectedLanguage = ConfigManager.selectedLanguage();
        boolean themeHovered = inside(mouseX, mouseY, themeX, buttonY, THEME_BUTTON_WIDTH, APPEARANCE_BUTTON_HEIGHT);
        boolean languageHovered = inside(mouseX, mouseY, languageX, buttonY, LANGUAGE_BUTTON_WIDTH, APPEARANCE_BUTTON_HEIGHT);
        drawButton(
            graphics,
            themeX,
            buttonY,
            THEME_BUTTON_WIDTH,
            APPEARANCE_BUTTON_HEIGHT,
            ModTranslations.tr("screen.theme") + ": " + selectedTheme.displayName() + (themeMenuOpen ? " ▲" : " ▼"),
            themeHovered || themeMenuOpen,
            theme
        );
        drawButton(
            graphics,
            languageX,
            buttonY,
            LANGUAGE_BUTTON_WIDTH,
            APPEARANCE_BUTTON_HEIGHT,
            ModTranslations.tr("screen.language") + ": " + selectedLanguage.nativeName() + (languageMenuOpen ? " ▲" : " ▼"),
            languageHovered || languageMenuOpen,
            theme
        );
        // The third slot, right of the language button, holds either the colour editor button for
        // the custom theme or the spin toggle for themes that support spin. Both share
        // editColorButtonX and are 112 wide.
        if (selectedTheme == HudTheme.CUSTOM) {
            int editX = editColorButtonX(panel);
            boolean editHovered = inside(mouseX, mouseY, editX, buttonY, EDIT_COLOR_BUTTON_WIDTH, APPEARANCE_BUTTON_HEIGHT);
            drawButton(
                graphics,
                editX,
                buttonY,
                EDIT_COLOR_BUTTON_WIDTH,
                APPEARANCE_BUTTON_HEIGHT,
                ModTranslations.tr("screen.custom_theme.edit_color"),
                editHovered,
                theme
            );
        } else if (selectedTheme.supportsSpinAround()) {
            int spinX = editColorButtonX(panel);
            boolean spinEnabled = ConfigManager.themeSpinAroundEnabled();
            drawStateButton(
                graphics,
                spinX,
                buttonY,
                SPIN_BUTTON_WIDTH,
                APPEARANCE_BUTTON_HEIGHT,
                ModTranslations.tr("screen.theme.spin_around"),
                spinEnabled,
                inside(mouseX, mouseY, spinX, buttonY, SPIN_BUTTON_WIDTH, APPEARANCE_BUTTON_HEIGHT),
                selectedTheme
            );

            // The direction buttons split the 112 width: (112 - 4) / 2 = 54 each, with the right
            // one starting 58 after the left. The direction is stored as the strings left or
            // right, and any value other than left shows right as active.
            if (spinEnabled) {
                int directionY = spinDirectionButtonY(panel);
                int directionWidth = (SPIN_BUTTON_WIDTH - SPIN_DIRECTION_GAP) / 2;
                int rightX = spinX + directionWidth + SPIN_DIRECTION_GAP;
                boolean spinLeft = "left".equals(ConfigManager.themeSpinDirection());
                drawStateButton(
                    graphics,
                    spinX,
                    directionY,
                    directionWidth,
                    APPEARANCE_BUTTON_HEIGHT,
                    "← " + ModTranslations.tr("screen.theme.spin_left"),
                    spinLeft,
                    inside(mouseX, mouseY, spinX, directionY, directionWidth, APPEARANCE_BUTTON_HEIGHT),
                    selectedTheme
                );
                drawStateButton(
                    graphics,
                    rightX,
                    directionY,
                    directionWidth,
                    APPEARANCE_BUTTON_HEIGHT,
                    ModTranslations.tr("screen.theme.spin_right") + " →",
                    !spinLeft,
                    inside(mouseX, mouseY, rightX, directionY, directionWidth, APPEARANCE_BUTTON_HEIGHT),
                    selectedTheme
                );
            }
        }
    }

    /**
     * Each dropdown is drawn only when its flag is set. handleAppearanceClick clears the other
     * flag whenever it opens one, so at most one menu appears.
     */
    private void renderAppearanceDropdowns(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY) {
        if (themeMenuOpen) {
            renderThemeDropdown(graphics, panel, mouseX, mouseY);
        }
        if (languageMenuOpen) {
            renderLanguageDropdown(graphics, panel, mouseX, mouseY);
        }
    }

    /**
     * Lists every HudTheme value below the theme button. Each row previews its own theme's slot
     * background, accent swatch and text colour, while the frame and scrollbar use the current
     * theme.
     */
    private void renderThemeDropdown(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY) {
        HudTheme current = ConfigManager.clientTheme();
        HudTheme palette = current;
        HudTheme[] themes = HudTheme.values();
        int x = themeButtonX(panel);
        int y = appearanceDropdownY(panel);
        int height = themeListHeight();
        // Rows are laid out against the rounded drawn offset so they land on whole units.
        int renderedScroll = (int) Math.round(themeScrollOffset);
        graphics.fill(x + 1, y + 1, x + THEME_BUTTON_WIDTH - 1, y + height - 1, 0xFA080B12);
        palette.outline(graphics, x, y, THEME_BUTTON_WIDTH, height, palette.border());

        // The scissor clips partly scrolled rows to the list interior; finally disables it even if
        // drawing throws.
        graphics.enableScissor(x + 1, y + 1, x + THEME_BUTTON_WIDTH - 1, y + height - 1);
        try {
            for (int index = 0; index < themes.length; index++) {
                HudTheme option = themes[index];
                int rowY = y + index * DROPDOWN_ROW_HEIGHT - renderedScroll;
                // Rows lying wholly above or below the viewport are skipped.
                if (rowY + DROPDOWN_ROW_HEIGHT <= y || rowY >= y + height) {
                    continue;
                }

                boolean active = option == current;
                // Hover also requires the mouse to be inside the viewport, so a row clipped at the
                // edge is not highlighted from a point outside the box.
                boolean hovered = inside(mouseX, mouseY, x, rowY, THEME_BUTTON_WIDTH, DROPDOWN_ROW_HEIGHT)
                    && inside(mouseX, mouseY, x, y, THEME_BUTTON_WIDTH, height);
                graphics.fill(x + 2, rowY + 1, x + THEME_BUTTON_WIDTH - 2, rowY + DROPDOWN_ROW_HEIGHT - 1, active || hovered ? option.slotBackground() : 0xFA080B12);
                if (active) {
                    graphics.fill(x + 2, rowY + 1, x + 5, rowY + DROPDOWN_ROW_HEIGHT - 1, option.accent());
                }
                graphics.fill(x + 9, rowY + 5, x + 17, rowY + 13, option.accent());
                String label = fitText(option.displayName(), THEME_BUTTON_WIDTH - 30);
                graphics.text(font, label, x + 22, rowY + 5, option.textPrimary(), false);
            }
        } finally {
            graphics.disableScissor();
        }

        // The scrollbar is drawn after the scissor ends, and only when there are more than five
        // rows.
        ThemeScrollbarMetrics metrics = themeScrollbarMetrics(panel);
        if (metrics.maxScroll > 0) {
            graphics.fill(metrics.trackX, metrics.trackY, metrics.trackX + THEME_SCROLLBAR_WIDTH, metrics.trackY + metrics.trackHeight, palette.disabledBorder());
            graphics.fill(metrics.trackX, metrics.thumbY, metrics.trackX + THEME_SCROLLBAR_WIDTH, metrics.thumbY + metrics.thumbHeight, palette.accent());
        }
    }

    /**
     * Same layout as the theme menu, but every row uses the current theme's colours: the active
     * row takes the slot background and a hovered row the key background.
     */
    private void renderLanguageDropdown(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY) {
        HudTheme theme = ConfigManager.clientTheme();
        ClientLanguage current = ConfigManager.selectedLanguage();
        ClientLanguage[] languages = ClientLanguage.values();
        int x = languageButtonX(panel);
        int y = appearanceDropdownY(panel);
        int height = languageListHeight();
        int renderedScroll = (int) Math.round(languageScrollOffset);
        graphics.fill(x + 1, y + 1, x + LANGUAGE_BUTTON_WIDTH - 1, y + height - 1, 0xFA080B12);
        theme.outline(graphics, x, y, LANGUAGE_BUTTON_WIDTH, height, theme.border());

        graphics.enableScissor(x + 1, y + 1, x + LANGUAGE_BUTTON_WIDTH - 1, y + height - 1);
        try {
            for (int index = 0; index < languages.length; index++) {
                ClientLanguage language = languages[index];
                int rowY = y + index * DROPDOWN_ROW_HEIGHT - renderedScroll;
                if (rowY + DROPDOWN_ROW_HEIGHT <= y || rowY >= y + height) {
                    continue;
                }

                boolean active = language == current;
                boolean hovered = inside(mouseX, mouseY, x, rowY, LANGUAGE_BUTTON_WIDTH, DROPDOWN_ROW_HEIGHT)
                    && inside(mouseX, mouseY, x, y, LANGUAGE_BUTTON_WIDTH, height);
                graphics.fill(x + 2, rowY + 1, x + LANGUAGE_BUTTON_WIDTH - 2, rowY + DROPDOWN_ROW_HEIGHT - 1,
                    active ? theme.slotBackground() : hovered ? theme.keyBackground() : 0xFA080B12);
                if (active) {
                    graphics.fill(x + 2, rowY + 1, x + 5, rowY + DROPDOWN_ROW_HEIGHT - 1, theme.accent());
                }
                String label = fitText(language.nativeName(), LANGUAGE_BUTTON_WIDTH - 18);
                graphics.text(font, label, x + 9, rowY + 5, theme.textPrimary(), false);
            }
        } finally {
            graphics.disableScissor();
        }

        LanguageScrollbarMetrics metrics = languageScrollbarMetrics(panel);
        if (metrics.maxScroll > 0) {
            graphics.fill(metrics.trackX, metrics.trackY, metrics.trackX + LANGUAGE_SCROLLBAR_WIDTH, metrics.trackY + metrics.trackHeight, theme.disabledBorder());
            graphics.fill(metrics.trackX, metrics.thumbY, metrics.trackX + LANGUAGE_SCROLLBAR_WIDTH, metrics.thumbY + metrics.thumbHeight, theme.accent());
        }
    }

    /**
     * The heading's width budget runs up to the search field's animated left edge (minimum 30), so
     * the heading truncates as the field expands.
     */
    private void renderKeybindList(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, HudTheme theme) {
        int listTop = listTop(panel);
        int listBottom = listBottom(panel);
        int listLeft = panel.x + 12;
        int listRight = panel.right() - 12;

        int searchX = animatedSearchFieldX(panel);
        String heading = fitText(ModTranslations.tr("screen.settings.keybinds"), Math.max(30, searchX - listLeft - 8));
        graphics.text(font, heading, listLeft, searchFieldY(panel) + 5, theme.textPrimary(), true);

        renderKeybindSearchField(graphics, panel, mouseX, mouseY, theme);

        List<RenreViaClient.EditableKeybind> keybinds = filteredKeybinds();
        // Each row sits at listTop + index * 28 minus the rounded offset and is clipped to the
        // list bounds; rows wholly outside are skipped.
        graphics.enableScissor(listLeft, listTop, listRight, listBottom);
        try {
            int renderedScroll = (int) Math.round(scrollOffset);
            for (int index = 0; index < keybinds.size(); index++) {
                int y = listTop + index * ROW_STEP - renderedScroll;
                if (y + ROW_HEIGHT < listTop || y > listBottom) {
                    continue;
                }

                renderKeybindRow(graphics, keybinds.get(index), listLeft, listRight, y, mouseX, mouseY, theme);
            }

            // With no matches, a translated message is centred in the list, at least 6 units below
            // its top.
            if (keybinds.isEmpty()) {
                String noResults = ModTranslations.tr("screen.settings.no_keybind_results");
                graphics.text(font, noResults, listLeft + Math.max(0, (listRight - listLeft - font.width(noResults)) / 2), listTop + Math.max(6, (listBottom - listTop - 8) / 2), theme.textSecondary(), false);
            }
        } finally {
            graphics.disableScissor();
        }

        // The scrollbar is drawn outside the scissor, in the strip to the right of the row
        // buttons.
        renderScrollbar(graphics, panel, theme);
    }

    /**
     * Cross-fades a collapsed label into the expanded query view. Width and x follow the eased
     * animation value, and each layer's opacity comes from smoothStep of it. At animation 0.5,
     * both layers are drawn at half alpha; a layer below 1% opacity is skipped entirely.
     */
    private void renderKeybindSearchField(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, HudTheme theme) {
        float animation = searchAnimationValue();
        int width = animatedSearchFieldWidth();
        int x = animatedSearchFieldX(panel);
        int y = searchFieldY(panel);
        boolean hovered = inside(mouseX, mouseY, x, y, width, SEARCH_FIELD_HEIGHT);
        // The border switches to the accent when the search is open, focused or hovered.
        int border = searchOpen || searchFocused || hovered ? theme.accent() : theme.disabledBorder();

        graphics.fill(x + 1, y + 1, x + width - 1, y + SEARCH_FIELD_HEIGHT - 1, theme.keyBackground());
        theme.outline(graphics, x, y, width, SEARCH_FIELD_HEIGHT, border);

        float expandedOpacity = smoothStep(animation);
        float collapsedOpacity = 1.0F - expandedOpacity;

        if (collapsedOpacity > 0.01F) {
            String buttonLabel = fitText(ModTranslations.tr("screen.modules.search"), SEARCH_COLLAPSED_WIDTH - 8);
            graphics.text(font, buttonLabel, x + Math.max(4, (width - font.width(buttonLabel)) / 2), y + 5, withAlpha(theme.textPrimary(), collapsedOpacity), false);
        }

        String value = searchQuery();
        boolean empty = value.isEmpty();
        if (expandedOpacity > 0.01F) {
            // An empty query in an unfocused field shows a placeholder in the secondary colour.
            // The text area reserves 12 units of padding plus the 16-unit clear button.
            String shown = empty && !searchFocused ? ModTranslations.tr("screen.settings.search_keybinds") : value;
            int availableTextWidth = Math.max(0, width - 12 - SEARCH_CLEAR_WIDTH);
            String fitted = fitText(shown, availableTextWidth);
            // The selection highlight is drawn before the text so the text stays on top; it uses
            // the accent at 45% of the current opacity.
            if (searchOpen && searchFocused && searchEditBox != null && !value.isEmpty()) {
                TextSelectionSupport.renderSelection(
                    graphics,
                    font,
                    searchEditBox,
                    value,
                    x + 5,
                    y + 4,
                    y + SEARCH_FIELD_HEIGHT - 4,
                    x + width - 6 - SEARCH_CLEAR_WIDTH,
                    withAlpha(theme.accent(), expandedOpacity * 0.45F)
                );
            }
            graphics.text(
                font,
                fitted,
                x + 5,
                y + 5,
                withAlpha(empty ? theme.textSecondary() : theme.textPrimary(), expandedOpacity),
                false
            );

            // The × clear button fills the field's rightmost 16 units and turns to the danger
            // colour when hovered.
            int clearX = searchClearX(panel);
            boolean clearHovered = inside(mouseX, mouseY, clearX, y, SEARCH_CLEAR_WIDTH, SEARCH_FIELD_HEIGHT);
            graphics.text(font, "×", clearX + 5, y + 4, withAlpha(clearHovered ? theme.danger() : theme.textSecondary(), expandedOpacity), true);
        }

        // Blinking caret, drawn only when nothing is highlighted
        if (searchOpen && searchFocused && expandedOpacity > 0.80F && searchEditBox != null && searchEditBox.getHighlighted().isEmpty() && ((System.currentTimeMillis() / 450L) & 1L) == 0L) {
            // The caret is shown for 450 ms and hidden for 450 ms, and only after the field is
            // over 80% expanded. Its x is the width of the text before the cursor, capped so it
            // never passes the clear button.
            int cursorPosition = Math.max(0, Math.min(searchEditBox.getCursorPosition(), value.length()));
            String beforeCursor = value.substring(0, cursorPosition);
            int maximumCursorX = x + width - 6 - SEARCH_CLEAR_WIDTH;
            int cursorX = Math.min(maximumCursorX, x + 5 + font.width(beforeCursor));
            graphics.fill(cursorX, y + 4, cursorX + 1, y + SEARCH_FIELD_HEIGHT - 4, withAlpha(theme.textPrimary(), expandedOpacity));
        }
    }

    /**
     * From the right: an 8-unit margin, the 48-unit reset button, a 5-unit gap, the 126-unit key
     * button, then the label in whatever is left minus 10. The margin leaves room for the list
     * scrollbar at panel.right() - 17. mouseClicked repeats these widths.
     */
    private void renderKeybindRow(GuiGraphicsExtractor graphics, RenreViaClient.EditableKeybind entry, int left, int right, int y, int mouseX, int mouseY, HudTheme theme) {
        int resetWidth = 48;
        int keyWidth = 126;
        int gap = 5;
        int resetX = right - resetWidth - 4 - 4;
        int keyX = resetX - gap - keyWidth;
        int labelWidth = keyX - left - 10;

        boolean rowHovered = inside(mouseX, mouseY, left, y, right - left, ROW_HEIGHT);
        graphics.fill(left, y, right, y + ROW_HEIGHT, rowHovered ? 0xD0121822 : 0xB80A0E15);
        theme.outline(graphics, left, y, right - left, ROW_HEIGHT, theme.disabledBorder());

        String label = fitText(entry.displayName(), labelWidth);
        graphics.text(font, label, left + 7, y + 8, theme.textPrimary(), false);

        KeyMapping mapping = entry.mapping();
        // A row is waiting when its id matches the captured keybind; it then shows the press-key
        // prompt on an accent background.
        boolean waiting = listening != null && listening.id().equals(entry.id());
        // A conflict gives the key the selected border, colours the key name red and adds a !
        // marker to its left. The red name and the marker are suppressed while the row is waiting.
        boolean conflict = RenreViaClient.hasKeybindConflict(mapping);
        boolean keyHovered = inside(mouseX, mouseY, keyX, y + 3, keyWidth, 19);
        int keyBackground = waiting ? theme.accent() : keyHovered ? theme.slotBackground() : theme.keyBackground();
        graphics.fill(keyX + 1, y + 4, keyX + keyWidth - 1, y + ROW_HEIGHT - 4, keyBackground);
        theme.outline(graphics, keyX, y + 3, keyWidth, 19, waiting || conflict ? theme.selectedBorder() : theme.border());

        String keyText = waiting ? ModTranslations.tr("screen.settings.press_key") : LocalizedKeyNames.displayName(mapping);
        keyText = fitText(keyText, keyWidth - 10);
        int keyColor = conflict && !waiting ? 0xFFFF7676 : theme.textPrimary();
        graphics.text(font, keyText, keyX + (keyWidth - font.width(keyText)) / 2, y + 8, keyColor, false);

        boolean resetHovered = inside(mouseX, mouseY, resetX, y + 3, resetWidth, 19);
        drawButton(graphics, resetX, y + 3, resetWidth, 19, ModTranslations.tr("screen.settings.reset"), resetHovered, theme);

        if (conflict && !waiting) {
            String marker = "!";
            graphics.text(font, marker, keyX - 8, y + 8, 0xFFFF7676, true);
        }
    }

    /**
     * Nothing is drawn when every row fits.
     */
    private void renderScrollbar(GuiGraphicsExtractor graphics, Panel panel, HudTheme theme) {
        ScrollbarMetrics metrics = scrollbarMetrics(panel);
        if (metrics.maxScroll <= 0) {
            return;
        }

        graphics.fill(metrics.trackX, metrics.trackY, metrics.trackX + SCROLLBAR_WIDTH, metrics.trackY + metrics.trackHeight, theme.track());
        graphics.fill(metrics.trackX, metrics.thumbY, metrics.trackX + SCROLLBAR_WIDTH, metrics.thumbY + metrics.thumbHeight, theme.accent());
    }

    /**
     * Reset-all is 118 wide at the left and Done is 68 wide at panel.right() - 80. The hint is
     * centred and truncated in the gap between them, with 6 units on each side. mouseClicked
     * hard-codes the same rectangles.
     */
    private void renderFooter(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, HudTheme theme) {
        int y = panel.bottom() - FOOTER_HEIGHT + 4;
        int resetWidth = 118;
        int doneWidth = 68;
        int resetX = panel.x + 12;
        int doneX = panel.right() - 12 - doneWidth;

        // For 1.6 seconds after a reset-all click, the button label confirms the reset.
        boolean recentlyReset = System.nanoTime() < resetMessageUntilNanos;
        String resetLabel = recentlyReset ? ModTranslations.tr("screen.settings.keys_reset") : ModTranslations.tr("screen.settings.reset_all");
        drawButton(graphics, resetX, y, resetWidth, 22, resetLabel, inside(mouseX, mouseY, resetX, y, resetWidth, 22), theme);
        drawButton(graphics, doneX, y, doneWidth, 22, ModTranslations.tr("screen.settings.done"), inside(mouseX, mouseY, doneX, y, doneWidth, 22), theme);

        // While a key is being captured, the hint switches to the cancel instructions.
        String centerHint = listening == null ? ModTranslations.tr("screen.settings.keybind_help") : ModTranslations.tr("screen.settings.cancel_hint");
        int centerLeft = resetX + resetWidth + 6;
        int centerRight = doneX - 6;
        String fittedHint = fitText(centerHint, Math.max(0, centerRight - centerLeft));
        int centerX = centerLeft + Math.max(0, (centerRight - centerLeft - font.width(fittedHint)) / 2);
        graphics.text(font, fittedHint, centerX, y + 7, theme.textSecondary(), false);
    }

    /**
     * Text is centred and truncated to width - 8. Its vertical offset is (height - 8) / 2 with a
     * floor of 3, so a 22-high button puts text 7 down and a 14-high one 3 down.
     */
    private void drawButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, boolean hovered, HudTheme theme) {
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, hovered ? theme.slotBackground() : theme.keyBackground());
        theme.outline(graphics, x, y, width, height, hovered ? theme.selectedBorder() : theme.border());
        String fitted = fitText(label, width - 8);
        int textY = y + Math.max(3, (height - 8) / 2);
        graphics.text(font, fitted, x + (width - font.width(fitted)) / 2, textY, theme.textPrimary(), false);
    }

    /**
     * Like drawButton, but the active state fills with the accent and draws white text, and the
     * selected border shows when the button is active or hovered.
     */
    private void drawStateButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, boolean active, boolean hovered, HudTheme theme) {
        int background = active ? theme.accent() : hovered ? theme.slotBackground() : theme.keyBackground();
        int border = active || hovered ? theme.selectedBorder() : theme.border();
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, background);
        theme.outline(graphics, x, y, width, height, border);
        String fitted = fitText(label, width - 8);
        int textY = y + Math.max(3, (height - 8) / 2);
        graphics.text(font, fitted, x + (width - font.width(fitted)) / 2, textY, active ? 0xFFFFFFFF : theme.textPrimary(), false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (event == null) {
            return true;
        }

        // While capturing, any mouse button, left included, becomes the binding and capture ends;
        // nothing else reacts to that click.
        if (listening != null) {
            RenreViaClient.setKeybind(listening.mapping(), InputConstants.Type.MOUSE.getOrCreate(event.button()), minecraft);
            listening = null;
            return true;
        }

        if (event.button() != 0) {
            return super.mouseClicked(event, doubled);
        }

        // Event coordinates are window positions, so they are mapped into the same logical space
        // the painters use.
        float uiScale = uiScale();
        double mouseX = ClientUiScale.logicalX(event.x(), width, uiScale);
        double mouseY = ClientUiScale.logicalY(event.y(), height, uiScale);
        Panel panel = panel();

        if (inside(mouseX, mouseY, panel.right() - 22, panel.y + 9, 14, 14)) {
            onClose();
            return true;
        }

        int scaleTop = panel.y + HEADER_HEIGHT;
        int right = panel.right() - 12;
        int buttonSize = 24;
        int gap = 4;
        int totalWidth = 6 * buttonSize + 5 * gap;
        int startX = right - totalWidth - 8;
        int buttonY = scaleTop + 12;
        // Mirrors renderScaleSection's geometry; a hit stores that level and stops.
        for (int scaleLevel = 1; scaleLevel <= 6; scaleLevel++) {
            int x = startX + (scaleLevel - 1) * (buttonSize + gap);
            if (inside(mouseX, mouseY, x, buttonY, buttonSize, buttonSize)) {
                ConfigManager.setClientGuiScale(scaleLevel);
                return true;
            }
        }

        // This also returns true for any click while a dropdown is open, closing the menu. A click
        // outside an open menu therefore never reaches the search, footer or rows.
        if (handleAppearanceClick(mouseX, mouseY, panel)) {
            return true;
        }

        int animatedSearchX = animatedSearchFieldX(panel);
        int animatedSearchWidth = animatedSearchFieldWidth();
        // The hit test uses the current animated bounds, so while the search is collapsed only the
        // 58-wide label area opens it.
        if (inside(mouseX, mouseY, animatedSearchX, searchFieldY(panel), animatedSearchWidth, SEARCH_FIELD_HEIGHT)) {
            if (!searchOpen) {
                setSearchOpen(true);
                return true;
            }

            // The clear button responds only once the field is more than 55% expanded. With an
            // empty query it collapses the search; otherwise it just clears the text.
            if (searchAnimationValue() > 0.55F && inside(mouseX, mouseY, searchClearX(panel), searchFieldY(panel), SEARCH_CLEAR_WIDTH, SEARCH_FIELD_HEIGHT)) {
                if (searchQuery().isEmpty()) {
                    setSearchOpen(false);
                } else if (searchEditBox != null) {
                    searchEditBox.setValue("");
                    searchEditBox.setCursorPosition(0);
                }
                return true;
            }

            // A press in the text puts the cursor at the nearest character boundary and starts a
            // drag selection anchored there; mouseDragged extends it.
            setSearchFocus(true);
            if (searchEditBox != null) {
                int position = searchCursorPositionForMouse(mouseX, panel);
                TextSelectionSupport.collapse(searchEditBox, position);
                searchSelectionAnchor = position;
                selectingSearchText = true;
            }
            return true;
        }

        // Any click outside the field drops search focus, and an open search with an empty query
        // collapses.
        setSearchFocus(false);
        if (searchOpen && searchQuery().isEmpty()) {
            // An empty query lists the same rows, so the scroll is kept for the row tests below.
            double keptScroll = scrollOffset;
            double keptTargetScroll = targetScrollOffset;
            setSearchOpen(false);
            scrollOffset = keptScroll;
            targetScrollOffset = keptTargetScroll;
        }

        int footerY = panel.bottom() - FOOTER_HEIGHT + 4;
        // Reset-all also cancels any capture and starts the 1.6-second confirmation shown by
        // renderFooter.
        if (inside(mouseX, mouseY, panel.x + 12, footerY, 118, 22)) {
            RenreViaClient.resetAllKeybindsToDefaults(minecraft);
            listening = null;
            resetMessageUntilNanos = System.nanoTime() + 1_600_000_000L;
            return true;
        }

        // panel.right() - 80 is renderFooter's doneX: right - 12 - 68.
        if (inside(mouseX, mouseY, panel.right() - 80, footerY, 68, 22)) {
            onClose();
            return true;
        }

        ScrollbarMetrics metrics = scrollbarMetrics(panel);
        // The grab area extends 3 units beyond each side of the 4-unit track. Pressing the thumb
        // keeps the grab point where it was pressed; pressing the track centres the thumb on the
        // cursor and jumps there at once.
        if (metrics.maxScroll > 0 && inside(mouseX, mouseY, metrics.trackX - 3, metrics.trackY, SCROLLBAR_WIDTH + 6, metrics.trackHeight)) {
            draggingScrollbar = true;
            if (inside(mouseX, mouseY, metrics.trackX - 3, metrics.thumbY, SCROLLBAR_WIDTH + 6, metrics.thumbHeight)) {
                scrollbarDragOffset = mouseY - metrics.thumbY;
            } else {
                scrollbarDragOffset = metrics.thumbHeight / 2.0D;
                setScrollFromScrollbar(mouseY, metrics);
            }
            return true;
        }

        int listLeft = panel.x + 12;
        int listRight = panel.right() - 12;
        int listTop = listTop(panel);
        int listBottom = listBottom(panel);
        if (inside(mouseX, mouseY, listLeft, listTop, listRight - listLeft, listBottom - listTop)) {
            // The row index is the scrolled y divided by the 28-unit step: a press 40 below
            // listTop with offset 30 gives floor(70 / 28) = 2. A point in the gap below a row maps
            // to that row but misses its buttons, which span only y + 3 to y + 22.
            int index = (int) Math.floor((mouseY - listTop + scrollOffset) / ROW_STEP);
            List<RenreViaClient.EditableKeybind> keybinds = filteredKeybinds();
            if (index >= 0 && index < keybinds.size()) {
                int rowY = listTop + index * ROW_STEP - (int) Math.round(scrollOffset);
                int resetWidth = 48;
                int keyWidth = 126;
                int resetX = listRight - resetWidth - 4 - 4;
                int keyX = resetX - 5 - keyWidth;

                RenreViaClient.EditableKeybind entry = keybinds.get(index);
                // The reset button restores only this mapping's default.
                if (inside(mouseX, mouseY, resetX, rowY + 3, resetWidth, 19)) {
                    RenreViaClient.resetKeybindToDefault(entry.mapping(), minecraft);
                    return true;
                }

                // Starting capture also drops search focus, because charTyped does not check
                // capture and would otherwise type the pressed key into the query.
                if (inside(mouseX, mouseY, keyX, rowY + 3, keyWidth, 19)) {
                    listening = entry;
                    setSearchFocus(false);
                    return true;
                }
            }
        }

        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event == null) {
            return false;
        }

        if (listening != null) {
            // Escape cancels, Backspace/Delete unbind
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                listening = null;
                return true;
            }

            if (event.key() == GLFW.GLFW_KEY_BACKSPACE || event.key() == GLFW.GLFW_KEY_DELETE) {
                RenreViaClient.setKeybind(listening.mapping(), InputConstants.UNKNOWN, minecraft);
                listening = null;
                return true;
            }

            // Every other key is stored as the new binding and capture ends.
            RenreViaClient.setKeybind(listening.mapping(), InputConstants.getKey(event), minecraft);
            listening = null;
            return true;
        }

        if (searchOpen) {
            // With search open, Escape closes the search instead of the screen.
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                setSearchOpen(false);
                return true;
            }

            // Other keys reach the field only while it has focus; anything it does not handle
            // falls through to the default screen handling.
            if (searchFocused && searchEditBox != null && searchEditBox.keyPressed(event)) {
                return true;
            }
        }

        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (searchOpen && searchFocused && searchEditBox != null && event != null && searchEditBox.charTyped(event)) {
            return true;
        }

        return super.charTyped(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        float uiScale = uiScale();
        double logicalX = ClientUiScale.logicalX(mouseX, width, uiScale);
        double logicalY = ClientUiScale.logicalY(mouseY, height, uiScale);
        Panel panel = panel();
        if (themeMenuOpen && inside(logicalX, logicalY, themeButtonX(panel), appearanceDropdownY(panel), THEME_BUTTON_WIDTH, themeListHeight())) {
            targetThemeScrollOffset = clamp(targetThemeScrollOffset - verticalAmount * THEME_SCROLL_PIXELS_PER_NOTCH, 0.0D, maximumThemeScroll());
            return true;
        }

        if (languageMenuOpen && inside(logicalX, logicalY, languageButtonX(panel), appearanceDropdownY(panel), LANGUAGE_BUTTON_WIDTH, languageListHeight())) {
            targetLanguageScrollOffset = clamp(targetLanguageScrollOffset - verticalAmount * LANGUAGE_SCROLL_PIXELS_PER_NOTCH, 0.0D, maximumLanguageScroll());
            return true;
        }

        if (!inside(logicalX, logicalY, panel.x + 12, listTop(panel), panel.width - 24, listBottom(panel) - listTop(panel))) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        targetScrollOffset = clamp(targetScrollOffset - verticalAmount * SCROLL_PIXELS_PER_NOTCH, 0.0D, maximumScroll(panel));
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double offsetX, double offsetY) {
        if (event != null && event.button() == 0) {
            float uiScale = uiScale();
            double logicalX = ClientUiScale.logicalX(event.x(), width, uiScale);
            double logicalY = ClientUiScale.logicalY(event.y(), height, uiScale);

            if (selectingSearchText && searchOpen && searchFocused && searchEditBox != null) {
                TextSelectionSupport.drag(searchEditBox, searchSelectionAnchor, searchCursorPositionForMouse(logicalX, panel()));
                return true;
            }

            if (draggingThemeScrollbar) {
                setThemeScrollFromScrollbar(logicalY, themeScrollbarMetrics(panel()));
                return true;
            }

            if (draggingLanguageScrollbar) {
                setLanguageScrollFromScrollbar(logicalY, languageScrollbarMetrics(panel()));
                return true;
            }

            if (draggingScrollbar) {
                setScrollFromScrollbar(logicalY, scrollbarMetrics(panel()));
                return true;
            }
        }

        return super.mouseDragged(event, offsetX, offsetY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null && event.button() == 0 && selectingSearchText) {
            selectingSearchText = false;
            return true;
        }
        if (event != null && event.button() == 0 && draggingThemeScrollbar) {
            draggingThemeScrollbar = false;
            return true;
        }
        if (event != null && event.button() == 0 && draggingLanguageScrollbar) {
            draggingLanguageScrollbar = false;
            return true;
        }
        if (event != null && event.button() == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        listening = null;
        setSearchFocus(false);
        themeMenuOpen = false;
        languageMenuOpen = false;
        draggingThemeScrollbar = false;
        draggingLanguageScrollbar = false;
        if (minecraft != null && minecraft.gui != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Scale factor from the window size and the fixed panel size; ClientUiScale uses it both to
     * transform drawing and to map mouse positions back.
     */
    private float uiScale() {
        return ClientUiScale.fittedMultiplier(width, height, PANEL_WIDTH, PANEL_HEIGHT);
    }

    /**
     * Returns a fresh centred rectangle on every call. Layout is never cached, so positions always
     * follow the current width and height.
     */
    private Panel panel() {
        return new Panel((width - PANEL_WIDTH) / 2, (height - PANEL_HEIGHT) / 2, PANEL_WIDTH, PANEL_HEIGHT);
    }

    /**
     * The 25 units below the appearance section hold the keybind heading and the 18-high search
     * field, which sits 4 above the list (searchFieldY). Without the spin row this is panel.y +
     * 167.
     */
    private int listTop(Panel panel) {
        return appearanceTop(panel) + appearanceSectionHeight() + 25;
    }

    private int searchFieldX(Panel panel) {
        return panel.right() - 12 - SEARCH_FIELD_WIDTH;
    }

    /**
     * Interpolates between 58 and 190 units. Halfway through the 180 ms opening, eased to 0.875,
     * the width is 58 + round(132 * 0.875) = 174.
     */
    private int animatedSearchFieldWidth() {
        float animation = searchAnimationValue();
        return SEARCH_COLLAPSED_WIDTH + Math.round((SEARCH_FIELD_WIDTH - SEARCH_COLLAPSED_WIDTH) * animation);
    }

    /**
     * The field stays right-aligned 12 inside the panel and grows leftward.
     */
    private int animatedSearchFieldX(Panel panel) {
        return panel.right() - 12 - animatedSearchFieldWidth();
    }

    private int searchFieldY(Panel panel) {
        return listTop(panel) - SEARCH_FIELD_HEIGHT - 4;
    }

    private int searchClearX(Panel panel) {
        return animatedSearchFieldX(panel) + animatedSearchFieldWidth() - SEARCH_CLEAR_WIDTH;
    }

    /**
     * 3 units above the 31-unit footer, which is panel.y + 300.
     */
    private int listBottom(Panel panel) {
        return panel.bottom() - FOOTER_HEIGHT - 3;
    }

    /**
     * Returns true when the click belonged to the appearance controls or an open dropdown. Toggle
     * buttons close the other menu and cancel any menu drag. While a menu is open, a press on its
     * scrollbar starts a drag, a press on a row chooses that value, and any other click just
     * closes the menu.
     */
    private boolean handleAppearanceClick(double mouseX, double mouseY, Panel panel) {
        int buttonY = appearanceButtonY(panel);
        int themeX = themeButtonX(panel);
        int languageX = languageButtonX(panel);

        if (inside(mouseX, mouseY, themeX, buttonY, THEME_BUTTON_WIDTH, APPEARANCE_BUTTON_HEIGHT)) {
            themeMenuOpen = !themeMenuOpen;
            languageMenuOpen = false;
            draggingThemeScrollbar = false;
            draggingLanguageScrollbar = false;
            // Opening snaps the list so the selected entry is visible, with no easing.
            if (themeMenuOpen) {
                scrollSelectedThemeIntoView();
            }
            return true;
        }

        if (inside(mouseX, mouseY, languageX, buttonY, LANGUAGE_BUTTON_WIDTH, APPEARANCE_BUTTON_HEIGHT)) {
            languageMenuOpen = !languageMenuOpen;
            themeMenuOpen = false;
            draggingThemeScrollbar = false;
            draggingLanguageScrollbar = false;
            if (languageMenuOpen) {
                scrollSelectedLanguageIntoView();
            }
            return true;
        }

        // Only the custom theme offers the colour editor, which opens with this screen as its
        // parent.
        if (ConfigManager.clientTheme() == HudTheme.CUSTOM && inside(mouseX, mouseY, editColorButtonX(panel), buttonY, EDIT_COLOR_BUTTON_WIDTH, APPEARANCE_BUTTON_HEIGHT)) {
            themeMenuOpen = false;
            languageMenuOpen = false;
            draggingThemeScrollbar = false;
            draggingLanguageScrollbar = false;
            if (minecraft != null && minecraft.gui != null) {
                minecraft.gui.setScreen(new CustomThemeScreen(this, null));
            }
            return true;
        }

        HudTheme selectedTheme = ConfigManager.clientTheme();
        if (selectedTheme.supportsSpinAround()) {
            int spinX = editColorButtonX(panel);
            // Toggling spin changes the appearance section height, and with it the keybind list
            // height; that is why the list scroll is clamped.
            if (inside(mouseX, mouseY, spinX, buttonY, SPIN_BUTTON_WIDTH, APPEARANCE_BUTTON_HEIGHT)) {
                ConfigManager.toggleThemeSpinAround();
                themeMenuOpen = false;
                languageMenuOpen = false;
                draggingThemeScrollbar = false;
                draggingLanguageScrollbar = false;
                clampScroll();
                return true;
            }

            if (ConfigManager.themeSpinAroundEnabled()) {
                int directionY = spinDirectionButtonY(panel);
                int directionWidth = (SPIN_BUTTON_WIDTH - SPIN_DIRECTION_GAP) / 2;
                int rightX = spinX + directionWidth + SPIN_DIRECTION_GAP;
                if (inside(mouseX, mouseY, spinX, directionY, directionWidth, APPEARANCE_BUTTON_HEIGHT)) {
                    ConfigManager.setThemeSpinDirection("left");
                    return true;
                }

                if (inside(mouseX, mouseY, rightX, directionY, directionWidth, APPEARANCE_BUTTON_HEIGHT)) {
                    ConfigManager.setThemeSpinDirection("right");
                    return true;
                }
            }
        }

        if (themeMenuOpen) {
            ThemeScrollbarMetrics metrics = themeScrollbarMetrics(panel);
            if (metrics.maxScroll > 0 && inside(mouseX, mouseY, metrics.trackX - 3, metrics.trackY, THEME_SCROLLBAR_WIDTH + 6, metrics.trackHeight)) {
                draggingThemeScrollbar = true;
                if (inside(mouseX, mouseY, metrics.trackX - 3, metrics.thumbY, THEME_SCROLLBAR_WIDTH + 6, metrics.thumbHeight)) {
                    themeScrollbarDragOffset = mouseY - metrics.thumbY;
                } else {
                    themeScrollbarDragOffset = metrics.thumbHeight / 2.0D;
                    setThemeScrollFromScrollbar(mouseY, metrics);
                }
                return true;
            }

            int listX = themeButtonX(panel);
            int listY = appearanceDropdownY(panel);
            int listHeight = themeListHeight();
            if (inside(mouseX, mouseY, listX, listY, THEME_BUTTON_WIDTH, listHeight)) {
                // The row index uses the unrounded offset: a press 40 below the list top with
                // offset 10 gives floor(50 / 18) = 2, the third theme. The list scroll is clamped
                // afterwards because the new theme can change whether the spin row shows.
                int index = (int) Math.floor((mouseY - listY + themeScrollOffset) / DROPDOWN_ROW_HEIGHT);
                HudTheme[] themes = HudTheme.values();
                if (index >= 0 && index < themes.length) {
                    ConfigManager.setClientTheme(themes[index], true);
                    clampScroll();
                }
                themeMenuOpen = false;
                draggingThemeScrollbar = false;
                return true;
            }

            themeMenuOpen = false;
            draggingThemeScrollbar = false;
            return true;
        }

        if (languageMenuOpen) {
            LanguageScrollbarMetrics metrics = languageScrollbarMetrics(panel);
            if (metrics.maxScroll > 0 && inside(mouseX, mouseY, metrics.trackX - 3, metrics.trackY, LANGUAGE_SCROLLBAR_WIDTH + 6, metrics.trackHeight)) {
                draggingLanguageScrollbar = true;
                if (inside(mouseX, mouseY, metrics.trackX - 3, metrics.thumbY, LANGUAGE_SCROLLBAR_WIDTH + 6, metrics.thumbHeight)) {
                    languageScrollbarDragOffset = mouseY - metrics.thumbY;
                } else {
                    languageScrollbarDragOffset = metrics.thumbHeight / 2.0D;
                    setLanguageScrollFromScrollbar(mouseY, metrics);
                }
                return true;
            }

            int listX = languageButtonX(panel);
            int listY = appearanceDropdownY(panel);
            int listHeight = languageListHeight();
            if (inside(mouseX, mouseY, listX, listY, LANGUAGE_BUTTON_WIDTH, listHeight)) {
                int index = (int) Math.floor((mouseY - listY + languageScrollOffset) / DROPDOWN_ROW_HEIGHT);
                ClientLanguage[] languages = ClientLanguage.values();
                if (index >= 0 && index < languages.length) {
                    // The language choice does not touch the keybind scroll, because the section
                    // height depends only on the theme and spin settings.
                    ConfigManager.setLanguage(languages[index]);
                }
                languageMenuOpen = false;
                draggingLanguageScrollbar = false;
                return true;
            }

            languageMenuOpen = false;
            draggingLanguageScrollbar = false;
            return true;
        }

        return false;
    }

    /**
     * The scale section ends at panel.y + 90. The appearance section starts 4 lower, at +94, and
     * its buttons start 20 below that, at +114.
     */
    private int appearanceTop(Panel panel) {
        return panel.y + HEADER_HEIGHT + SCALE_SECTION_HEIGHT + 4;
    }

    private int appearanceButtonY(Panel panel) {
        return appearanceTop(panel) + 20;
    }

    private int themeButtonX(Panel panel) {
        return panel.x + 20;
    }

    /**
     * The theme button sits at panel.x + 20, the language button at +159 and the third slot at
     * +298, with 5 units between each.
     */
    private int languageButtonX(Panel panel) {
        return themeButtonX(panel) + THEME_BUTTON_WIDTH + 5;
    }

    private int editColorButtonX(Panel panel) {
        return languageButtonX(panel) + LANGUAGE_BUTTON_WIDTH + 5;
    }

    /**
     * 48 normally, or 48 + 22 + 5 = 75 when the spin direction row is shown.
     */
    private int appearanceSectionHeight() {
        HudTheme selectedTheme = ConfigManager.clientTheme();
        return APPEARANCE_SECTION_HEIGHT + (selectedTheme.supportsSpinAround() && ConfigManager.themeSpinAroundEnabled()
            ? APPEARANCE_BUTTON_HEIGHT + APPEARANCE_BUTTON_GAP
            : 0);
    }

    private int spinDirectionButtonY(Panel panel) {
        return appearanceButtonY(panel) + APPEARANCE_BUTTON_HEIGHT + APPEARANCE_BUTTON_GAP;
    }

    /**
     * Menus open 2 units below the lowest row of buttons: panel.y + 138 normally, or +165 when the
     * direction buttons are shown, so a menu never covers those buttons.
     */
    private int appearanceDropdownY(Panel panel) {
        HudTheme selectedTheme = ConfigManager.clientTheme();
        if (selectedTheme.supportsSpinAround() && ConfigManager.themeSpinAroundEnabled()) {
            return spinDirectionButtonY(panel) + APPEARANCE_BUTTON_HEIGHT + 2;
        }
        return appearanceButtonY(panel) + APPEARANCE_BUTTON_HEIGHT + 2;
    }

    /**
     * Height of the menu viewport: one row per enum value, capped at five rows (90).
     */
    private int themeListHeight() {
        HudTheme[] themes = HudTheme.values();
        return Math.min(themes.length * DROPDOWN_ROW_HEIGHT, THEME_VISIBLE_ROWS * DROPDOWN_ROW_HEIGHT);
    }

    /**
     * The scroll range is the content that extends past the viewport, for example 144 - 90 = 54
     * with eight themes, and zero when everything fits.
     */
    private double maximumThemeScroll() {
        int contentHeight = HudTheme.values().length * DROPDOWN_ROW_HEIGHT;
        return Math.max(0.0D, contentHeight - themeListHeight());
    }

    /**
     * Moves the target by the smallest amount that shows the selected row, then copies it to the
     * drawn offset. If the theme is not found, index 0 is used. Example: row 7 spans 126 to 144;
     * with target 0 the viewport ends at 90, so the target becomes 144 - 90 = 54.
     */
    private void scrollSelectedThemeIntoView() {
        HudTheme[] themes = HudTheme.values();
        HudTheme selected = ConfigManager.clientTheme();
        int selectedIndex = 0;
        for (int index = 0; index < themes.length; index++) {
            if (themes[index] == selected) {
                selectedIndex = index;
                break;
            }
        }

        double rowTop = selectedIndex * (double) DROPDOWN_ROW_HEIGHT;
        double rowBottom = rowTop + DROPDOWN_ROW_HEIGHT;
        double viewportBottom = targetThemeScrollOffset + themeListHeight();
        if (rowTop < targetThemeScrollOffset) {
            targetThemeScrollOffset = rowTop;
        } else if (rowBottom > viewportBottom) {
            targetThemeScrollOffset = rowBottom - themeListHeight();
        }
        targetThemeScrollOffset = clamp(targetThemeScrollOffset, 0.0D, maximumThemeScroll());
        themeScrollOffset = targetThemeScrollOffset;
    }

    /**
     * Exponential easing scaled by real time. Elapsed time is capped at 0.1 s, so a stalled frame
     * closes at most about 83% of the gap, and the offset snaps to the target once within 0.05.
     * While dragging, the drawn offset follows the target directly.
     */
    private void updateSmoothThemeScroll() {
        long now = System.nanoTime();
        double elapsed = Math.min(0.100D, Math.max(0.0D, (now - lastThemeScrollFrameNanos) / 1_000_000_000.0D));
        lastThemeScrollFrameNanos = now;
        double maximum = maximumThemeScroll();
        targetThemeScrollOffset = clamp(targetThemeScrollOffset, 0.0D, maximum);
        if (draggingThemeScrollbar) {
            themeScrollOffset = targetThemeScrollOffset;
            return;
        }
        double blend = 1.0D - Math.exp(-THEME_SCROLL_SMOOTHNESS * elapsed);
        themeScrollOffset += (targetThemeScrollOffset - themeScrollOffset) * blend;
        if (Math.abs(targetThemeScrollOffset - themeScrollOffset) < 0.05D) {
            themeScrollOffset = targetThemeScrollOffset;
        }
        themeScrollOffset = clamp(themeScrollOffset, 0.0D, maximum);
    }

    /**
     * The track sits 3 units inside the menu's right edge and 2 inside its top and bottom. Thumb
     * length is the visible share of the content (minimum 14), and thumb position is the scroll
     * fraction of the remaining travel. With eight themes: track 86, content 140, thumb round(86 *
     * 86 / 140) = 53, travel 33; offset 27 puts the thumb round(16.5) = 17 below the track top.
     */
    private ThemeScrollbarMetrics themeScrollbarMetrics(Panel panel) {
        int listX = themeButtonX(panel);
        int listY = appearanceDropdownY(panel);
        int listHeight = themeListHeight();
        double maximum = maximumThemeScroll();
        int trackX = listX + THEME_BUTTON_WIDTH - THEME_SCROLLBAR_WIDTH - 3;
        int trackY = listY + 2;
        int trackHeight = Math.max(1, listHeight - 4);
        double contentHeight = trackHeight + maximum;
        int thumbHeight = maximum <= 0.0D
            ? trackHeight
            : Math.max(14, (int) Math.round(trackHeight * (trackHeight / contentHeight)));
        thumbHeight = Math.min(trackHeight, thumbHeight);
        int travel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = maximum <= 0.0D || travel <= 0
            ? trackY
            : trackY + (int) Math.round((themeScrollOffset / maximum) * travel);
        return new ThemeScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, maximum);
    }

    /**
     * Inverts the metrics: the thumb top is the cursor minus the grab offset, clamped to the
     * travel, and its fraction of that travel gives the offset. Both offsets are set, so the list
     * moves without easing. With travel 33, a thumb top 11 below the track gives 11 / 33 * 54 =
     * 18.
     */
    private void setThemeScrollFromScrollbar(double mouseY, ThemeScrollbarMetrics metrics) {
        if (metrics.maxScroll <= 0) {
            themeScrollOffset = 0.0D;
            targetThemeScrollOffset = 0.0D;
            return;
        }

        int travel = Math.max(1, metrics.trackHeight - metrics.thumbHeight);
        double thumbTop = clamp(mouseY - themeScrollbarDragOffset, metrics.trackY, metrics.trackY + travel);
        double ratio = (thumbTop - metrics.trackY) / travel;
        themeScrollOffset = clamp(ratio * metrics.maxScroll, 0.0D, metrics.maxScroll);
        targetThemeScrollOffset = themeScrollOffset;
    }

    /**
     * The language menu uses the same sizing rules as the theme menu, applied to the
     * ClientLanguage values.
     */
    private int languageListHeight() {
        ClientLanguage[] languages = ClientLanguage.values();
        return Math.min(languages.length * DROPDOWN_ROW_HEIGHT, LANGUAGE_VISIBLE_ROWS * DROPDOWN_ROW_HEIGHT);
    }

    private double maximumLanguageScroll() {
        int contentHeight = ClientLanguage.values().length * DROPDOWN_ROW_HEIGHT;
        return Math.max(0.0D, contentHeight - languageListHeight());
    }

    /**
     * Same minimal-move rule as scrollSelectedThemeIntoView, falling back to index 0 if the
     * selected language is not found.
     */
    private void scrollSelectedLanguageIntoView() {
        ClientLanguage[] languages = ClientLanguage.values();
        ClientLanguage selected = ConfigManager.selectedLanguage();
        int selectedIndex = 0;
        for (int index = 0; index < languages.length; index++) {
            if (languages[index] == selected) {
                selectedIndex = index;
                break;
            }
        }
        double rowTop = selectedIndex * (double) DROPDOWN_ROW_HEIGHT;
        double rowBottom = rowTop + DROPDOWN_ROW_HEIGHT;
        double viewportBottom = targetLanguageScrollOffset + languageListHeight();
        if (rowTop < targetLanguageScrollOffset) {
            targetLanguageScrollOffset = rowTop;
        } else if (rowBottom > viewportBottom) {
            targetLanguageScrollOffset = rowBottom - languageListHeight();
        }
        targetLanguageScrollOffset = clamp(targetLanguageScrollOffset, 0.0D, maximumLanguageScroll());
        languageScrollOffset = targetLanguageScrollOffset;
    }

    /**
     * Same time-scaled easing, 0.1 s cap, 0.05 snap and drag bypass as the theme menu.
     */
    private void updateSmoothLanguageScroll() {
        long now = System.nanoTime();
        double elapsed = Math.min(0.100D, Math.max(0.0D, (now - lastLanguageScrollFrameNanos) / 1_000_000_000.0D));
        lastLanguageScrollFrameNanos = now;
        double maximum = maximumLanguageScroll();
        targetLanguageScrollOffset = clamp(targetLanguageScrollOffset, 0.0D, maximum);
        if (draggingLanguageScrollbar) {
            languageScrollOffset = targetLanguageScrollOffset;
            return;
        }
        double blend = 1.0D - Math.exp(-LANGUAGE_SCROLL_SMOOTHNESS * elapsed);
        languageScrollOffset += (targetLanguageScrollOffset - languageScrollOffset) * blend;
        if (Math.abs(targetLanguageScrollOffset - languageScrollOffset) < 0.05D) {
            languageScrollOffset = targetLanguageScrollOffset;
        }
        languageScrollOffset = clamp(languageScrollOffset, 0.0D, maximum);
    }

    /**
     * Same track placement and thumb rules as themeScrollbarMetrics, including the 14-unit minimum
     * thumb.
     */
    private LanguageScrollbarMetrics languageScrollbarMetrics(Panel panel) {
        int listX = languageButtonX(panel);
        int listY = appearanceDropdownY(panel);
        int listHeight = languageListHeight();
        double maximum = maximumLanguageScroll();
        int trackX = listX + LANGUAGE_BUTTON_WIDTH - LANGUAGE_SCROLLBAR_WIDTH - 3;
        int trackY = listY + 2;
        int trackHeight = Math.max(1, listHeight - 4);
        double contentHeight = trackHeight + maximum;
        int thumbHeight = maximum <= 0.0D
            ? trackHeight
            : Math.max(14, (int) Math.round(trackHeight * (trackHeight / contentHeight)));
        thumbHeight = Math.min(trackHeight, thumbHeight);
        int travel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = maximum <= 0.0D || travel <= 0
            ? trackY
            : trackY + (int) Math.round((languageScrollOffset / maximum) * travel);
        return new LanguageScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, maximum);
    }

    /**
     * Both offsets are set from the thumb position, so a drag moves the list without easing;
     * travel is at least 1 to avoid dividing by zero.
     */
    private void setLanguageScrollFromScrollbar(double mouseY, LanguageScrollbarMetrics metrics) {
        if (metrics.maxScroll <= 0) {
            languageScrollOffset = 0.0D;
            targetLanguageScrollOffset = 0.0D;
            return;
        }

        int travel = Math.max(1, metrics.trackHeight - metrics.thumbHeight);
        double thumbTop = clamp(mouseY - languageScrollbarDragOffset, metrics.trackY, metrics.trackY + travel);
        double ratio = (thumbTop - metrics.trackY) / travel;
        languageScrollOffset = clamp(ratio * metrics.maxScroll, 0.0D, metrics.maxScroll);
        targetLanguageScrollOffset = languageScrollOffset;
    }

    /**
     * Without the spin row, the visible list is 300 - 167 = 133 units tall. Ten rows give 10 * 28
     * - 3 = 277, so the list can scroll 144. The count comes from the filtered list, so the range
     * shrinks as the query narrows.
     */
    private double maximumScroll(Panel panel) {
        int contentHeight = filteredKeybinds().size() * ROW_STEP - ROW_GAP;
        int visibleHeight = Math.max(1, listBottom(panel) - listTop(panel));
        return Math.max(0.0D, contentHeight - visibleHeight);
    }

    /**
     * Clamps both list offsets after anything that can change the row count or the list height.
     */
    private void clampScroll() {
        Panel panel = panel();
        double maximum = maximumScroll(panel);
        scrollOffset = clamp(scrollOffset, 0.0D, maximum);
        targetScrollOffset = clamp(targetScrollOffset, 0.0D, maximum);
    }

    /**
     * Same time-based easing as the menus: at 60 fps the blend is 1 - exp(-18 / 60), about 0.26 of
     * the remaining distance per frame. There is no drag bypass here, because
     * setScrollFromScrollbar already sets both offsets to the same value.
     */
    private void updateSmoothScroll() {
        long now = System.nanoTime();
        double elapsed = Math.min(0.100D, Math.max(0.0D, (now - lastScrollFrameNanos) / 1_000_000_000.0D));
        lastScrollFrameNanos = now;
        double maximum = maximumScroll(panel());
        targetScrollOffset = clamp(targetScrollOffset, 0.0D, maximum);
        double blend = 1.0D - Math.exp(-SCROLL_SMOOTHNESS * elapsed);
        scrollOffset += (targetScrollOffset - scrollOffset) * blend;
        if (Math.abs(targetScrollOffset - scrollOffset) < 0.05D) {
            scrollOffset = targetScrollOffset;
        }
        scrollOffset = clamp(scrollOffset, 0.0D, maximum);
    }

    /**
     * The track runs the full list height at panel.right() - 17, inside the 8-unit margin right of
     * the reset buttons, and the thumb is at least 20 long. With ten rows and no spin row: thumb
     * round(133 * 133 / 277) = 64, travel 69.
     */
    private ScrollbarMetrics scrollbarMetrics(Panel panel) {
        int trackX = panel.right() - 17;
        int trackY = listTop(panel);
        int trackHeight = Math.max(1, listBottom(panel) - listTop(panel));
        double maximum = maximumScroll(panel);
        int contentHeight = filteredKeybinds().size() * ROW_STEP - ROW_GAP;
        int thumbHeight = maximum <= 0.0D
            ? trackHeight
            : Math.max(20, (int) Math.round(trackHeight * ((double) trackHeight / Math.max(trackHeight, contentHeight))));
        thumbHeight = Math.min(trackHeight, thumbHeight);
        int travel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = trackY + (maximum <= 0.0D ? 0 : (int) Math.round((scrollOffset / maximum) * travel));
        return new ScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, maximum);
    }

    /**
     * The thumb top is the cursor minus the grab offset, clamped to the track; its share of the
     * travel (at least 1) scales the maximum scroll. Both offsets are set, so the list follows the
     * drag exactly.
     */
    private void setScrollFromScrollbar(double mouseY, ScrollbarMetrics metrics) {
        if (metrics.maxScroll <= 0) {
            scrollOffset = 0.0D;
            targetScrollOffset = 0.0D;
            return;
        }

        int travel = Math.max(1, metrics.trackHeight - metrics.thumbHeight);
        double thumbTop = clamp(mouseY - scrollbarDragOffset, metrics.trackY, metrics.trackY + travel);
        double ratio = (thumbTop - metrics.trackY) / travel;
        scrollOffset = ratio * metrics.maxScroll;
        targetScrollOffset = scrollOffset;
    }

    /**
     * Case-insensitive substring match of the trimmed query against the display name, the
     * localized name of the current key, or the id, so typing a key name also finds entries bound
     * to that key. An empty or blank query returns the source list itself. The filter runs again
     * on every call, including several times per frame from painting and scroll math.
     */
    private List<RenreViaClient.EditableKeybind> filteredKeybinds() {
        List<RenreViaClient.EditableKeybind> source = RenreViaClient.editableKeybinds();
        String query = searchQuery().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return source;
        }

        List<RenreViaClient.EditableKeybind> filtered = new ArrayList<>();
        for (RenreViaClient.EditableKeybind entry : source) {
            String displayName = entry.displayName().toLowerCase(Locale.ROOT);
            String currentKey = LocalizedKeyNames.displayName(entry.mapping()).toLowerCase(Locale.ROOT);
            String id = entry.id().toLowerCase(Locale.ROOT);
            if (displayName.contains(query) || currentKey.contains(query) || id.contains(query)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    private String searchQuery() {
        return searchEditBox == null ? "" : searchEditBox.getValue();
    }

    /**
     * Restarts the animation from its current value, so reversing midway does not jump. searchOpen
     * must be assigned before setSearchFocus, which refuses focus while the search is closed.
     * Opening puts the cursor at the end of the text; closing clears the query. In both cases the
     * list returns to the top.
     */
    private void setSearchOpen(boolean open) {
        float current = searchAnimationValue();
        searchAnimationFrom = current;
        searchAnimationTarget = open ? 1.0F : 0.0F;
        searchAnimationStartedNanos = System.nanoTime();
        searchOpen = open;
        setSearchFocus(open);
        if (searchEditBox != null) {
            if (open) {
                searchEditBox.setCursorPosition(searchEditBox.getValue().length());
            } else {
                searchEditBox.setValue("");
                searchEditBox.setCursorPosition(0);
            }
        }
        resetKeybindScroll();
    }

    /**
     * Progress is the time since the start divided by 180 ms, clamped to 0..1; at 90 ms the eased
     * value is 1 - 0.5³ = 0.875.
     */
    private float searchAnimationValue() {
        float elapsed = Math.max(0.0F, Math.min(1.0F, (System.nanoTime() - searchAnimationStartedNanos) / (float) SEARCH_ANIMATION_NANOS));
        // Cubic ease-out
        float eased = 1.0F - (1.0F - elapsed) * (1.0F - elapsed) * (1.0F - elapsed);
        return searchAnimationFrom + (searchAnimationTarget - searchAnimationFrom) * eased;
    }

    /**
     * Computes 3t² - 2t³ on a clamped input: 0.5 maps to 0.5 and 0.2 maps to 0.104.
     */
    private static float smoothStep(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Scales the colour's own alpha rather than replacing it and keeps the RGB: an alpha of 255 at
     * opacity 0.5 becomes round(127.5) = 128.
     */
    private static int withAlpha(int color, float opacity) {
        int originalAlpha = (color >>> 24) & 0xFF;
        int alpha = Math.max(0, Math.min(255, Math.round(originalAlpha * Math.max(0.0F, Math.min(1.0F, opacity)))));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Focus is granted only while the search is open, and losing focus also ends any drag
     * selection.
     */
    private void setSearchFocus(boolean focused) {
        searchFocused = focused && searchOpen;
        if (!searchFocused) {
            selectingSearchText = false;
        }
        if (searchEditBox != null) {
            searchEditBox.setFocused(searchFocused);
        }
    }

    /**
     * Measures from the start of the text, 5 units inside the animated field, and returns the
     * first index whose character midpoint lies right of the cursor. With 6-unit glyphs, x = 8
     * passes index 0 (midpoint 3) and stops at index 1 (midpoint 9). Points left of the text give
     * 0; points past it give the text length.
     */
    private int searchCursorPositionForMouse(double mouseX, Panel panel) {
        if (searchEditBox == null) {
            return 0;
        }

        String value = searchEditBox.getValue();
        int relativeX = Math.max(0, (int) Math.round(mouseX) - animatedSearchFieldX(panel) - 5);
        for (int index = 0; index < value.length(); index++) {
            int left = font.width(value.substring(0, index));
            int right = font.width(value.substring(0, index + 1));
            if (relativeX < (left + right) / 2) {
                return index;
            }
        }

        return value.length();
    }

    /**
     * Jumps both offsets to the top with no easing and cancels any list scrollbar drag, whose
     * metrics no longer match the new rows.
     */
    private void resetKeybindScroll() {
        scrollOffset = 0.0D;
        targetScrollOffset = 0.0D;
        draggingScrollbar = false;
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it drops characters from the end until the
     * prefix plus the ellipsis fits, and returns empty when not even one character fits. Null text
     * or a non-positive width also gives empty.
     */
    private String fitText(String text, int maximumWidth) {
        if (text == null || maximumWidth <= 0) {
            return "";
        }

        if (font.width(text) <= maximumWidth) {
            return text;
        }

        String ellipsis = "...";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + ellipsis) > maximumWidth) {
            end--;
        }
        return end <= 0 ? "" : text.substring(0, end) + ellipsis;
    }

    /**
     * Half-open test: left and top edges count as inside, right and bottom edges as outside, so
     * two rectangles that share an edge never both claim a point.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * If the bounds cross, the minimum wins.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A rectangle in logical space; right and bottom are exclusive edges.
     */
    private record Panel(int x, int y, int width, int height) {
        private int right() {
            return x + width;
        }

        private int bottom() {
            return y + height;
        }
    }

    /**
     * Scrollbar geometry computed fresh for each frame or click; a maxScroll of 0 means the bar is
     * neither drawn nor grabbable.
     */
    private record ScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, double maxScroll) {
    }

    /**
     * Same fields and meaning as ScrollbarMetrics, used for the theme menu.
     */
    private record ThemeScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, double maxScroll) {
    }

    /**
     * Same fields and meaning as ScrollbarMetrics, used for the language menu.
     */
    private record LanguageScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, double maxScroll) {
    }
}
