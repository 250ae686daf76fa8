/*
 * Draws and drives a full-screen module browser: a sidebar of categories with sort and settings
 * buttons, a header with search and HUD editor buttons, and a scrolled two-column grid of cards
 * that switch HUD and utility modules on and off through ConfigManager. Drawing and hit-testing
 * both derive the panel, layout and card list from the current screen size, category, search text
 * and sort order through the same helpers, so what is clicked matches what is shown. Mouse
 * coordinates are first mapped into the scaled logical space by ClientUiScale. Scrolling, the
 * search field slide, the open fade and card reordering all animate from timestamps read with
 * System.nanoTime.
 */
package com.renrevia.ybthebrosclient.screen;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class ModuleManagerScreen extends Screen {
    /**
     * Panel size bounds in logical pixels; panel() clamps between them and then to the screen size
     * less 8.
     */
    private static final int PANEL_MAX_WIDTH = 445;
    private static final int PANEL_MAX_HEIGHT = 330;
    private static final int PANEL_MIN_WIDTH = 360;
    private static final int PANEL_MIN_HEIGHT = 230;
    /**
     * Width of the left column; the card area, header buttons and search field are all laid out to
     * its right.
     */
    private static final int SIDEBAR_WIDTH = 108;
    /**
     * Vertical space above the first category row and the card grid.
     */
    private static final int HEADER_HEIGHT = 47;
    private static final int CARD_GAP = 6;
    private static final int CARD_HEIGHT = 49;
    /**
     * Vertical distance between card rows. It uses CARD_GAP, because maximumScroll() measures
     * content height with CARD_GAP between rows.
     */
    private static final int CARD_STEP = CARD_HEIGHT + CARD_GAP;
    /**
     * Size of the per-card settings button, inset CARD_SETTINGS_MARGIN from the card's
     * bottom-right corner.
     */
    private static final int CARD_SETTINGS_WIDTH = 16;
    private static final int CARD_SETTINGS_HEIGHT = 16;
    private static final int CARD_SETTINGS_MARGIN = 4;
    /**
     * Full texture size passed to blit, so the 12x12 draw covers the whole gear image.
     */
    private static final int SETTINGS_GEAR_TEXTURE_SIZE = 12;
    private static final Identifier SETTINGS_GEAR_TEXTURE =
            Identifier.fromNamespaceAndPath("ybthebrosclient", "textures/gui/settings_gear.png");
    /**
     * Height of one category row; rows step by this plus 4 pixels in the sidebar, in click
     * handling and in sortButtonY.
     */
    private static final int CATEGORY_HEIGHT = 20;
    private static final int TOP_BUTTON_HEIGHT = 22;
    private static final int EDITOR_BUTTON_WIDTH = 80;
    private static final int SEARCH_BUTTON_WIDTH = 58;
    private static final int SEARCH_FIELD_HEIGHT = 18;
    private static final int TOP_BUTTON_GAP = 5;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final int SETTINGS_BUTTON_HEIGHT = 18;
    private static final int SORT_BUTTON_HEIGHT = 18;
    /**
     * One wheel notch moves the scroll target by 32 logical pixels.
     */
    private static final double SCROLL_PIXELS_PER_NOTCH = 32.0D;
    /**
     * Rate constant of the exponential scroll easing in updateSmoothScroll; higher values settle
     * faster.
     */
    private static final double SCROLL_SMOOTHNESS = 18.0D;
    /**
     * Durations of the open fade, the search field slide and the sort reorder animation, in
     * nanoseconds (200, 180 and 320 ms).
     */
    private static final long OPEN_ANIMATION_NANOS = 200_000_000L;
    private static final long SEARCH_ANIMATION_NANOS = 180_000_000L;
    private static final long SORT_ANIMATION_NANOS = 320_000_000L;

    /**
     * Browsing state lives on this screen object; init() keeps it across resizes and only clamps
     * the scroll.
     */
    private Category selectedCategory = Category.ALL;
    private SortOrder sortOrder = SortOrder.A_TO_Z;
    /**
     * scrollOffset is the drawn offset and eases towards targetScrollOffset; both are kept within
     * 0 to maximumScroll().
     */
    private double scrollOffset;
    private double targetScrollOffset;
    /**
     * Time of the previous scroll step, used to measure frame time in updateSmoothScroll.
     */
    private long lastScrollFrameNanos = System.nanoTime();
    /**
     * Set while the left button holds the scrollbar; scrollbarDragOffset is the cursor's distance
     * from the thumb top at grab time.
     */
    private boolean draggingScrollbar;
    private double scrollbarDragOffset;
    /**
     * Rebuilt by every init(); its text is carried over from the previous instance.
     */
    private EditBox searchEditBox;
    /**
     * searchOpen controls whether the field shows and filters; searchFocused can only be true
     * while searchOpen is, as setSearchFocus enforces.
     */
    private boolean searchOpen;
    private boolean searchFocused;
    /**
     * True between a left press in the field and its release; searchSelectionAnchor is the
     * character index where that press landed.
     */
    private boolean selectingSearchText;
    private int searchSelectionAnchor;
    /**
     * The search slide interpolates from searchAnimationFrom towards searchAnimationTarget,
     * starting at this time.
     */
    private long searchAnimationStartedNanos = System.nanoTime();
    private float searchAnimationFrom;
    private float searchAnimationTarget;
    /**
     * Start of the open fade used by animation().
     */
    private final long openedAt = System.nanoTime();
    /**
     * Zero means no sort animation is running; otherwise the start time of the current one.
     */
    private long sortAnimationStartedNanos;
    /**
     * Card positions keyed by Card.id() at the start and end of the sort animation; empty when
     * none runs.
     */
    private Map<String, CardPosition> sortAnimationFrom = Map.of();
    private Map<String, CardPosition> sortAnimationTo = Map.of();

    public ModuleManagerScreen() {
        super(Component.literal("RenreVia Client Modules"));
    }

    @Override
    protected void init() {
        super.init();
        // Frees the cursor so it can point at the panel, when a mouse handler exists.
        if (this.minecraft != null && this.minecraft.mouseHandler != null) {
            this.minecraft.mouseHandler.releaseMouse();
        }
        // A resize can shrink the viewport or change the maximum, so both scroll values are
        // clamped to the new maximum.
        double maximum = maximumScroll();
        this.scrollOffset = clamp(this.scrollOffset, 0.0D, maximum);
        this.targetScrollOffset = clamp(this.targetScrollOffset, 0.0D, maximum);
        this.lastScrollFrameNanos = System.nanoTime();
        // Stored sort positions were measured for the old layout, so any running reorder is
        // dropped.
        finishSortAnimation();

        // init() runs again on resize and builds a new box, so the typed query is read from the
        // old one first.
        String existingQuery = this.searchEditBox == null ? "" : this.searchEditBox.getValue();
        Panel panel = panel();
        // The box's bounds match the full-width field; key and character events reach it only
        // through keyPressed and charTyped below, and renderSearchField draws its text, selection
        // and cursor by hand.
        this.searchEditBox = new EditBox(
                this.font,
                searchFieldX(panel),
                searchFieldY(panel),
                searchFieldWidth(panel),
                SEARCH_FIELD_HEIGHT,
                Component.literal("Search modules")
        );
        this.searchEditBox.setMaxLength(48);
        this.searchEditBox.setBordered(false);
        this.searchEditBox.setCanLoseFocus(true);
        this.searchEditBox.setTextColor(0xFFF5F7FA);
        this.searchEditBox.setValue(existingQuery);
        // Any edit to the query changes the card list, so scroll and any sort animation are reset.
        this.searchEditBox.setResponder(text -> resetModuleScroll());
        // Focus follows searchOpen, so a box rebuilt while search is open stays focused.
        this.searchEditBox.setFocused(searchOpen);
        this.searchFocused = searchOpen;
    }

    /**
     * Draws one frame: dims the world, advances the smooth scroll, then draws the panel in the
     * scaled space and hands the same logical mouse position to each section.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Drawing is skipped when there is no graphics context or font yet.
        if (graphics == null || this.font == null) {
            return;
        }

        graphics.fill(0, 0, this.width, this.height, 0x66000000);
        float uiScale = uiScale();
        // Mouse positions are converted to logical coordinates so hover tests match the scaled
        // drawing.
        int logicalMouseX = ClientUiScale.logicalX(mouseX, this.width, uiScale);
        int logicalMouseY = ClientUiScale.logicalY(mouseY, this.height, uiScale);
        float animation = animation();
        HudTheme theme = ConfigManager.clientTheme();
        Panel panel = panel();
        // Advanced once per frame here, before the cards and scrollbar read scrollOffset.
        updateSmoothScroll();

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The pop in finally keeps the pose stack balanced even if a draw call throws.
        try {
            ClientUiScale.apply(pose, this.width, this.height, uiScale);

            // Panel body, theme outline, then a 2-pixel accent stripe on the left edge; every
            // colour fades with the open animation.
            graphics.fill(panel.x + 1, panel.y + 1, panel.right() - 1, panel.bottom() - 1, fade(0xEE05070B, animation));
            theme.outline(graphics, panel.x, panel.y, panel.width, panel.height, fade(theme.border(), animation));
            graphics.fill(panel.x + 1, panel.y + 1, panel.x + 3, panel.bottom() - 1, fade(theme.accent(), animation));

            int sidebarRight = panel.x + SIDEBAR_WIDTH;
            // Sidebar background starts after the stripe; a 1-pixel divider follows at
            // sidebarRight.
            graphics.fill(panel.x + 3, panel.y + 1, sidebarRight, panel.bottom() - 1, fade(0xF20A0E15, animation));
            graphics.fill(sidebarRight, panel.y + 1, sidebarRight + 1, panel.bottom() - 1, fade(theme.disabledBorder(), animation));

            // Order matters for overlap: sidebar, header, cards clipped to their viewport, then
            // the scrollbar on top.
            renderSidebar(graphics, panel, logicalMouseX, logicalMouseY, animation, theme);
            renderHeader(graphics, panel, logicalMouseX, logicalMouseY, animation, theme);
            renderCards(graphics, panel, logicalMouseX, logicalMouseY, animation, theme);
            renderScrollbar(graphics, panel, animation, theme);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Draws the brand text, one row per Category with its module count, then the sort and settings
     * buttons and a fixed text line at the bottom.
     */
    private void renderSidebar(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, float animation, HudTheme theme) {
        graphics.text(this.font, "RenreVia", panel.x + 12, panel.y + 11, fade(theme.textPrimary(), animation), true);
        graphics.text(this.font, ModTranslations.tr("screen.modules.categories"), panel.x + 12, panel.y + 34, fade(theme.textSecondary(), animation), false);

        // Rows start at HEADER_HEIGHT and step 24 pixels; mouseClicked and sortButtonY use the
        // same stepping.
        int y = panel.y + HEADER_HEIGHT;
        for (Category category : Category.values()) {
            boolean active = category == this.selectedCategory;
            boolean hovered = inside(mouseX, mouseY, panel.x + 7, y, SIDEBAR_WIDTH - 14, CATEGORY_HEIGHT);
            // Only the selected or hovered row gets a filled background and outline; the selected
            // one uses the accent border.
            if (active || hovered) {
                int fill = active ? theme.slotBackground() : theme.keyBackground();
                graphics.fill(panel.x + 8, y + 1, panel.x + SIDEBAR_WIDTH - 8, y + CATEGORY_HEIGHT - 1, fade(fill, animation));
                theme.outline(graphics, panel.x + 7, y, SIDEBAR_WIDTH - 14, CATEGORY_HEIGHT, fade(active ? theme.accent() : theme.disabledBorder(), animation));
            }

            // A 4x4 marker square before the name, accent-coloured for the selected row.
            graphics.fill(panel.x + 14, y + 8, panel.x + 18, y + 12, fade(active ? theme.accent() : theme.textSecondary(), animation));
            // Names are cut to 62 pixels so they do not run into the right-aligned count.
            String categoryName = fitText(category.displayName(), 62);
            graphics.text(this.font, categoryName, panel.x + 23, y + 7, fade(active ? theme.textPrimary() : theme.textSecondary(), animation), false);

            String count = Integer.toString(category.count());
            // The count is right-aligned 12 pixels in from the sidebar's right edge.
            graphics.text(this.font, count, panel.x + SIDEBAR_WIDTH - 12 - this.font.width(count), y + 7, fade(theme.textSecondary(), animation), false);
            y += CATEGORY_HEIGHT + 4;
        }

        renderSortButton(graphics, panel, mouseX, mouseY, animation, theme);
        renderSettingsButton(graphics, panel, mouseX, mouseY, animation, theme);
        String version = "26.2 \u2022 1.9.31";
        graphics.text(this.font, version, panel.x + 12, panel.bottom() - 16, fade(theme.textSecondary(), animation), false);
    }

    /**
     * Draws the toggle that flips between A-Z and Z-A at sortButtonY, just under the last category
     * row; its label comes from SortOrder.
     */
    private void renderSortButton(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, float animation, HudTheme theme) {
        int x = panel.x + 7;
        int y = sortButtonY(panel);
        int width = SIDEBAR_WIDTH - 14;
        boolean hovered = inside(mouseX, mouseY, x, y, width, SORT_BUTTON_HEIGHT);
        int background = hovered ? theme.slotBackground() : theme.keyBackground();
        graphics.fill(x + 1, y + 1, x + width - 1, y + SORT_BUTTON_HEIGHT - 1, fade(background, animation));
        theme.outline(graphics, x, y, width, SORT_BUTTON_HEIGHT, fade(hovered ? theme.accent() : theme.disabledBorder(), animation));

        String label = this.sortOrder.label();
        graphics.text(this.font, label, x + (width - this.font.width(label)) / 2, y + 5, fade(theme.textPrimary(), animation), false);
    }

    /**
     * Same look as the sort button, placed 43 pixels above the panel bottom; mouseClicked uses the
     * same rectangle to open SettingsScreen.
     */
    private void renderSettingsButton(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, float animation, HudTheme theme) {
        int x = panel.x + 7;
        int y = settingsButtonY(panel);
        int width = SIDEBAR_WIDTH - 14;
        boolean hovered = inside(mouseX, mouseY, x, y, width, SETTINGS_BUTTON_HEIGHT);
        int background = hovered ? theme.slotBackground() : theme.keyBackground();
        graphics.fill(x + 1, y + 1, x + width - 1, y + SETTINGS_BUTTON_HEIGHT - 1, fade(background, animation));
        theme.outline(graphics, x, y, width, SETTINGS_BUTTON_HEIGHT, fade(hovered ? theme.accent() : theme.disabledBorder(), animation));

        // Label trimmed to the button width less 8 pixels of padding.
        String label = fitText(ModTranslations.tr("screen.modules.settings"), width - 8);
        graphics.text(this.font, label, x + (width - this.font.width(label)) / 2, y + 5, fade(theme.textPrimary(), animation), false);
    }

    /**
     * Draws the title, then the subtitle or the search field (both while the slide runs), then the
     * search and editor buttons and the close X.
     */
    private void renderHeader(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, float animation, HudTheme theme) {
        int contentX = panel.x + SIDEBAR_WIDTH + 11;
        int closeX = closeButtonX(panel);
        int editorX = editorButtonX(panel);
        int searchX = searchButtonX(panel);
        // All top buttons share this row; the close X sits one pixel lower in a 14x14 box.
        int buttonY = panel.y + 8;

        graphics.text(this.font, ModTranslations.tr("screen.modules.title"), contentX, panel.y + 9, fade(theme.textPrimary(), animation), true);

        // While the slide runs, the field fades in with the slide value and the subtitle fades out
        // by its complement; near 0 or 1 only one of them is drawn.
        float searchAnimation = searchAnimationValue();
        if (searchAnimation > 0.001F) {
            renderSearchField(graphics, panel, mouseX, mouseY, animation * searchAnimation, theme);
        }

        if (searchAnimation < 0.999F) {
            // The subtitle may use the space up to 7 pixels left of the search button, but never
            // less than 30 pixels.
            int subtitleMaxWidth = Math.max(30, searchX - contentX - 7);
            graphics.text(this.font, fitText(ModTranslations.tr("screen.modules.subtitle"), subtitleMaxWidth), contentX, panel.y + 24, fade(theme.textSecondary(), animation * (1.0F - searchAnimation)), false);
        }

        boolean searchHovered = inside(mouseX, mouseY, searchX, buttonY, SEARCH_BUTTON_WIDTH, TOP_BUTTON_HEIGHT);
        // The search button stays highlighted while search is open, not only on hover.
        drawButton(graphics, searchX, buttonY, SEARCH_BUTTON_WIDTH, TOP_BUTTON_HEIGHT, fitText(ModTranslations.tr("screen.modules.search"), SEARCH_BUTTON_WIDTH - 8), searchHovered || this.searchOpen, animation, theme);

        boolean editorHovered = inside(mouseX, mouseY, editorX, buttonY, EDITOR_BUTTON_WIDTH, TOP_BUTTON_HEIGHT);
        drawButton(graphics, editorX, buttonY, EDITOR_BUTTON_WIDTH, TOP_BUTTON_HEIGHT, fitText(ModTranslations.tr("screen.modules.hud_editor"), EDITOR_BUTTON_WIDTH - 8), editorHovered, animation, theme);

        boolean closeHovered = inside(mouseX, mouseY, closeX, panel.y + 9, 14, 14);
        graphics.text(this.font, "X", closeX + 4, panel.y + 13, fade(closeHovered ? theme.danger() : theme.textSecondary(), animation), true);
    }

    /**
     * Draws the field box, its text or placeholder, the selection highlight and a blinking cursor,
     * all at the width given by the slide animation.
     */
    private void renderSearchField(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, float animation, HudTheme theme) {
        int fullX = searchFieldX(panel);
        int y = searchFieldY(panel);
        int fullWidth = searchFieldWidth(panel);
        float progress = searchAnimationValue();
        // Example: a 149-pixel field at progress 0.5 is round(74.5) = 75 pixels wide; the minimum
        // of 1 keeps the fill and outline valid at progress 0.
        int width = Math.max(1, Math.round(fullWidth * progress));
        // The field grows leftwards from the search button while opening.
        int x = fullX + fullWidth - width;
        boolean hovered = inside(mouseX, mouseY, x, y, width, SEARCH_FIELD_HEIGHT);
        // Accent border when focused or hovered, muted border otherwise.
        int border = (!this.searchFocused && !hovered) ? theme.disabledBorder() : theme.accent();

        graphics.fill(x + 1, y + 1, x + width - 1, y + SEARCH_FIELD_HEIGHT - 1, fade(theme.keyBackground(), animation));
        theme.outline(graphics, x, y, width, SEARCH_FIELD_HEIGHT, fade(border, animation));

        String value = this.searchEditBox == null ? "" : this.searchEditBox.getValue();
        // The placeholder shows only for an empty, unfocused field; an empty focused field shows
        // nothing but the cursor.
        String shown = value.isEmpty() && !this.searchFocused ? ModTranslations.tr("screen.modules.search_placeholder") : value;
        int textColor = value.isEmpty() ? theme.textSecondary() : theme.textPrimary();
        String fitted = fitText(shown, width - 10);
        // The selection is drawn under the text at 45% of the current opacity.
        if (this.searchFocused && this.searchEditBox != null && !value.isEmpty()) {
            TextSelectionSupport.renderSelection(graphics, this.font, this.searchEditBox, value,
                    x + 5, y + 4, y + SEARCH_FIELD_HEIGHT - 4, x + width - 5,
                    fade(theme.accent(), animation * 0.45F));
        }
        graphics.text(this.font, fitted, x + 5, y + 5, fade(textColor, animation), false);

        // The cursor shows only when nothing is selected, and blinks because the millisecond count
        // divided by 450 alternates parity: 450 ms on, 450 ms off.
        if (this.searchFocused && this.searchEditBox != null && this.searchEditBox.getHighlighted().isEmpty() && (System.currentTimeMillis() / 450L & 1L) == 0L) {
            // The cursor index is clamped into the text so substring cannot throw.
            int cursorPosition = Math.max(0, Math.min(this.searchEditBox.getCursorPosition(), value.length()));
            String beforeCursor = value.substring(0, cursorPosition);
            // Cursor x is the width of the text before it, held inside the field's right padding.
            int cursorX = Math.min(x + width - 5, x + 5 + this.font.width(beforeCursor));
            graphics.fill(cursorX, y + 4, cursorX + 1, y + SEARCH_FIELD_HEIGHT - 4, fade(theme.textPrimary(), animation));
        }
    }

    /**
     * Lays out the filtered, sorted cards in rows of layout.columns, applies the rounded scroll
     * and any sort animation, and draws each card that overlaps the viewport.
     */
    private void renderCards(GuiGraphicsExtractor graphics, Panel panel, int mouseX, int mouseY, float animation, HudTheme theme) {
        CardLayout layout = cardLayout(panel);
        List<Card> cards = cardsForCategory();
        // Rounded to whole pixels; cardPlacementAt rounds the same way so clicks land on the card
        // as drawn.
        int renderedScroll = (int) Math.round(this.scrollOffset);
        float sortProgress = sortAnimationProgress();
        // An animation that has run its full 320 ms is cleared here, so later frames skip the
        // position maps.
        if (this.sortAnimationStartedNanos != 0L && sortProgress >= 1.0F) {
            finishSortAnimation();
            sortProgress = 1.0F;
        }
        // Clips to the card viewport so partly scrolled cards are cut at its edges.
        graphics.enableScissor(layout.contentX, layout.contentY, layout.contentX + layout.contentWidth, layout.visibleBottom);
        try {
            if (cards.isEmpty()) {
                String noResults = ModTranslations.tr("screen.modules.no_results");
                int centerX = layout.contentX + layout.contentWidth / 2;
                // The message sits at mid-viewport, at least 12 pixels below the top.
                int centerY = layout.contentY + Math.max(12, (layout.visibleBottom - layout.contentY) / 2);
                graphics.text(this.font, noResults, centerX - this.font.width(noResults) / 2, centerY, fade(theme.textSecondary(), animation), false);
            }

            for (int index = 0; index < cards.size(); index++) {
                // Index to grid cell: with 2 columns, index 5 is column 1, row 2, so its target y
                // is contentY + 2 * CARD_STEP - scroll.
                int column = index % layout.columns;
                int row = index / layout.columns;
                int targetX = layout.contentX + column * (layout.cardWidth + CARD_GAP);
                int targetY = layout.contentY + row * CARD_STEP - renderedScroll;
                Card card = cards.get(index);
                CardPosition renderedPosition = animatedCardPosition(card, targetX, targetY, sortProgress);
                int x = renderedPosition.x();
                int y = renderedPosition.y();
                // Cards wholly above or below the viewport are skipped; cardPlacementAt applies
                // the same test.
                if (y + CARD_HEIGHT <= layout.contentY || y >= layout.visibleBottom) {
                    continue;
                }

                boolean active = card.enabled();
                // Hover also needs the mouse inside the viewport, so a cursor over a clipped part
                // of a card does not highlight it.
                boolean hovered = inside(mouseX, mouseY, x, y, layout.cardWidth, CARD_HEIGHT)
                        && inside(mouseX, mouseY, layout.contentX, layout.contentY, layout.contentWidth, layout.visibleBottom - layout.contentY);
                // Enabled cards always use the slot background and success border; hover changes
                // only disabled ones.
                int background = active ? theme.slotBackground() : hovered ? theme.keyBackground() : 0xE6080B11;
                int border = active ? theme.success() : hovered ? theme.accent() : theme.disabledBorder();

                graphics.fill(x + 1, y + 1, x + layout.cardWidth - 1, y + CARD_HEIGHT - 1, fade(background, animation));
                theme.outline(graphics, x, y, layout.cardWidth, CARD_HEIGHT, fade(border, animation));

                // A small success-coloured dot in the top-right corner marks enabled cards.
                if (active) {
                    int activeDotRight = x + layout.cardWidth - 6;
                    graphics.fill(activeDotRight - 4, y + 6, activeDotRight, y + 10, fade(theme.success(), animation));
                }

                // The title keeps 24 pixels clear for the dot and padding.
                int titleWidth = Math.max(1, layout.cardWidth - 24);
                graphics.text(this.font, fitText(card.displayName(), titleWidth), x + 6, y + 5, fade(theme.textPrimary(), animation), true);
                renderCardIcon(graphics, card, x, y, layout.cardWidth, animation, theme);

                int settingsX = cardSettingsX(x, layout.cardWidth);
                int settingsY = cardSettingsY(y);

                String state = active ? ModTranslations.tr("screen.modules.enabled") : ModTranslations.tr("screen.modules.disabled");
                // Leave room for the settings button, which only shows while hovered.
                int stateWidth = hovered ? Math.max(1, settingsX - x - 10) : Math.max(1, layout.cardWidth - 12);
                String fittedState = fitText(state, stateWidth);
                graphics.text(this.font, fittedState, x + 6, y + CARD_HEIGHT - 11, fade(active ? theme.success() : theme.textSecondary(), animation), false);

                // The gear button is drawn only on hover; mouseClicked tests the same rectangle.
                if (hovered) {
                    boolean settingsHovered = inside(mouseX, mouseY, settingsX, settingsY, CARD_SETTINGS_WIDTH, CARD_SETTINGS_HEIGHT);
                    drawSettingsIconButton(graphics, settingsX, settingsY, settingsHovered, animation, theme);
                }
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * ARMOR and HELD_ITEM get a 16x16 item icon centred on the card; every other card gets its
     * short text label, success-coloured when enabled.
     */
    private void renderCardIcon(GuiGraphicsExtractor graphics, Card card, int x, int y, int cardWidth, float animation, HudTheme theme) {
        int centerX = x + cardWidth / 2;
        int iconY = y + 20;

        if (card.hudModule == HudModule.ARMOR) {
            // The offsets of 8 centre the 16-pixel item on centerX and iconY.
            graphics.item(new ItemStack(Items.DIAMOND_CHESTPLATE), centerX - 8, iconY - 8);
            return;
        }

        if (card.hudModule == HudModule.HELD_ITEM) {
            graphics.item(new ItemStack(Items.DIAMOND_SWORD), centerX - 8, iconY - 8);
            return;
        }

        String icon = card.icon();
        graphics.text(this.font, icon, centerX - this.font.width(icon) / 2, iconY - 3, fade(card.enabled() ? theme.success() : theme.accent(), animation), true);
    }

    /**
     * Draws the track and thumb only when the content is taller than the viewport; positions come
     * from scrollbarMetrics, which click handling also uses.
     */
    private void renderScrollbar(GuiGraphicsExtractor graphics, Panel panel, float animation, HudTheme theme) {
        double maxScroll = maximumScroll();
        if (maxScroll <= 0.0D) {
            return;
        }

        ScrollbarMetrics metrics = scrollbarMetrics(panel);
        graphics.fill(metrics.trackX, metrics.trackY, metrics.trackX + SCROLLBAR_WIDTH, metrics.trackY + metrics.trackHeight, fade(theme.track(), animation));
        graphics.fill(metrics.trackX, metrics.thumbY, metrics.trackX + SCROLLBAR_WIDTH, metrics.thumbY + metrics.thumbHeight, fade(theme.accent(), animation));
    }

    /**
     * Shared look for the header buttons: highlighted fill and selected border when hovered, text
     * centred horizontally at y + 7.
     */
    private void drawButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String text, boolean hovered, float animation, HudTheme theme) {
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fade(hovered ? theme.slotBackground() : 0xEE0A0D13, animation));
        theme.outline(graphics, x, y, width, height, fade(hovered ? theme.selectedBorder() : theme.border(), animation));
        graphics.text(this.font, text, x + (width - this.font.width(text)) / 2, y + 7, fade(theme.textPrimary(), animation), false);
    }

    /**
     * Draws the 16x16 per-card settings button with the gear texture centred in it.
     */
    private void drawSettingsIconButton(GuiGraphicsExtractor graphics, int x, int y, boolean hovered, float animation, HudTheme theme) {
        int background = fade(hovered ? theme.slotBackground() : 0xEE0A0D13, animation);
        int border = fade(hovered ? theme.selectedBorder() : theme.border(), animation);
        graphics.fill(x + 1, y + 1, x + CARD_SETTINGS_WIDTH - 1, y + CARD_SETTINGS_HEIGHT - 1, background);
        theme.outline(graphics, x, y, CARD_SETTINGS_WIDTH, CARD_SETTINGS_HEIGHT, border);

        int iconSize = 12;
        // (16 - 12) / 2 gives a 2-pixel inset on each side.
        int iconX = x + (CARD_SETTINGS_WIDTH - iconSize) / 2;
        int iconY = y + (CARD_SETTINGS_HEIGHT - iconSize) / 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, SETTINGS_GEAR_TEXTURE, iconX, iconY,
                0.0F, 0.0F, iconSize, iconSize, SETTINGS_GEAR_TEXTURE_SIZE, SETTINGS_GEAR_TEXTURE_SIZE);
    }

    /**
     * Handles left clicks in priority order: close, search button, search field, HUD editor,
     * settings, categories, sort, scrollbar, then cards. Other buttons go to Screen; every left
     * click is consumed, even one that hits nothing.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (event == null || event.button() != 0) {
            return super.mouseClicked(event, doubled);
        }

        float uiScale = uiScale();
        double mouseX = ClientUiScale.logicalX(event.x(), this.width, uiScale);
        double mouseY = ClientUiScale.logicalY(event.y(), this.height, uiScale);
        Panel panel = panel();
        int buttonY = panel.y + 8;
        // Matches the 14x14 hover box drawn for the X in renderHeader.
        if (inside(mouseX, mouseY, closeButtonX(panel), panel.y + 9, 14, 14)) {
            onClose();
            return true;
        }

        if (inside(mouseX, mouseY, searchButtonX(panel), buttonY, SEARCH_BUTTON_WIDTH, TOP_BUTTON_HEIGHT)) {
            // Opening focuses the box with the cursor at the end; closing clears the query.
            setSearchOpen(!this.searchOpen);
            return true;
        }

        // The field is hit-tested at its full width even while the slide draws it narrower.
        if (this.searchOpen && inside(mouseX, mouseY, searchFieldX(panel), searchFieldY(panel), searchFieldWidth(panel), SEARCH_FIELD_HEIGHT)) {
            setSearchFocus(true);
            if (this.searchEditBox != null) {
                int position = searchCursorPositionForMouse(mouseX, panel);
                // Collapses any selection to the clicked character and remembers it as the anchor
                // for dragging.
                TextSelectionSupport.collapse(this.searchEditBox, position);
                this.searchSelectionAnchor = position;
                this.selectingSearchText = true;
            }
            return true;
        } else if (this.searchOpen) {
            this.selectingSearchText = false;
            setSearchFocus(false);
        }

        if (inside(mouseX, mouseY, editorButtonX(panel), buttonY, EDITOR_BUTTON_WIDTH, TOP_BUTTON_HEIGHT)) {
            // The screen change is skipped when the client or its gui is missing, but the click is
            // still consumed.
            if (this.minecraft != null && this.minecraft.gui != null) {
                this.minecraft.gui.setScreen(new HudEditorScreen());
            }
            return true;
        }

        if (inside(mouseX, mouseY, panel.x + 7, settingsButtonY(panel), SIDEBAR_WIDTH - 14, SETTINGS_BUTTON_HEIGHT)) {
            if (this.minecraft != null && this.minecraft.gui != null) {
                this.minecraft.gui.setScreen(new SettingsScreen(this));
            }
            return true;
        }

        int categoryY = panel.y + HEADER_HEIGHT;
        // Walks the same 24-pixel rows as renderSidebar; choosing a category cancels any sort
        // animation and scrolls to the top.
        for (Category category : Category.values()) {
            if (inside(mouseX, mouseY, panel.x + 7, categoryY, SIDEBAR_WIDTH - 14, CATEGORY_HEIGHT)) {
                this.selectedCategory = category;
                finishSortAnimation();
                resetModuleScroll();
                return true;
            }
            categoryY += CATEGORY_HEIGHT + 4;
        }

        if (inside(mouseX, mouseY, panel.x + 7, sortButtonY(panel), SIDEBAR_WIDTH - 14, SORT_BUTTON_HEIGHT)) {
            toggleSortOrderAnimated();
            return true;
        }

        ScrollbarMetrics metrics = scrollbarMetrics(panel);
        // The hit zone extends 2 pixels past the 3-pixel track on each side.
        if (metrics.maxScroll > 0.0D && inside(mouseX, mouseY, metrics.trackX - 2, metrics.trackY, SCROLLBAR_WIDTH + 4, metrics.trackHeight)) {
            // Any running sort animation is finished before a drag starts.
            finishSortAnimation();
            this.draggingScrollbar = true;
            // Grabbing the thumb keeps the cursor's offset inside it; clicking the bare track
            // centres the thumb on the cursor and jumps there at once.
            if (inside(mouseX, mouseY, metrics.trackX - 2, metrics.thumbY, SCROLLBAR_WIDTH + 4, metrics.thumbHeight)) {
                this.scrollbarDragOffset = mouseY - metrics.thumbY;
            } else {
                this.scrollbarDragOffset = metrics.thumbHeight / 2.0D;
                setScrollFromScrollbar(mouseY, metrics);
            }
            return true;
        }

        // Inside a card, the settings button opens that module's settings screen; anywhere else on
        // the card toggles the module.
        CardPlacement placement = cardPlacementAt(mouseX, mouseY);
        if (placement != null) {
            if (inside(mouseX, mouseY, cardSettingsX(placement.x, placement.width), cardSettingsY(placement.y), CARD_SETTINGS_WIDTH, CARD_SETTINGS_HEIGHT)) {
                if (this.minecraft != null && this.minecraft.gui != null) {
                    this.minecraft.gui.setScreen(placement.card.settingsScreen(this));
                }
            } else {
                placement.card.toggle();
            }
            return true;
        }

        return true;
    }

    /**
     * Wheel input counts only over the card viewport. A positive verticalAmount (wheel up) lowers
     * the target by 32 pixels per notch, and updateSmoothScroll then eases scrollOffset towards
     * it.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        float uiScale = uiScale();
        double logicalMouseX = ClientUiScale.logicalX(mouseX, this.width, uiScale);
        double logicalMouseY = ClientUiScale.logicalY(mouseY, this.height, uiScale);

        Panel panel = panel();
        CardLayout layout = cardLayout(panel);
        if (!inside(logicalMouseX, logicalMouseY, layout.contentX, layout.contentY, layout.contentWidth, layout.visibleBottom - layout.contentY)) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        double maxScroll = maximumScroll();
        // With nothing to scroll, both offsets are pinned at zero and the event is still consumed.
        if (maxScroll <= 0.0D) {
            this.scrollOffset = 0.0D;
            this.targetScrollOffset = 0.0D;
            return true;
        }

        this.targetScrollOffset = clamp(this.targetScrollOffset - verticalAmount * SCROLL_PIXELS_PER_NOTCH, 0.0D, maxScroll);
        return true;
    }

    /**
     * While the left button is held, a text selection started in the field takes priority over a
     * scrollbar drag; both use logical coordinates.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double offsetX, double offsetY) {
        if (event != null && event.button() == 0) {
            float uiScale = uiScale();
            double logicalMouseX = ClientUiScale.logicalX(event.x(), this.width, uiScale);
            double logicalMouseY = ClientUiScale.logicalY(event.y(), this.height, uiScale);
            if (this.selectingSearchText && this.searchOpen && this.searchFocused && this.searchEditBox != null) {
                // Selects from the anchor set on press to the character under the cursor.
                TextSelectionSupport.drag(this.searchEditBox, this.searchSelectionAnchor, searchCursorPositionForMouse(logicalMouseX, panel()));
                return true;
            }
            if (this.draggingScrollbar) {
                // The drag position is applied straight to both offsets, with no easing.
                setScrollFromScrollbar(logicalMouseY, scrollbarMetrics(panel()));
                return true;
            }
        }
        return super.mouseDragged(event, offsetX, offsetY);
    }

    /**
     * Ends a text selection or a scrollbar drag on left release, checking the selection first.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null && event.button() == 0 && this.selectingSearchText) {
            this.selectingSearchText = false;
            return true;
        }
        if (event != null && event.button() == 0 && this.draggingScrollbar) {
            this.draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Returns the visible card under the point with its drawn position and width, using the same
     * rounding, animation and visibility tests as renderCards; null outside the viewport or
     * between cards.
     */
    private CardPlacement cardPlacementAt(double mouseX, double mouseY) {
        Panel panel = panel();
        CardLayout layout = cardLayout(panel);
        List<Card> cards = cardsForCategory();
        int renderedScroll = (int) Math.round(this.scrollOffset);
        float sortProgress = sortAnimationProgress();

        // Points outside the viewport never hit a card, even where a clipped card extends.
        if (!inside(mouseX, mouseY, layout.contentX, layout.contentY, layout.contentWidth, layout.visibleBottom - layout.contentY)) {
            return null;
        }

        for (int index = 0; index < cards.size(); index++) {
            Card card = cards.get(index);
            int targetX = layout.contentX + (index % layout.columns) * (layout.cardWidth + CARD_GAP);
            int targetY = layout.contentY + (index / layout.columns) * CARD_STEP - renderedScroll;
            CardPosition renderedPosition = animatedCardPosition(card, targetX, targetY, sortProgress);
            int x = renderedPosition.x();
            int y = renderedPosition.y();
            if (y + CARD_HEIGHT <= layout.contentY || y >= layout.visibleBottom) {
                continue;
            }

            if (inside(mouseX, mouseY, x, y, layout.cardWidth, CARD_HEIGHT)) {
                return new CardPlacement(card, x, y, layout.cardWidth);
            }
        }

        return null;
    }

    /**
     * Flips the sort order and starts a reorder animation from each card's currently drawn
     * position to its slot in the new order, with the list scrolled back to the top.
     */
    private void toggleSortOrderAnimated() {
        Panel panel = panel();
        CardLayout layout = cardLayout(panel);
        List<Card> before = cardsForCategory();
        int oldScroll = (int) Math.round(this.scrollOffset);
        float previousProgress = sortAnimationProgress();
        // Start from where each card is currently drawn, including a running animation.
        Map<String, CardPosition> from = new HashMap<>();
        for (int index = 0; index < before.size(); index++) {
            Card card = before.get(index);
            int targetX = layout.contentX + (index % layout.columns) * (layout.cardWidth + CARD_GAP);
            int targetY = layout.contentY + (index / layout.columns) * CARD_STEP - oldScroll;
            from.put(card.id(), animatedCardPosition(card, targetX, targetY, previousProgress));
        }

        // The order flips and scroll resets only after the old positions are taken, since
        // cardsForCategory sorts by sortOrder.
        this.sortOrder = this.sortOrder.toggled();
        this.scrollOffset = 0.0D;
        this.targetScrollOffset = 0.0D;

        List<Card> after = cardsForCategory();
        Map<String, CardPosition> to = new HashMap<>();
        for (int index = 0; index < after.size(); index++) {
            int x = layout.contentX + (index % layout.columns) * (layout.cardWidth + CARD_GAP);
            // Target positions assume a scroll of zero, matching the reset above.
            int y = layout.contentY + (index / layout.columns) * CARD_STEP;
            to.put(after.get(index).id(), new CardPosition(x, y));
        }

        // Immutable copies; these maps are only replaced, never changed in place.
        this.sortAnimationFrom = Map.copyOf(from);
        this.sortAnimationTo = Map.copyOf(to);
        this.sortAnimationStartedNanos = System.nanoTime();
    }

    /**
     * Interpolates a card between its recorded start and end positions with cubic easing; returns
     * the grid position passed in when no animation runs, it has ended, or the card is missing
     * from either map.
     */
    private CardPosition animatedCardPosition(Card card, int fallbackX, int fallbackY, float progress) {
        if (card == null || this.sortAnimationStartedNanos == 0L || progress >= 1.0F) {
            return new CardPosition(fallbackX, fallbackY);
        }

        CardPosition from = this.sortAnimationFrom.get(card.id());
        CardPosition to = this.sortAnimationTo.get(card.id());
        if (from == null || to == null) {
            return new CardPosition(fallbackX, fallbackY);
        }

        // Example: from y 100 to y 210 at progress 0.25, eased is 0.0625, so y = round(100 + 110 *
        // 0.0625) = 107.
        float eased = easeInOutCubic(progress);
        return new CardPosition(
                Math.round(from.x() + (to.x() - from.x()) * eased),
                Math.round(from.y() + (to.y() - from.y()) * eased)
        );
    }

    /**
     * Fraction of SORT_ANIMATION_NANOS elapsed, clamped to 0 to 1, and 1 when no animation is set.
     * Example: 160 ms after the start it returns 0.5.
     */
    private float sortAnimationProgress() {
        if (this.sortAnimationStartedNanos == 0L) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (System.nanoTime() - this.sortAnimationStartedNanos) / (float) SORT_ANIMATION_NANOS));
    }

    /**
     * Cubic ease-in-out on 0 to 1: 0.25 maps to 0.0625, 0.5 to 0.5, and 0.75 to 0.9375.
     */
    private static float easeInOutCubic(float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        return t < 0.5F
                ? 4.0F * t * t * t
                : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 3.0D) / 2.0F;
    }

    /**
     * Marks no animation as running; cards then use their plain grid positions.
     */
    private void finishSortAnimation() {
        this.sortAnimationStartedNanos = 0L;
        this.sortAnimationFrom = Map.of();
        this.sortAnimationTo = Map.of();
    }

    /**
     * Top-left of the per-card settings button, 4 pixels in from the card's right and bottom
     * edges.
     */
    private int cardSettingsX(int cardX, int cardWidth) {
        return cardX + cardWidth - CARD_SETTINGS_WIDTH - CARD_SETTINGS_MARGIN;
    }

    private int cardSettingsY(int cardY) {
        return cardY + CARD_HEIGHT - CARD_SETTINGS_HEIGHT - CARD_SETTINGS_MARGIN;
    }

    /**
     * Greatest scroll value: the content height of all rows minus the viewport height, floored at
     * zero. Example: 12 cards in 2 columns make 6 rows, 6 * 49 + 5 * 6 = 324 pixels; with a
     * 268-pixel viewport the maximum is 56.
     */
    private double maximumScroll() {
        Panel panel = panel();
        CardLayout layout = cardLayout(panel);
        // Rows round up, so 7 cards in 2 columns need 4 rows.
        int rows = (cardsForCategory().size() + layout.columns - 1) / layout.columns;
        int viewportHeight = Math.max(1, layout.visibleBottom - layout.contentY);
        int contentHeight = rows <= 0 ? 0 : rows * CARD_HEIGHT + (rows - 1) * CARD_GAP;
        return Math.max(0.0D, contentHeight - viewportHeight);
    }

    /**
     * Moves scrollOffset a frame-time-dependent step towards targetScrollOffset, after re-clamping
     * the target to the current maximum.
     */
    private void updateSmoothScroll() {
        double maximum = maximumScroll();
        this.targetScrollOffset = clamp(this.targetScrollOffset, 0.0D, maximum);

        long now = System.nanoTime();
        // Frame time is capped at 50 ms so a stall does not cover the whole distance in one step,
        // and floored at zero.
        double elapsedSeconds = Math.min(0.05D, Math.max(0.0D, (now - this.lastScrollFrameNanos) / 1_000_000_000.0D));
        this.lastScrollFrameNanos = now;

        // While the thumb is dragged, the drawn offset follows the target exactly.
        if (this.draggingScrollbar) {
            this.scrollOffset = this.targetScrollOffset;
            return;
        }

        // Frame-rate independent exponential approach towards the target.
        double blend = 1.0D - Math.exp(-SCROLL_SMOOTHNESS * elapsedSeconds);
        // At 60 frames per second elapsed is about 0.0167 s, so blend is 1 - e^-0.3, about 0.26 of
        // the remaining distance per frame.
        this.scrollOffset += (this.targetScrollOffset - this.scrollOffset) * blend;
        // Snaps once within 0.05 pixels so the exponential approach actually ends.
        if (Math.abs(this.targetScrollOffset - this.scrollOffset) < 0.05D) {
            this.scrollOffset = this.targetScrollOffset;
        }

        this.scrollOffset = clamp(this.scrollOffset, 0.0D, maximum);
    }

    /**
     * The track runs down the right side of the viewport; the thumb length is the visible share of
     * the content, at least 18 pixels, and its position is scrollOffset's share of the maximum.
     */
    private ScrollbarMetrics scrollbarMetrics(Panel panel) {
        CardLayout layout = cardLayout(panel);
        double maximum = maximumScroll();
        int trackX = panel.right() - 7;
        int trackY = layout.contentY;
        int trackHeight = Math.max(1, layout.visibleBottom - layout.contentY);
        double contentHeight = trackHeight + maximum;
        // Example: a 268-pixel track with maximum 268 gives a content height of 536 and a thumb of
        // round(268 * 0.5) = 134.
        int thumbHeight = maximum <= 0.0D ? trackHeight : Math.max(18, (int) Math.round(trackHeight * (trackHeight / contentHeight)));
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        // Continuing that example, scrollOffset 134 puts the thumb 67 pixels down its 134 pixels
        // of travel.
        int thumbY = maximum <= 0.0D || thumbTravel <= 0 ? trackY : trackY + (int) Math.round(thumbTravel * (this.scrollOffset / maximum));
        return new ScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, maximum);
    }

    /**
     * Inverse of the thumb placement: turns the cursor's y, less the grab offset, into a scroll
     * value and sets both offsets to it.
     */
    private void setScrollFromScrollbar(double mouseY, ScrollbarMetrics metrics) {
        if (metrics.maxScroll <= 0.0D) {
            this.scrollOffset = 0.0D;
            this.targetScrollOffset = 0.0D;
            return;
        }
        // Travel is at least 1 so the division below stays defined.
        int thumbTravel = Math.max(1, metrics.trackHeight - metrics.thumbHeight);
        double thumbTop = clamp(mouseY - this.scrollbarDragOffset, metrics.trackY, metrics.trackY + thumbTravel);
        // Example: with 134 pixels of travel and the thumb top 67 below the track top, ratio 0.5
        // gives half of maxScroll.
        double ratio = (thumbTop - metrics.trackY) / thumbTravel;
        this.scrollOffset = clamp(ratio * metrics.maxScroll, 0.0D, metrics.maxScroll);
        this.targetScrollOffset = this.scrollOffset;
    }

    /**
     * Fixed two-column grid right of the sidebar. For a 445-pixel panel, contentWidth is 445 - 108
     * - 22 = 315 and each card is (315 - 6) / 2 = 154 pixels wide; the viewport ends 9 pixels
     * above the panel bottom.
     */
    private CardLayout cardLayout(Panel panel) {
        int contentX = panel.x + SIDEBAR_WIDTH + 11;
        int contentY = panel.y + HEADER_HEIGHT + CARD_GAP;
        int contentWidth = panel.width - SIDEBAR_WIDTH - 22;
        int columns = 2;
        int cardWidth = Math.max(1, (contentWidth - CARD_GAP * (columns - 1)) / columns);
        int visibleBottom = panel.bottom() - 9;
        return new CardLayout(contentX, contentY, contentWidth, columns, cardWidth, visibleBottom);
    }

    /**
     * Builds a new Card list on each call from the selected category, drops cards whose name and
     * icon text both miss the query, and sorts by name. Drawing, hit-testing and scroll limits all
     * call it, so they see the same order.
     */
    private List<Card> cardsForCategory() {
        List<Card> cards = new ArrayList<>();
        switch (this.selectedCategory) {
            case ALL -> {
                for (HudModule module : HudModule.values()) {
                    cards.add(Card.forHud(module));
                }
                for (UtilityModule module : UtilityModule.values()) {
                    cards.add(Card.forUtility(module));
                }
            }
            case HUD -> {
                for (HudModule module : HudModule.values()) {
                    cards.add(Card.forHud(module));
                }
            }
            case UTILITIES -> {
                for (UtilityModule module : UtilityModule.values()) {
                    // UTILITIES leaves out the three modules that HYPIXEL_MODS lists.
                    if (!isHypixelUtility(module)) {
                        cards.add(Card.forUtility(module));
                    }
                }
            }
            case HYPIXEL_MODS -> {
                cards.add(Card.forUtility(UtilityModule.AUTO_GG));
                cards.add(Card.forUtility(UtilityModule.LEVEL_HEAD));
                cards.add(Card.forUtility(UtilityModule.NICK_HIDER));
            }
        }
        // Matching lowercases with the root locale; an empty or blank query keeps every card, and
        // searchQuery returns empty while search is closed.
        String query = searchQuery().trim().toLowerCase(Locale.ROOT);
        if (!query.isEmpty()) {
            cards.removeIf(card -> {
                String name = card.displayName().toLowerCase(Locale.ROOT);
                String icon = card.icon().toLowerCase(Locale.ROOT);
                return !name.contains(query) && !icon.contains(query);
            });
        }
        // Ties on display name fall back to id, keeping the order fixed for the animation maps;
        // reversing flips both keys.
        Comparator<Card> alphabetical = Comparator
                .comparing(Card::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Card::id);
        cards.sort(this.sortOrder == SortOrder.A_TO_Z ? alphabetical : alphabetical.reversed());
        return cards;
    }

    /**
     * While search is open, Escape closes the search instead of the screen, and other keys go to
     * the focused box first; anything left falls through to Screen.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.searchOpen && event != null) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                setSearchOpen(false);
                return true;
            }
            if (this.searchFocused && this.searchEditBox != null && this.searchEditBox.keyPressed(event)) {
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters reach the box only while search is open and focused.
        if (this.searchOpen && this.searchFocused && this.searchEditBox != null && this.searchEditBox.charTyped(event)) {
            return true;
        }
        return super.charTyped(event);
    }

    /**
     * Drops search focus and selection state before replacing this screen with none.
     */
    @Override
    public void onClose() {
        this.searchFocused = false;
        this.selectingSearchText = false;
        if (this.searchEditBox != null) {
            this.searchEditBox.setFocused(false);
        }
        if (this.minecraft != null && this.minecraft.gui != null) {
            this.minecraft.gui.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Scale factor from ClientUiScale, given the screen size and the panel's largest size; used
     * for both drawing and mouse mapping.
     */
    private float uiScale() {
        return ClientUiScale.fittedMultiplier(this.width, this.height, PANEL_MAX_WIDTH, PANEL_MAX_HEIGHT);
    }

    /**
     * Centred panel: at most 445x330, at least 360x230 where the screen allows, and never larger
     * than the screen less 8. Example: a 300-pixel-wide screen gives max(360, 284) = 360, then
     * min(360, 292) = 292.
     */
    private Panel panel() {
        int availableWidth = Math.max(PANEL_MIN_WIDTH, this.width - 16);
        int availableHeight = Math.max(PANEL_MIN_HEIGHT, this.height - 16);
        int width = Math.min(PANEL_MAX_WIDTH, availableWidth);
        int height = Math.min(PANEL_MAX_HEIGHT, availableHeight);
        width = Math.min(width, Math.max(1, this.width - 8));
        height = Math.min(height, Math.max(1, this.height - 8));
        return new Panel((this.width - width) / 2, (this.height - height) / 2, width, height);
    }

    /**
     * Just below the last category row: with four categories, panel.y + 47 + 4 * 24 + 4 = panel.y
     * + 147.
     */
    private int sortButtonY(Panel panel) {
        return panel.y + HEADER_HEIGHT + Category.values().length * (CATEGORY_HEIGHT + 4) + 4;
    }

    private int settingsButtonY(Panel panel) {
        return panel.bottom() - 43;
    }

    /**
     * Header buttons are placed right to left from the close X. For a 445-pixel panel at x: close
     * at x + 424, editor at x + 338, search at x + 275.
     */
    private int closeButtonX(Panel panel) {
        return panel.right() - 21;
    }

    private int editorButtonX(Panel panel) {
        return closeButtonX(panel) - 6 - EDITOR_BUTTON_WIDTH;
    }

    private int searchButtonX(Panel panel) {
        return editorButtonX(panel) - TOP_BUTTON_GAP - SEARCH_BUTTON_WIDTH;
    }

    private int searchFieldX(Panel panel) {
        return panel.x + SIDEBAR_WIDTH + 11;
    }

    private int searchFieldY(Panel panel) {
        // The field overlaps the subtitle line, which fades out as the field opens.
        return panel.y + 22;
    }

    /**
     * The field fills the space from the content start to 7 pixels before the search button, at
     * least 48: for a 445-pixel panel, 275 - 119 - 7 = 149.
     */
    private int searchFieldWidth(Panel panel) {
        return Math.max(48, searchButtonX(panel) - searchFieldX(panel) - TOP_BUTTON_GAP - 2);
    }

    /**
     * Restarts the slide from its current value, so reversing mid-slide continues without a jump.
     * Opening focuses the box and puts the cursor at the end; closing clears the text, which also
     * stops filtering.
     */
    private void setSearchOpen(boolean open) {
        this.searchAnimationFrom = searchAnimationValue();
        this.searchAnimationTarget = open ? 1.0F : 0.0F;
        this.searchAnimationStartedNanos = System.nanoTime();
        this.searchOpen = open;
        setSearchFocus(open);
        if (this.searchEditBox != null) {
            if (open) {
                this.searchEditBox.setCursorPosition(this.searchEditBox.getValue().length());
            } else {
                this.searchEditBox.setValue("");
            }
        }
        resetModuleScroll();
    }

    /**
     * Ease-out cubic from searchAnimationFrom to searchAnimationTarget over 180 ms. Example: at 90
     * ms elapsed is 0.5 and eased is 1 - 0.125 = 0.875, so an opening slide from 0 stands at
     * 0.875.
     */
    private float searchAnimationValue() {
        float elapsed = Math.max(0.0F, Math.min(1.0F, (System.nanoTime() - this.searchAnimationStartedNanos) / (float) SEARCH_ANIMATION_NANOS));
        float eased = 1.0F - (1.0F - elapsed) * (1.0F - elapsed) * (1.0F - elapsed);
        return this.searchAnimationFrom + (this.searchAnimationTarget - this.searchAnimationFrom) * eased;
    }

    /**
     * Focus can only be gained while search is open; losing it also ends any drag selection.
     */
    private void setSearchFocus(boolean focused) {
        this.searchFocused = focused && this.searchOpen;
        if (!this.searchFocused) {
            this.selectingSearchText = false;
        }
        if (this.searchEditBox != null) {
            this.searchEditBox.setFocused(this.searchFocused);
        }
    }

    /**
     * Empty while search is closed, so a closed search never filters.
     */
    private String searchQuery() {
        return this.searchOpen && this.searchEditBox != null ? this.searchEditBox.getValue() : "";
    }

    /**
     * Maps a logical x to a character index in the query, measured from the field's left edge plus
     * the 5-pixel text inset used when drawing.
     */
    private int searchCursorPositionForMouse(double mouseX, Panel panel) {
        if (this.searchEditBox == null) {
            return 0;
        }
        String value = this.searchEditBox.getValue();
        int relativeX = Math.max(0, (int) Math.round(mouseX) - searchFieldX(panel) - 5);
        // Snap to the nearest character boundary.
        for (int index = 0; index < value.length(); index++) {
            // Example: if the first character spans 0 to 6 pixels, its midpoint is 3; relativeX 2
            // gives index 0 and relativeX 4 moves on to later boundaries.
            int midpoint = (this.font.width(value.substring(0, index)) + this.font.width(value.substring(0, index + 1))) / 2;
            if (relativeX < midpoint) {
                return index;
            }
        }
        return value.length();
    }

    /**
     * Any change to the list's content or order restarts from the top and drops the sort
     * animation.
     */
    private void resetModuleScroll() {
        finishSortAnimation();
        this.scrollOffset = 0.0D;
        this.targetScrollOffset = 0.0D;
    }

    /**
     * Returns text unchanged if it fits, otherwise removes characters from the end until the rest
     * plus "..." fits; returns empty for null text, a non-positive width, or when no character
     * fits with the ellipsis.
     */
    private String fitText(String text, int maximumWidth) {
        if (text == null || maximumWidth <= 0) {
            return "";
        }
        if (this.font.width(text) <= maximumWidth) {
            return text;
        }

        String ellipsis = "...";
        int end = text.length();
        // Each step measures the whole prefix again, so the cost grows with the length of the
        // text.
        while (end > 0 && this.font.width(text.substring(0, end) + ellipsis) > maximumWidth) {
            end--;
        }
        return end <= 0 ? "" : text.substring(0, end) + ellipsis;
    }

    /**
     * Open fade: ease-out cubic over 200 ms, then held at 1. Example: at 100 ms linear is 0.5 and
     * the result is 1 - 0.5^3 = 0.875.
     */
    private float animation() {
        float linear = Math.min(1.0F, (System.nanoTime() - this.openedAt) / (float) OPEN_ANIMATION_NANOS);
        float inverse = 1.0F - linear;
        return 1.0F - inverse * inverse * inverse;
    }

    // Scales only the alpha channel of an ARGB colour.
    private static int fade(int argb, float opacity) {
        // Example: alpha 200 at opacity 0.5 becomes 100; opacity is clamped to 0 to 1 first.
        int alpha = argb >>> 24 & 255;
        int faded = Math.round(alpha * Math.max(0.0F, Math.min(1.0F, opacity)));
        return (argb & 0x00FFFFFF) | (faded << 24);
    }

    /**
     * Half-open rectangle test: the left and top edges count, the right and bottom do not.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Sidebar filters, drawn in declaration order; displayName is looked up through
     * ModTranslations on each call.
     */
    private enum Category {
        ALL("screen.modules.category_all"),
        HUD("screen.modules.category_hud"),
        UTILITIES("screen.modules.category_utilities"),
        HYPIXEL_MODS("screen.modules.category_hypixel");

        private final String translationKey;

        Category(String translationKey) {
            this.translationKey = translationKey;
        }

        String displayName() {
            return ModTranslations.tr(this.translationKey);
        }

        /**
         * Counts come from the module enums, not the search filter, so they stay fixed while
         * typing.
         */
        int count() {
            return switch (this) {
                case ALL -> HudModule.values().length + UtilityModule.values().length;
                case HUD -> HudModule.values().length;
                case UTILITIES -> UtilityModule.values().length - hypixelUtilityCount();
                case HYPIXEL_MODS -> hypixelUtilityCount();
            };
        }
    }

    /**
     * Card order; toggled flips between the two values.
     */
    private enum SortOrder {
        A_TO_Z("A-Z"),
        Z_TO_A("Z-A");

        private final String label;

        SortOrder(String label) {
            this.label = label;
        }

        String label() {
            return this.label;
        }

        SortOrder toggled() {
            return this == A_TO_Z ? Z_TO_A : A_TO_Z;
        }
    }

    /**
     * The three utilities grouped under HYPIXEL_MODS; cardsForCategory and Category.count both
     * rely on this set.
     */
    private static boolean isHypixelUtility(UtilityModule module) {
        return module == UtilityModule.AUTO_GG
                || module == UtilityModule.LEVEL_HEAD
                || module == UtilityModule.NICK_HIDER;
    }

    private static int hypixelUtilityCount() {
        int count = 0;
        for (UtilityModule module : UtilityModule.values()) {
            if (isHypixelUtility(module)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Wraps one module of either kind: the factories set one field and leave the other null, and
     * every method branches on whether hudModule is set.
     */
    private static final class Card {
        private final HudModule hudModule;
        private final UtilityModule utilityModule;

        private Card(HudModule hudModule, UtilityModule utilityModule) {
            this.hudModule = hudModule;
            this.utilityModule = utilityModule;
        }

        static Card forHud(HudModule module) {
            return new Card(module, null);
        }

        static Card forUtility(UtilityModule module) {
            return new Card(null, module);
        }

        String displayName() {
            return this.hudModule != null ? this.hudModule.displayName() : this.utilityModule.displayName();
        }

        /**
         * The prefix keeps HUD and utility ids apart, since these ids key the sort animation maps.
         */
        String id() {
            return this.hudModule != null
                    ? "hud:" + this.hudModule.id()
                    : "utility:" + this.utilityModule.id();
        }

        /**
         * Reads from ConfigManager on each call; nothing is cached in the card.
         */
        boolean enabled() {
            return this.hudModule != null
                    ? ConfigManager.isModuleEnabled(this.hudModule)
                    : ConfigManager.isUtilityEnabled(this.utilityModule);
        }

        void toggle() {
            if (this.hudModule != null) {
                ConfigManager.toggleModule(this.hudModule);
            } else {
                ConfigManager.toggleUtility(this.utilityModule);
            }
        }

        Screen settingsScreen(Screen parent) {
            if (this.hudModule != null) {
                return new ModuleSettingsScreen(parent, this.hudModule);
            }
            return new ModuleSettingsScreen(parent, this.utilityModule);
        }

        /**
         * Short label drawn on the card and also matched by the search filter.
         */
        String icon() {
            if (this.hudModule != null) {
                return switch (this.hudModule) {
                    case HEALTH -> "HP";
                    case KEYSTROKES -> "WASD";
                    case FPS -> "FPS";
                    case CPS -> "CPS";
                    case ARMOR -> "ARM";
                    case HELD_ITEM -> "ITEM";
                    case COORDINATES -> "XYZ";
                    case IP_ADDRESS -> "IP";
                    case PING -> "PING";
                    case STATUS_EFFECTS -> "FX";
                    case PLAYTIME -> "TIME";
                    case MEMORY_USAGE -> "RAM";
                    case CPU_USAGE -> "CPU";
                    case GPU_USAGE -> "GPU";
                    case ARROW_COUNTER -> "ARROW";
                    case COMBO_COUNTER -> "COMBO";
                    case LIGHT_LEVEL_OVERLAY -> "LIGHT";
                    case BIOME_DISPLAY -> "BIOME";
                    case TARGET_HUD -> "TARGET";
                    case DIRECTION_HUD -> "DIR";
                    case DEATH_COORDINATES -> "DEATH";
                    case SCOREBOARD_CUSTOMIZER -> "SCORE";
                };
            }
            return switch (this.utilityModule) {
                case FULLBRIGHT -> "SUN";
                case DISABLE_LIGHTNING -> "BOLT";
                case FREELOOK -> "LOOK";
                case TOGGLE_SNEAK_SPRINT -> "MOVE";
                case DROP_CONFIRMATION -> "DROP";
                case SHULKER_TOOLTIP -> "BOX";
                case DURABILITY_TOOLTIP -> "DURA";
                case MOTION_BLUR -> "BLUR";
                case DAMAGE_TINT -> "DMG";
                case LOW_FIRE -> "FIRE";
                case LOW_SHIELD -> "SHIELD";
                case TINY_ITEMS -> "TINY";
                case TINIER_ITEMS -> "TINIER";
                case COORD_FAKER -> "FAKE";
                case NO_VIGNETTE -> "CLEAR";
                case NO_HURT_CAM -> "CAM";
                case NO_PUMPKIN -> "PUMPKIN";
                case COPY_CHAT -> "COPY";
                case NO_SMOKE_PARTICLES -> "SMOKE";
                case NO_WEATHER -> "WEATHER";
                case NO_EXPLOSION -> "BOOM";
                case AUTO_GG -> "GG";
                case LEVEL_HEAD -> "LEVEL";
                case NO_BLINDNESS -> "VISION";
                case CLEAR_GLASS -> "GLASS";
                case BEDROCK_ORE_PATCH -> "PATCH";
                case CUSTOM_TOTEM -> "TOTEM";
                case NICK_HIDER -> "NICK";
                case MENU_BLUR -> "MENU";
            };
        }
    }

    private record CardPosition(int x, int y) {
    }

    /**
     * Panel bounds in logical pixels; right and bottom are exclusive edges.
     */
    private record Panel(int x, int y, int width, int height) {
        int right() {
            return this.x + this.width;
        }

        int bottom() {
            return this.y + this.height;
        }
    }

    /**
     * Card grid geometry; visibleBottom is the exclusive bottom of the scroll viewport.
     */
    private record CardLayout(int contentX, int contentY, int contentWidth, int columns, int cardWidth, int visibleBottom) {
    }

    /**
     * A hit card with its drawn position, so the settings button can be tested where the card is
     * shown.
     */
    private record CardPlacement(Card card, int x, int y, int width) {
    }

    /**
     * Scrollbar geometry for one moment, with the maximumScroll value it was computed from.
     */
    private record ScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, double maxScroll) {
    }
}
