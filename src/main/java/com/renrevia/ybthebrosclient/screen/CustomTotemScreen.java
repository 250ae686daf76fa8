/*
 * Runs a modal editor for a 16x16 ARGB totem image. An HSV picker with hue and alpha sliders
 * chooses a colour, and the canvas is painted or erased one cell at a time. Done, or closing the
 * screen, writes the pixels through CustomTotemResourcePack, and the screen stays open with a
 * message if that save fails. The colour is held as hue, saturation, brightness and alpha floats
 * that picker and slider changes mirror into a #rrggbbaa text field, whose valid edits parse back
 * into the same floats. Strokes, reset, undo, redo and username skin fetches record pixel
 * snapshots on undo and redo stacks, and a fetch runs as a background future that tick polls and
 * applies. Drawing and hit-testing share one set of layout helpers in panel coordinates, and mouse
 * positions are mapped into that space with the same scale used for rendering.
 */
package com.renrevia.ybthebrosclient.screen;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.render.CustomTotemResourcePack;
import com.renrevia.ybthebrosclient.render.TotemSkinGenerator;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Totem editor with an HSV colour picker. The selected colour is painted into a 16x16 canvas
 * and saved through {@link CustomTotemResourcePack}. This modal screen frees the mouse cursor
 * and captures keyboard input.
 */
public final class CustomTotemScreen extends Screen {
    /**
     * Logical panel size. Every position helper below is relative to the panel's top-left corner,
     * and the same size is passed to ClientUiScale when fitting the panel to the window.
     */
    private static final int PANEL_WIDTH = 760;
    private static final int PANEL_HEIGHT = 430;

    /**
     * The picker, both sliders and the username row share this width. Its right edge lands at
     * panelX + 428, which is also where the redo button ends.
     */
    private static final int PICKER_WIDTH = 410;
    private static final int PICKER_HEIGHT = 166;
    private static final int SLIDER_HEIGHT = 14;
    private static final int BUTTON_HEIGHT = 22;

    private static final int HEX_FIELD_WIDTH = 170;
    private static final int RESET_BUTTON_WIDTH = 68;
    private static final int DONE_BUTTON_WIDTH = 74;
    private static final int FETCH_BUTTON_WIDTH = 74;
    private static final int USERNAME_FIELD_GAP = 8;

    /**
     * Gradients are drawn as blocks rather than one pixel at a time. 12-pixel cells give 35
     * columns by 14 rows for the picker, and 6-pixel strips give 69 per slider. The last column
     * and row are clipped to the picker edge.
     */
    private static final int PICKER_RENDER_STEP = 12;
    private static final int SLIDER_RENDER_STEP = 6;
    private static final int SLIDER_CHECKER_CELL = 7;

    /**
     * Each of the 16 image cells is drawn 288 / 16 = 18 logical pixels square. The canvas
     * checkerboard uses the same cell size, so its squares line up with the image grid.
     */
    private static final int CANVAS_SIZE = 288;
    private static final int PIXEL_SIZE = CANVAS_SIZE / 16;
    /**
     * Undo and redo are laid out in a 48x40 base frame and drawn at half scale. Their hit boxes
     * are therefore round(48 * 0.5) = 24 by round(40 * 0.5) = 20, and must stay in step with the
     * scale applied in renderHistoryButton.
     */
    private static final float HISTORY_VISUAL_SCALE = 0.5F;
    private static final int HISTORY_BASE_WIDTH = 48;
    private static final int HISTORY_BASE_HEIGHT = 40;
    private static final int HISTORY_BASE_ICON_SIZE = 24;
    private static final int HISTORY_BUTTON_WIDTH = Math.round(HISTORY_BASE_WIDTH * HISTORY_VISUAL_SCALE);
    private static final int HISTORY_BUTTON_HEIGHT = Math.round(HISTORY_BASE_HEIGHT * HISTORY_VISUAL_SCALE);
    private static final int HISTORY_BUTTON_GAP = 4;
    private static final int HISTORY_DONE_GAP = 8;
    /**
     * Maximum number of snapshots kept in each of the undo and redo stacks. pushHistory drops the
     * oldest entry once this is exceeded.
     */
    private static final int HISTORY_LIMIT = 100;

    private static final Identifier UNDO_TEXTURE = Identifier.fromNamespaceAndPath(
            "ybthebrosclient", "textures/gui/undo.png");
    private static final Identifier REDO_TEXTURE = Identifier.fromNamespaceAndPath(
            "ybthebrosclient", "textures/gui/redo.png");

    private final Screen parent;
    /**
     * The edited image: 256 ARGB values in row-major order at index py * 16 + px, where an alpha
     * byte of 0 marks an empty cell. Painting mutates it in place, while undo, redo and
     * whole-canvas replacement swap in a different array.
     */
    private int[] pixels;
    /**
     * Current colour as HSV components in 0..1. hsvToRgb treats hue 1.0 as the same red as 0.0.
     */
    private float hue;
    private float saturation;
    private float brightness;
    /**
     * Opacity in 0..1, kept apart from the HSV floats and packed into the top byte by currentArgb.
     */
    private float alpha = 1.0F;
    /**
     * Region that captured the last mouse-down. mouseDragged routes motion to it and mouseReleased
     * resets it to NONE.
     */
    private DragTarget dragTarget = DragTarget.NONE;
    /**
     * Chosen at mouse-down and kept for the whole drag. True for a right-button stroke, which
     * writes 0 into cells instead of the current colour.
     */
    private boolean paintErase;

    private EditBox hexEditBox;
    /**
     * Mirrors the hex EditBox focus. It is only written by setHexFocused, so the box and this flag
     * stay in step and drag-selection stops on blur.
     */
    private boolean hexFocused;
    /** True while the mouse is dragging a text selection within the hex input. */
    private boolean selectingHexText;
    /** Anchor cursor position captured on mouse-down for drag-selection. */
    private int hexSelectionAnchor;
    /**
     * Re-entrancy guard, set while this screen writes into the hex box, so that onHexInputChanged
     * ignores the responder callback those writes raise.
     */
    private boolean syncingHexInput;

    /**
     * Username field state mirrors the hex field's: a focus flag, a drag-selection flag with its
     * anchor, and a guard for writes made by onUsernameInputChanged itself.
     */
    private EditBox usernameEditBox;
    private boolean usernameFocused;
    private boolean selectingUsernameText;
    private int usernameSelectionAnchor;
    private boolean syncingUsernameInput;

    /**
     * Non-null exactly while a skin fetch is in flight. While it is set, startSkinFetch refuses a
     * second request and the Fetch button shows no hover. tick clears it once the future
     * completes.
     */
    private CompletableFuture<TotemSkinGenerator.FetchResult> skinFetchFuture;
    private FetchState fetchState = FetchState.IDLE;
    /**
     * Player name reported by a successful fetch, shown in the SUCCESS status. It is cleared
     * whenever a new fetch starts or local validation fails.
     */
    private String fetchedPlayerName = "";
    /**
     * Set when savePixels reports failure, so the footer shows an error and the screen stays open.
     * The next successful save clears it.
     */
    private boolean saveFailed;
    /**
     * Pixel snapshots with the newest at the tail, each a private copy made by pushHistory. Any
     * new edit that records history clears redoHistory.
     */
    private final Deque<int[]> undoHistory = new ArrayDeque<>();
    private final Deque<int[]> redoHistory = new ArrayDeque<>();
    /**
     * Copy of pixels taken when a canvas stroke starts. finishCanvasStroke pushes it to undo
     * history as a single entry, but only if the stroke changed something.
     */
    private int[] canvasStrokeStart;
    private boolean canvasStrokeChanged;
    /**
     * Gradient caches with their keys: the picker blocks depend only on hue, the hue strip on
     * nothing, and the alpha strip on the current colour's RGB. The NaN and Integer.MIN_VALUE
     * starting keys never match a real key. NaN is never within any tolerance, and hsvToRgb
     * returns only 24-bit values.
     */
    private int[] saturationValueCache;
    private float saturationValueCacheHue = Float.NaN;
    private int[] hueSliderCache;
    private int[] alphaSliderCache;
    private int alphaSliderCacheRgb = Integer.MIN_VALUE;

    /**
     * Seeds the canvas from CustomTotemResourcePack and starts the picker at the first
     * non-transparent cell's colour, or at a fixed opaque fallback. The text fields do not exist
     * yet, so the hex text is filled in later, by init.
     */
    public CustomTotemScreen(Screen parent) {
        super(Component.literal("RenreVia Custom Totem"));
        this.parent = parent;
        this.pixels = CustomTotemResourcePack.loadEditorPixels();
        loadColor(firstVisibleColor(pixels));
    }

    /**
     * Builds both text fields on each init. They are never added as child widgets: this screen
     * draws them itself and forwards clicks, keys and characters by hand. That is why their own
     * borders are turned off and their focus is tracked in separate flags.
     */
    @Override
    protected void init() {
        super.init();

        // Release the cursor so the editor can be used with the mouse.
        if (minecraft != null && minecraft.mouseHandler != null) {
            minecraft.mouseHandler.releaseMouse();
        }

        hexEditBox = new EditBox(
                font,
                hexFieldX(),
                footerY(),
                hexFieldWidth(),
                BUTTON_HEIGHT,
                Component.literal("HEX")
        );
        // Nine characters fit the canonical '#rrggbbaa' form produced by toRgbaHex.
        hexEditBox.setMaxLength(9);
        hexEditBox.setBordered(false);
        hexEditBox.setCanLoseFocus(true);
        hexEditBox.setTextColor(0xFFF5F7FA);
        // The responder is installed before syncHexInput fills in the initial text. The
        // syncingHexInput guard keeps that first write from being parsed again.
        hexEditBox.setResponder(this::onHexInputChanged);
        syncHexInput();

        usernameEditBox = new EditBox(
                font,
                usernameFieldX(),
                usernameFieldY(),
                usernameFieldWidth(),
                BUTTON_HEIGHT,
                Component.literal("Username")
        );
        // Sixteen matches the cap applied by sanitizeUsernameDraft.
        usernameEditBox.setMaxLength(16);
        usernameEditBox.setBordered(false);
        usernameEditBox.setCanLoseFocus(true);
        usernameEditBox.setTextColor(0xFFF5F7FA);
        usernameEditBox.setResponder(this::onUsernameInputChanged);
    }

    /**
     * Polls the fetch future once per tick and applies its result on the client thread. As a
     * result, pixels and fields are only changed from the thread that also draws and handles
     * input.
     */
    @Override
    public void tick() {
        super.tick();
        if (skinFetchFuture == null || !skinFetchFuture.isDone()) {
            return;
        }

        CompletableFuture<TotemSkinGenerator.FetchResult> completed = skinFetchFuture;
        // Clearing the field before join means each result is applied once, and a failed future is
        // not read again on the next tick.
        skinFetchFuture = null;
        try {
            // join cannot block because isDone was checked. An exception thrown inside the fetch
            // arrives as an unchecked completion exception and is caught below as FAILED.
            TotemSkinGenerator.FetchResult result = completed.join();
            // Only a successful result carrying exactly 256 pixels is accepted. Any other result
            // falls through to the failure mapping.
            if (result != null && result.success()
                    && result.pixels() != null && result.pixels().length == 256) {
                // Goes through the history path, so a fetched skin can be undone like any other
                // whole-canvas change. The picker and hex text are then reloaded from the new art.
                replacePixelsWithHistory(result.pixels());
                fetchedPlayerName = result.playerName() == null ? "" : result.playerName();
                fetchState = FetchState.SUCCESS;
                loadColor(firstVisibleColor(pixels));
                syncHexInput();
            } else {
                // A null result is treated as a network failure, which mapFailure turns into
                // FAILED.
                fetchState = mapFailure(result == null ? TotemSkinGenerator.Failure.NETWORK : result.failure());
            }
        } catch (RuntimeException ignored) {
            fetchState = FetchState.FAILED;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (graphics == null || font == null) {
            return;
        }

        // Dims the whole window before the panel transform is applied, so the shade covers
        // everything at any scale.
        graphics.fill(0, 0, width, height, 0x99000000);
        // mouseClicked and mouseDragged compute the same scale again. Converting the mouse here
        // lets hover highlighting use the same logical positions as the drawing.
        float uiScale = ClientUiScale.fittedMultiplier(width, height, PANEL_WIDTH, PANEL_HEIGHT);
        int logicalMouseX = ClientUiScale.logicalX(mouseX, width, uiScale);
        int logicalMouseY = ClientUiScale.logicalY(mouseY, height, uiScale);
        HudTheme theme = ConfigManager.clientTheme();

        Matrix3x2fStack pose = graphics.pose();
        // The push and pop in try/finally keep the panel scale from leaking into later rendering
        // if a draw call throws.
        pose.pushMatrix();
        try {
            ClientUiScale.apply(pose, width, height, uiScale);
            graphics.fill(panelX() + 1, panelY() + 1,
                    panelX() + PANEL_WIDTH - 1, panelY() + PANEL_HEIGHT - 1, 0xF207090D);
            theme.outline(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, theme.border());
            // Draws a 3-pixel accent strip inside the panel's left edge.
            graphics.fill(panelX() + 1, panelY() + 1, panelX() + 4, panelY() + PANEL_HEIGHT - 1, theme.accent());

            graphics.text(font, ModTranslations.tr("screen.custom_totem.title"), panelX() + 18, panelY() + 14,
                    theme.textPrimary(), true);
            graphics.text(font, ModTranslations.tr("screen.custom_totem.subtitle"), panelX() + 18, panelY() + 29,
                    theme.textSecondary(), false);

            renderSaturationValue(graphics, theme);
            renderHueSlider(graphics, theme);
            renderAlphaSlider(graphics, theme);
            renderCanvas(graphics, logicalMouseX, logicalMouseY, theme);
            renderFooter(graphics, logicalMouseX, logicalMouseY, theme);
            renderGenerator(graphics, logicalMouseX, logicalMouseY, theme);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Draws the cached saturation/brightness blocks, then a marker at the current colour.
     * Saturation runs left to right over 409 pixels and brightness top to bottom over 165. For
     * example, saturation 0.5 and brightness 1 put the marker at x + round(0.5 * 409) = x + 205, y
     * + 0.
     */
    private void renderSaturationValue(GuiGraphicsExtractor graphics, HudTheme theme) {
        int x = pickerX();
        int y = pickerY();
        ensureSaturationValueCache();
        int index = 0;
        for (int py = 0; py < PICKER_HEIGHT; py += PICKER_RENDER_STEP) {
            for (int px = 0; px < PICKER_WIDTH; px += PICKER_RENDER_STEP) {
                graphics.fill(
                        x + px,
                        y + py,
                        x + Math.min(PICKER_WIDTH, px + PICKER_RENDER_STEP),
                        y + Math.min(PICKER_HEIGHT, py + PICKER_RENDER_STEP),
                        saturationValueCache[index++]
                );
            }
        }
        theme.outline(graphics, x, y, PICKER_WIDTH, PICKER_HEIGHT, theme.disabledBorder());
        int markerX = x + Math.round(saturation * (PICKER_WIDTH - 1));
        int markerY = y + Math.round((1.0F - brightness) * (PICKER_HEIGHT - 1));
        // A 9x9 black ring around a 7x7 white ring keeps the marker visible on both light and dark
        // parts of the gradient.
        graphics.outline(markerX - 4, markerY - 4, 9, 9, 0xFF000000);
        graphics.outline(markerX - 3, markerY - 3, 7, 7, 0xFFFFFFFF);
    }

    /**
     * Draws the fixed full-saturation hue strip, with the handle at hue * 409 pixels from the
     * left.
     */
    private void renderHueSlider(GuiGraphicsExtractor graphics, HudTheme theme) {
        int x = pickerX();
        int y = hueY();
        ensureHueSliderCache();
        int index = 0;
        for (int px = 0; px < PICKER_WIDTH; px += SLIDER_RENDER_STEP) {
            graphics.fill(x + px, y,
                    x + Math.min(PICKER_WIDTH, px + SLIDER_RENDER_STEP),
                    y + SLIDER_HEIGHT,
                    hueSliderCache[index++]);
        }
        theme.outline(graphics, x, y, PICKER_WIDTH, SLIDER_HEIGHT, theme.disabledBorder());
        drawHandle(graphics, x + Math.round(hue * (PICKER_WIDTH - 1)), y);
    }

    /**
     * Draws the current RGB fading from transparent to opaque over a checkerboard, so the checker
     * shows through in proportion to alpha. The handle sits at alpha * 409.
     */
    private void renderAlphaSlider(GuiGraphicsExtractor graphics, HudTheme theme) {
        int x = pickerX();
        int y = alphaY();
        drawCheckerboard(graphics, x, y, PICKER_WIDTH, SLIDER_HEIGHT, SLIDER_CHECKER_CELL);
        ensureAlphaSliderCache();
        int index = 0;
        for (int px = 0; px < PICKER_WIDTH; px += SLIDER_RENDER_STEP) {
            graphics.fill(x + px, y,
                    x + Math.min(PICKER_WIDTH, px + SLIDER_RENDER_STEP),
                    y + SLIDER_HEIGHT,
                    alphaSliderCache[index++]);
        }
        theme.outline(graphics, x, y, PICKER_WIDTH, SLIDER_HEIGHT, theme.disabledBorder());
        drawHandle(graphics, x + Math.round(alpha * (PICKER_WIDTH - 1)), y);
    }

    /**
     * The picker visually changes only when the hue changes. Cache the exact ARGB cells instead
     * of recomputing one gradient colour for every block on every frame.
     */
    private void ensureSaturationValueCache() {
        // Ceiling division: (410 + 11) / 12 = 35 columns and (166 + 11) / 12 = 14 rows, 490 cells
        // in all. This count must match the loop in renderSaturationValue cell for cell.
        int columns = (PICKER_WIDTH + PICKER_RENDER_STEP - 1) / PICKER_RENDER_STEP;
        int rows = (PICKER_HEIGHT + PICKER_RENDER_STEP - 1) / PICKER_RENDER_STEP;
        int required = columns * rows;
        // Rebuilds only when hue moves by more than a tiny tolerance. Saturation and brightness
        // changes move the marker but leave the gradient image unchanged.
        if (saturationValueCache != null
                && saturationValueCache.length == required
                && Math.abs(saturationValueCacheHue - hue) < 0.0001F) {
            return;
        }

        saturationValueCache = new int[required];
        saturationValueCacheHue = hue;
        int index = 0;
        for (int py = 0; py < PICKER_HEIGHT; py += PICKER_RENDER_STEP) {
            // Brightness is sampled at the top edge of each block. The last row, py = 156, gets 1
            // - 156 / 165, about 0.05, so the bottom row is near black.
            float value = 1.0F - py / (float) Math.max(1, PICKER_HEIGHT - 1);
            for (int px = 0; px < PICKER_WIDTH; px += PICKER_RENDER_STEP) {
                float sat = px / (float) Math.max(1, PICKER_WIDTH - 1);
                saturationValueCache[index++] = 0xFF000000 | hsvToRgb(hue, sat, value);
            }
        }
    }

    private void ensureHueSliderCache() {
        // Built once, with 69 strips covering hue 0 to 408/409. Because hsvToRgb wraps hue 1.0
        // back to 0, the strip runs from red through the spectrum towards red again.
        int required = (PICKER_WIDTH + SLIDER_RENDER_STEP - 1) / SLIDER_RENDER_STEP;
        if (hueSliderCache != null && hueSliderCache.length == required) {
            return;
        }

        hueSliderCache = new int[required];
        int index = 0;
        for (int px = 0; px < PICKER_WIDTH; px += SLIDER_RENDER_STEP) {
            hueSliderCache[index++] = 0xFF000000 | hsvToRgb(px / (float) (PICKER_WIDTH - 1), 1.0F, 1.0F);
        }
    }

    private void ensureAlphaSliderCache() {
        // Keyed on the opaque RGB only. Dragging the alpha handle reuses the cache, while picker
        // or hue changes rebuild it.
        int rgb = hsvToRgb(hue, saturation, brightness);
        int required = (PICKER_WIDTH + SLIDER_RENDER_STEP - 1) / SLIDER_RENDER_STEP;
        if (alphaSliderCache != null && alphaSliderCache.length == required && alphaSliderCacheRgb == rgb) {
            return;
        }

        alphaSliderCache = new int[required];
        alphaSliderCacheRgb = rgb;
        int index = 0;
        for (int px = 0; px < PICKER_WIDTH; px += SLIDER_RENDER_STEP) {
            // Alpha rises with strip position: the strip at px = 204 gets round(255 * 204 / 409) =
            // 127.
            int a = Math.round(255.0F * px / (PICKER_WIDTH - 1));
            alphaSliderCache[index++] = (a << 24) | rgb;
        }
    }

    /**
     * Draws a checkerboard, then each cell with non-zero alpha as an 18-pixel square. Translucent
     * cells blend over the checker, and fully transparent cells are skipped so the checker shows
     * through.
     */
    private void renderCanvas(GuiGraphicsExtractor graphics, int mouseX, int mouseY, HudTheme theme) {
        int x = canvasX();
        int y = canvasY();
        String previewTitle = fit(ModTranslations.tr("screen.custom_totem.preview"), CANVAS_SIZE);
        graphics.text(font, previewTitle, x, y - 14, theme.textPrimary(), true);

        drawCheckerboard(graphics, x, y, CANVAS_SIZE, CANVAS_SIZE, PIXEL_SIZE);
        for (int py = 0; py < 16; py++) {
            for (int px = 0; px < 16; px++) {
                int color = pixels[py * 16 + px];
                if ((color >>> 24 & 0xFF) == 0) {
                    continue;
                }
                graphics.fill(
                        x + px * PIXEL_SIZE,
                        y + py * PIXEL_SIZE,
                        x + (px + 1) * PIXEL_SIZE,
                        y + (py + 1) * PIXEL_SIZE,
                        color
                );
            }
        }
        theme.outline(graphics, x, y, CANVAS_SIZE, CANVAS_SIZE, theme.border());

        if (inside(mouseX, mouseY, x, y, CANVAS_SIZE, CANVAS_SIZE)) {
            // Maps the mouse to a cell: an offset of 200 pixels gives 200 / 18 = 11. The clamp
            // keeps the hover outline within 0..15.
            int px = Math.max(0, Math.min(15, (mouseX - x) / PIXEL_SIZE));
            int py = Math.max(0, Math.min(15, (mouseY - y) / PIXEL_SIZE));
            graphics.outline(x + px * PIXEL_SIZE, y + py * PIXEL_SIZE, PIXEL_SIZE, PIXEL_SIZE, 0xFFFFFFFF);
        }

        graphics.text(font, ModTranslations.tr("screen.custom_totem.paint_hint"), x, y + CANVAS_SIZE + 8,
                theme.textSecondary(), false);
    }

    /**
     * Draws the colour swatch, the hand-rendered hex field with its selection and blinking caret,
     * Reset and Done, and the undo and redo buttons. After a failed save it also draws the error
     * line underneath.
     */
    private void renderFooter(GuiGraphicsExtractor graphics, int mouseX, int mouseY, HudTheme theme) {
        int y = footerY();
        int color = currentArgb();

        int previewX = panelX() + 14;
        // The swatch is forced opaque so a low-alpha colour is still visible. Transparency shows
        // only in the hex text and the alpha slider.
        drawCircle(graphics, previewX + 11, y + 11, 11, forceAlpha(color, 0xFF));
        drawCircleOutline(graphics, previewX + 11, y + 11, 11, 0xFFFFFFFF);

        int fieldX = hexFieldX();
        int fieldWidth = hexFieldWidth();
        // While focused, the field border takes the current colour at full opacity.
        int fieldBorder = hexFocused ? forceAlpha(color, 0xFF) : 0xFF384252;
        graphics.fill(fieldX + 1, y + 1, fieldX + fieldWidth - 1, y + BUTTON_HEIGHT - 1, 0xEE090C10);
        theme.outline(graphics, fieldX, y, fieldWidth, BUTTON_HEIGHT, fieldBorder);
        // Before init runs there is no edit box, so the formatted colour is shown instead.
        String displayed = hexEditBox == null ? toRgbaHex(color) : hexEditBox.getValue();
        if (hexFocused && hexEditBox != null && !displayed.isEmpty()) {
            // The selection is drawn before the text so highlighted characters stay readable. Its
            // right limit stops 34 pixels short of the field edge, leaving room for the HEX label
            // at fieldWidth - 28.
            TextSelectionSupport.renderSelection(graphics, font, hexEditBox, displayed,
                    fieldX + 8, y + 5, y + BUTTON_HEIGHT - 5, fieldX + fieldWidth - 34,
                    forceAlpha(color, 0x80));
        }
        graphics.text(font, displayed, fieldX + 8, y + 7, 0xFFF5F7FA, false);
        graphics.text(font, ModTranslations.tr("screen.custom_totem.hex"), fieldX + fieldWidth - 28, y + 7,
                0xFF98A6BA, false);
        // The caret blinks by wall-clock time, since currentTimeMillis / 450 changes parity every
        // 450 ms. It is hidden while a selection exists.
        if (hexFocused && hexEditBox != null && hexEditBox.getHighlighted().isEmpty()
                && (System.currentTimeMillis() / 450L & 1L) == 0L) {
            int cursorPosition = Math.max(0, Math.min(hexEditBox.getCursorPosition(), displayed.length()));
            // The caret x is the rendered width of the text before the cursor, clamped so the
            // caret cannot run under the label.
            int cursorX = fieldX + 8 + font.width(displayed.substring(0, cursorPosition));
            int maximumCursorX = fieldX + fieldWidth - 34;
            cursorX = Math.min(cursorX, maximumCursorX);
            graphics.fill(cursorX, y + 5, cursorX + 1, y + BUTTON_HEIGHT - 5, 0xFFF5F7FA);
        }

        drawButton(graphics, resetX(), y, resetWidth(), ModTranslations.tr("screen.custom_totem.reset"),
                inside(mouseX, mouseY, resetX(), y, resetWidth(), BUTTON_HEIGHT), theme);
        drawButton(graphics, doneX(), y, doneWidth(), ModTranslations.tr("screen.custom_totem.done"),
                inside(mouseX, mouseY, doneX(), y, doneWidth(), BUTTON_HEIGHT), theme);
        // The history buttons render greyed when their stack is empty. Clicks on them are still
        // accepted, and undoPixels or redoPixels then simply return.
        renderHistoryButton(graphics, undoButtonX(), historyButtonY(), UNDO_TEXTURE,
                ModTranslations.tr("screen.custom_totem.undo"), canUndo(),
                inside(mouseX, mouseY, undoButtonX(), historyButtonY(),
                        HISTORY_BUTTON_WIDTH, HISTORY_BUTTON_HEIGHT), theme);
        renderHistoryButton(graphics, redoButtonX(), historyButtonY(), REDO_TEXTURE,
                ModTranslations.tr("screen.custom_totem.redo"), canRedo(),
                inside(mouseX, mouseY, redoButtonX(), historyButtonY(),
                        HISTORY_BUTTON_WIDTH, HISTORY_BUTTON_HEIGHT), theme);

        if (saveFailed) {
            // Drawn at footerY + 24, in the gap above the generator title at footerY + 35.
            graphics.text(font, fit(ModTranslations.tr("screen.custom_totem.save_failed"), PICKER_WIDTH),
                    pickerX(), y + BUTTON_HEIGHT + 2, theme.danger(), false);
        }
    }

    /**
     * Username skin fetch section, laid out below the colour picker.
     */
    private void renderGenerator(GuiGraphicsExtractor graphics, int mouseX, int mouseY, HudTheme theme) {
        int titleY = generatorTitleY();
        int fieldY = usernameFieldY();
        graphics.text(font, ModTranslations.tr("screen.custom_totem.generator"), usernameFieldX(), titleY,
                theme.textPrimary(), true);
        graphics.text(font, ModTranslations.tr("screen.custom_totem.username"), usernameFieldX(), titleY + 12,
                theme.textSecondary(), false);

        int fieldX = usernameFieldX();
        int fieldWidth = usernameFieldWidth();
        int border = usernameFocused ? theme.accent() : theme.disabledBorder();
        graphics.fill(fieldX + 1, fieldY + 1, fieldX + fieldWidth - 1, fieldY + BUTTON_HEIGHT - 1, 0xEE090C10);
        theme.outline(graphics, fieldX, fieldY, fieldWidth, BUTTON_HEIGHT, border);

        String value = usernameEditBox == null ? "" : usernameEditBox.getValue();
        // The grey placeholder shows only when the field is empty and unfocused. Focusing the
        // field switches to the real text, so the caret can appear.
        if (value.isEmpty() && !usernameFocused) {
            graphics.text(font, ModTranslations.tr("screen.custom_totem.username_placeholder"), fieldX + 8, fieldY + 7,
                    0xFF6F7890, false);
        } else {
            if (usernameFocused && usernameEditBox != null && !value.isEmpty()) {
                TextSelectionSupport.renderSelection(graphics, font, usernameEditBox, value,
                        fieldX + 8, fieldY + 5, fieldY + BUTTON_HEIGHT - 5, fieldX + fieldWidth - 8,
                        0x665B8CFF);
            }
            graphics.text(font, value, fieldX + 8, fieldY + 7, 0xFFF5F7FA, false);
            if (usernameFocused && usernameEditBox != null && usernameEditBox.getHighlighted().isEmpty()
                    && (System.currentTimeMillis() / 450L & 1L) == 0L) {
                int cursorPosition = Math.max(0, Math.min(usernameEditBox.getCursorPosition(), value.length()));
                int cursorX = fieldX + 8 + font.width(value.substring(0, cursorPosition));
                // Unlike the hex field, this caret may run to 8 pixels from the right edge,
                // because nothing else sits inside the username field.
                cursorX = Math.min(cursorX, fieldX + fieldWidth - 8);
                graphics.fill(cursorX, fieldY + 5, cursorX + 1, fieldY + BUTTON_HEIGHT - 5, 0xFFF5F7FA);
            }
        }

        boolean fetching = skinFetchFuture != null;
        // While a fetch is in flight the Fetch button shows no hover, matching startSkinFetch
        // ignoring the click.
        drawButton(graphics, fetchX(), fieldY, FETCH_BUTTON_WIDTH, ModTranslations.tr("screen.custom_totem.fetch"),
                !fetching && inside(mouseX, mouseY, fetchX(), fieldY, FETCH_BUTTON_WIDTH, BUTTON_HEIGHT), theme);

        String status = fetchStatusText();
        if (!status.isEmpty()) {
            // Success is green, every failure state is red, and FETCHING uses the theme's
            // secondary text. IDLE yields empty text and is skipped above.
            int statusColor = switch (fetchState) {
                case SUCCESS -> 0xFF74D99F;
                case INVALID, NOT_FOUND, NO_SKIN, FAILED -> 0xFFFF7D7D;
                default -> theme.textSecondary();
            };
            graphics.text(font, fit(status, PICKER_WIDTH), usernameFieldX(), generatorStatusY(), statusColor, false);
        }
    }

    /**
     * Hit tests run in a fixed order in panel coordinates: hex field, username field, Fetch, then,
     * after both fields are blurred, picker, hue, alpha, undo, redo, canvas, Reset and Done. A
     * click in either field places the caret at the nearest character boundary and arms
     * drag-selection.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // A null event has no coordinates, so it is left to the base screen.
        if (event == null) {
            return super.mouseClicked(event, doubled);
        }

        float scale = ClientUiScale.fittedMultiplier(width, height, PANEL_WIDTH, PANEL_HEIGHT);
        double mouseX = ClientUiScale.logicalX(event.x(), width, scale);
        double mouseY = ClientUiScale.logicalY(event.y(), height, scale);

        // Clicking the hex field blurs the username field without committing anything. The hex
        // draft is only normalised when the hex field itself loses focus.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && inside(mouseX, mouseY, hexFieldX(), footerY(), hexFieldWidth(), BUTTON_HEIGHT)) {
            blurUsernameInput();
            setHexFocused(true);
            if (hexEditBox != null) {
                int position = cursorPositionForMouse(hexEditBox, hexFieldX(), 8, mouseX);
                TextSelectionSupport.collapse(hexEditBox, position);
                hexSelectionAnchor = position;
                selectingHexText = true;
            }
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && inside(mouseX, mouseY, usernameFieldX(), usernameFieldY(), usernameFieldWidth(), BUTTON_HEIGHT)) {
            // Moving to the username field commits the hex draft first. A valid draft is applied,
            // and an incomplete one reverts to the current colour's text.
            normalizeAndBlurHexInput();
            setUsernameFocused(true);
            if (usernameEditBox != null) {
                int position = cursorPositionForMouse(usernameEditBox, usernameFieldX(), 8, mouseX);
                TextSelectionSupport.collapse(usernameEditBox, position);
                usernameSelectionAnchor = position;
                selectingUsernameText = true;
            }
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && inside(mouseX, mouseY, fetchX(), usernameFieldY(), FETCH_BUTTON_WIDTH, BUTTON_HEIGHT)) {
            normalizeAndBlurHexInput();
            blurUsernameInput();
            startSkinFetch();
            return true;
        }

        // Clicking outside the text fields blurs them.
        normalizeAndBlurHexInput();
        blurUsernameInput();

        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && inside(mouseX, mouseY, pickerX(), pickerY(), PICKER_WIDTH, PICKER_HEIGHT)) {
            dragTarget = DragTarget.SATURATION_VALUE;
            updateSaturationValue(mouseX, mouseY);
            return true;
        }
        // The sliders accept clicks 4 pixels above and below the strip, and only the x position
        // matters.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && inside(mouseX, mouseY, pickerX(), hueY() - 4, PICKER_WIDTH, SLIDER_HEIGHT + 8)) {
            dragTarget = DragTarget.HUE;
            updateHue(mouseX);
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && inside(mouseX, mouseY, pickerX(), alphaY() - 4, PICKER_WIDTH, SLIDER_HEIGHT + 8)) {
            dragTarget = DragTarget.ALPHA;
            updateAlpha(mouseX);
            return true;
        }

        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && inside(mouseX, mouseY, undoButtonX(), historyButtonY(), HISTORY_BUTTON_WIDTH, HISTORY_BUTTON_HEIGHT)) {
            undoPixels();
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && inside(mouseX, mouseY, redoButtonX(), historyButtonY(), HISTORY_BUTTON_WIDTH, HISTORY_BUTTON_HEIGHT)) {
            redoPixels();
            return true;
        }

        // Either button starts a stroke: left paints the current colour and right erases. The
        // snapshot is taken before the first cell changes, so the whole drag undoes as one step.
        if ((event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT || event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT)
                && inside(mouseX, mouseY, canvasX(), canvasY(), CANVAS_SIZE, CANVAS_SIZE)) {
            dragTarget = DragTarget.CANVAS;
            paintErase = event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            beginCanvasStroke();
            paintPixel(mouseX, mouseY, paintErase);
            return true;
        }

        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && inside(mouseX, mouseY, resetX(), footerY(), resetWidth(), BUTTON_HEIGHT)) {
            // Reset restores the default image through the history path, so it can be undone. The
            // picker then moves to the first visible default colour.
            replacePixelsWithHistory(CustomTotemResourcePack.defaultPixels());
            loadColor(firstVisibleColor(pixels));
            syncHexInput();
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && inside(mouseX, mouseY, doneX(), footerY(), doneWidth(), BUTTON_HEIGHT)) {
            saveAndReturn();
            return true;
        }

        // Keep the modal editor from letting clicks fall through to widgets behind it.
        return true;
    }

    /**
     * Text drag-selection takes precedence. Otherwise motion goes to whichever region the press
     * captured. Canvas drags keep the paint or erase mode chosen at the press, whatever button the
     * drag event reports.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double offsetX, double offsetY) {
        if (event == null) {
            return super.mouseDragged(event, offsetX, offsetY);
        }

        float scale = ClientUiScale.fittedMultiplier(width, height, PANEL_WIDTH, PANEL_HEIGHT);
        double mouseX = ClientUiScale.logicalX(event.x(), width, scale);
        double mouseY = ClientUiScale.logicalY(event.y(), height, scale);

        // The selection extends from the anchor stored at mouse-down to the character boundary
        // under the pointer.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && selectingHexText && hexFocused && hexEditBox != null) {
            TextSelectionSupport.drag(hexEditBox, hexSelectionAnchor,
                    cursorPositionForMouse(hexEditBox, hexFieldX(), 8, mouseX));
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && selectingUsernameText && usernameFocused && usernameEditBox != null) {
            TextSelectionSupport.drag(usernameEditBox, usernameSelectionAnchor,
                    cursorPositionForMouse(usernameEditBox, usernameFieldX(), 8, mouseX));
            return true;
        }

        switch (dragTarget) {
            case NONE -> {
                return super.mouseDragged(event, offsetX, offsetY);
            }
            case SATURATION_VALUE -> updateSaturationValue(mouseX, mouseY);
            case HUE -> updateHue(mouseX);
            case ALPHA -> updateAlpha(mouseX);
            case CANVAS -> paintPixel(mouseX, mouseY, paintErase);
        }
        return true;
    }

    /**
     * A left release ends any text drag-selection first. Otherwise a release of any button ends a
     * captured drag, and a canvas drag commits its stroke to undo history before the target is
     * cleared.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && (selectingHexText || selectingUsernameText)) {
            selectingHexText = false;
            selectingUsernameText = false;
            return true;
        }
        if (dragTarget != DragTarget.NONE) {
            if (dragTarget == DragTarget.CANVAS) {
                finishCanvasStroke();
            }
            dragTarget = DragTarget.NONE;
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Ctrl+Z and Ctrl+Y undo and redo only while neither field is focused, so inside a field those
     * keys go to the EditBox. A focused field consumes every key, Escape included, which blurs the
     * field instead of reaching the base screen.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!hexFocused && !usernameFocused && event != null
                && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0) {
            if (event.key() == GLFW.GLFW_KEY_Z) {
                undoPixels();
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_Y) {
                redoPixels();
                return true;
            }
        }

        if (hexFocused && hexEditBox != null) {
            // Enter and Escape both commit the hex draft and blur the field.
            if (event != null && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
                normalizeAndBlurHexInput();
                return true;
            }
            if (event != null && event.key() == GLFW.GLFW_KEY_ESCAPE) {
                normalizeAndBlurHexInput();
                return true;
            }
            hexEditBox.keyPressed(event);
            return true;
        }

        if (usernameFocused && usernameEditBox != null) {
            // Enter in the username field blurs it and starts a fetch with the current text.
            if (event != null && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
                blurUsernameInput();
                startSkinFetch();
                return true;
            }
            if (event != null && event.key() == GLFW.GLFW_KEY_ESCAPE) {
                blurUsernameInput();
                return true;
            }
            usernameEditBox.keyPressed(event);
            return true;
        }

        return super.keyPressed(event);
    }

    /**
     * Typed characters go to the focused field, whose responder then filters them. With neither
     * field focused, the base screen handles them.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (hexFocused && hexEditBox != null) {
            hexEditBox.charTyped(event);
            return true;
        }
        if (usernameFocused && usernameEditBox != null) {
            usernameEditBox.charTyped(event);
            return true;
        }
        return super.charTyped(event);
    }

    /**
     * Closing saves in the same way as Done. If the save fails, the screen stays open and shows
     * the error.
     */
    @Override
    public void onClose() {
        saveAndReturn();
    }

    /**
     * Returning false means opening the editor does not pause a single-player game.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Writes one cell. The changed flag is raised only when the value really differs, so dragging
     * over cells that already hold the colour records nothing.
     */
    private void paintPixel(double mouseX, double mouseY, boolean erase) {
        if (!inside(mouseX, mouseY, canvasX(), canvasY(), CANVAS_SIZE, CANVAS_SIZE)) {
            return;
        }
        int px = Math.max(0, Math.min(15, (int) ((mouseX - canvasX()) / PIXEL_SIZE)));
        int py = Math.max(0, Math.min(15, (int) ((mouseY - canvasY()) / PIXEL_SIZE)));
        int index = py * 16 + px;
        // Erasing stores 0, a fully transparent cell.
        int replacement = erase ? 0 : currentArgb();
        if (pixels[index] != replacement) {
            pixels[index] = replacement;
            canvasStrokeChanged = true;
        }
    }

    private void beginCanvasStroke() {
        canvasStrokeStart = Arrays.copyOf(pixels, pixels.length);
        canvasStrokeChanged = false;
    }

    /**
     * Commits the current stroke as one undo entry. A stroke that painted cells back to their
     * original values adds nothing, and redo is cleared only when an entry is added. With no
     * stroke in progress it does nothing, so other history operations can call it first to flush a
     * pending stroke.
     */
    private void finishCanvasStroke() {
        if (canvasStrokeStart != null && canvasStrokeChanged && !Arrays.equals(canvasStrokeStart, pixels)) {
            pushHistory(undoHistory, canvasStrokeStart);
            redoHistory.clear();
        }
        canvasStrokeStart = null;
        canvasStrokeChanged = false;
    }

    /** Replaces the whole canvas, recording the previous state for undo. */
    private boolean replacePixelsWithHistory(int[] replacement) {
        // Anything other than a 256-element array is refused, and the canvas keeps its pixels.
        if (replacement == null || replacement.length != 256) {
            return false;
        }
        // A stroke in progress is committed and canvas capture dropped first. The old image's
        // stroke becomes its own undo step, and further drag motion cannot paint onto the new
        // image.
        finishCanvasStroke();
        if (dragTarget == DragTarget.CANVAS) {
            dragTarget = DragTarget.NONE;
        }
        // An identical replacement leaves both history stacks untouched.
        if (Arrays.equals(pixels, replacement)) {
            return false;
        }
        pushHistory(undoHistory, pixels);
        redoHistory.clear();
        // The caller's array is copied, so later changes to it cannot reach the canvas.
        pixels = Arrays.copyOf(replacement, replacement.length);
        return true;
    }

    private boolean canUndo() {
        return !undoHistory.isEmpty();
    }

    private boolean canRedo() {
        return !redoHistory.isEmpty();
    }

    /**
     * Pushes a copy of the current image onto the redo stack and makes the newest undo snapshot
     * current. That snapshot is already a private copy, so it becomes pixels directly.
     */
    private void undoPixels() {
        finishCanvasStroke();
        if (dragTarget == DragTarget.CANVAS) {
            dragTarget = DragTarget.NONE;
        }
        if (undoHistory.isEmpty()) {
            return;
        }
        pushHistory(redoHistory, pixels);
        pixels = undoHistory.removeLast();
    }

    private void redoPixels() {
        finishCanvasStroke();
        if (dragTarget == DragTarget.CANVAS) {
            dragTarget = DragTarget.NONE;
        }
        if (redoHistory.isEmpty()) {
            return;
        }
        pushHistory(undoHistory, pixels);
        pixels = redoHistory.removeLast();
    }

    /**
     * Stores a copy so later in-place painting cannot alter the snapshot, then trims from the
     * head. The 101st push drops the oldest entry.
     */
    private static void pushHistory(Deque<int[]> history, int[] state) {
        history.addLast(Arrays.copyOf(state, state.length));
        while (history.size() > HISTORY_LIMIT) {
            history.removeFirst();
        }
    }

    /**
     * Flushes any stroke and the hex draft so the saved image matches the screen, and passes a
     * copy to savePixels. It returns to the parent screen only when the save reports success.
     */
    private void saveAndReturn() {
        finishCanvasStroke();
        if (dragTarget == DragTarget.CANVAS) {
            dragTarget = DragTarget.NONE;
        }
        normalizeAndBlurHexInput();
        if (!CustomTotemResourcePack.savePixels(Arrays.copyOf(pixels, pixels.length))) {
            saveFailed = true;
            return;
        }

        saveFailed = false;
        if (minecraft != null && minecraft.gui != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Maps the pointer across 409 and 165 pixels and clamps, so dragging outside the picker pins
     * the values to its edges. An x offset of 204.5 gives saturation 0.5, and a y offset of 0
     * gives brightness 1. Changes under 0.0001 are ignored, so the hex text is only rewritten on a
     * real change.
     */
    private void updateSaturationValue(double mouseX, double mouseY) {
        float newSaturation = clamp01((float) ((mouseX - pickerX()) / Math.max(1.0D, PICKER_WIDTH - 1.0D)));
        float newBrightness = 1.0F - clamp01((float) ((mouseY - pickerY()) / Math.max(1.0D, PICKER_HEIGHT - 1.0D)));
        if (Math.abs(newSaturation - saturation) < 0.0001F && Math.abs(newBrightness - brightness) < 0.0001F) {
            return;
        }
        saturation = newSaturation;
        brightness = newBrightness;
        syncHexInput();
    }

    /**
     * Hue follows x alone. The 4-pixel margins of the hit area do not affect it.
     */
    private void updateHue(double mouseX) {
        float newHue = clamp01((float) ((mouseX - pickerX()) / Math.max(1.0D, PICKER_WIDTH - 1.0D)));
        if (Math.abs(newHue - hue) < 0.0001F) {
            return;
        }
        hue = newHue;
        syncHexInput();
    }

    private void updateAlpha(double mouseX) {
        float newAlpha = clamp01((float) ((mouseX - pickerX()) / Math.max(1.0D, PICKER_WIDTH - 1.0D)));
        if (Math.abs(newAlpha - alpha) < 0.0001F) {
            return;
        }
        alpha = newAlpha;
        syncHexInput();
    }

    /**
     * Responder for hex edits. It filters the draft to an optional leading '#' plus hex digits and
     * writes the result back. It applies the draft to the colour only when it parses as 6 or 8
     * digits. The text is not made canonical here, so '#00ff00' stays as typed until the field
     * loses focus.
     */
    private void onHexInputChanged(String value) {
        if (syncingHexInput) {
            return;
        }
        String sanitised = sanitiseHexDraft(value);
        if (!sanitised.equals(value) && hexEditBox != null) {
            // The caret is clamped to the shorter text before setValue, which may move it.
            int cursor = Math.min(hexEditBox.getCursorPosition(), sanitised.length());
            syncingHexInput = true;
            try {
                hexEditBox.setValue(sanitised);
                hexEditBox.setCursorPosition(cursor);
            } finally {
                syncingHexInput = false;
            }
        }

        Integer parsed = parseRgbaHex(sanitised);
        if (parsed != null) {
            loadColor(parsed);
        }
    }

    private void setHexFocused(boolean focused) {
        hexFocused = focused;
        if (!focused) {
            selectingHexText = false;
        }
        if (hexEditBox != null) {
            hexEditBox.setFocused(focused);
        }
    }

    /**
     * Applies a valid draft, then rewrites the field from the current colour: '#00ff00' becomes
     * '#00ff00ff'. An incomplete draft such as '#12' reverts to the previous colour's text.
     */
    private void normalizeAndBlurHexInput() {
        if (hexEditBox != null) {
            Integer parsed = parseRgbaHex(hexEditBox.getValue());
            if (parsed != null) {
                loadColor(parsed);
            }
            syncHexInput();
        }
        setHexFocused(false);
    }

    /**
     * Writes the canonical text for the current colour and moves the caret to the end. The
     * equality check leaves the caret and any selection alone when the text would not change.
     */
    private void syncHexInput() {
        if (hexEditBox == null) {
            return;
        }
        String nextValue = toRgbaHex(currentArgb());
        if (nextValue.equals(hexEditBox.getValue())) {
            return;
        }
        syncingHexInput = true;
        try {
            hexEditBox.setValue(nextValue);
            hexEditBox.setCursorPosition(nextValue.length());
        } finally {
            syncingHexInput = false;
        }
    }

    /** Returns the nearest caret boundary under the mouse in the unscaled field coordinate space. */
    private int cursorPositionForMouse(EditBox editBox, int fieldX, int textPadding, double mouseX) {
        // Scans the characters and returns the first whose horizontal midpoint lies right of the
        // pointer. With 'a' 6 pixels wide and 'ab' 12, an offset of 4 is past the first midpoint
        // of 3 but before the second, (6 + 12) / 2 = 9, so the caret goes to 1. Offsets left of
        // the text clamp to 0, and anything past the last midpoint returns the text length.
        if (editBox == null) {
            return 0;
        }
        String value = editBox.getValue();
        int relative = Math.max(0, (int) Math.floor(mouseX - fieldX - textPadding));
        for (int i = 0; i < value.length(); i++) {
            int midpoint = (font.width(value.substring(0, i)) + font.width(value.substring(0, i + 1))) / 2;
            if (relative < midpoint) {
                return i;
            }
        }
        return value.length();
    }

    /**
     * Rewrites the field only when filtering removed something, restoring the caret clamped to the
     * new length under the syncingUsernameInput guard.
     */
    private void onUsernameInputChanged(String value) {
        if (syncingUsernameInput || usernameEditBox == null) {
            return;
        }
        String sanitized = sanitizeUsernameDraft(value);
        if (sanitized.equals(value)) {
            return;
        }
        int cursor = Math.min(usernameEditBox.getCursorPosition(), sanitized.length());
        syncingUsernameInput = true;
        try {
            usernameEditBox.setValue(sanitized);
            usernameEditBox.setCursorPosition(cursor);
        } finally {
            syncingUsernameInput = false;
        }
    }

    /**
     * Keeps ASCII letters, digits and underscore, up to 16 characters: 'Steve-99!' becomes
     * 'Steve99'.
     */
    private static String sanitizeUsernameDraft(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(16);
        for (int index = 0; index < value.length() && result.length() < 16; index++) {
            char character = value.charAt(index);
            if (isJavaUsernameCharacter(character)) {
                result.append(character);
            }
        }
        return result.toString();
    }

    private static boolean isJavaUsernameCharacter(char character) {
        return character >= 'A' && character <= 'Z'
                || character >= 'a' && character <= 'z'
                || character >= '0' && character <= '9'
                || character == '_';
    }

    private void setUsernameFocused(boolean focused) {
        usernameFocused = focused;
        if (!focused) {
            selectingUsernameText = false;
        }
        if (usernameEditBox != null) {
            usernameEditBox.setFocused(focused);
        }
    }

    private void blurUsernameInput() {
        setUsernameFocused(false);
    }

    /**
     * Does nothing while a fetch is running. The trimmed name is checked locally first, and a
     * failing name sets INVALID without starting any work. supplyAsync with no executor runs the
     * fetch on the common fork-join pool.
     */
    private void startSkinFetch() {
        if (skinFetchFuture != null || usernameEditBox == null) {
            return;
        }

        String username = usernameEditBox.getValue() == null ? "" : usernameEditBox.getValue().trim();
        if (!TotemSkinGenerator.isValidJavaUsername(username)) {
            fetchState = FetchState.INVALID;
            fetchedPlayerName = "";
            return;
        }

        fetchState = FetchState.FETCHING;
        fetchedPlayerName = "";
        // The fetch runs off the client thread; the result is applied in tick().
        skinFetchFuture = CompletableFuture.supplyAsync(() -> TotemSkinGenerator.fetch(username));
    }

    /**
     * Only INVALID_USERNAME, NOT_FOUND and NO_SKIN get their own status. Every other failure
     * becomes FAILED, including the NETWORK value used for a null result.
     */
    private FetchState mapFailure(TotemSkinGenerator.Failure failure) {
        if (failure == TotemSkinGenerator.Failure.INVALID_USERNAME) {
            return FetchState.INVALID;
        }
        if (failure == TotemSkinGenerator.Failure.NOT_FOUND) {
            return FetchState.NOT_FOUND;
        }
        if (failure == TotemSkinGenerator.Failure.NO_SKIN) {
            return FetchState.NO_SKIN;
        }
        return FetchState.FAILED;
    }

    /**
     * The switch expression has no default and covers every FetchState, so adding a constant
     * requires a matching message here.
     */
    private String fetchStatusText() {
        return switch (fetchState) {
            case IDLE -> "";
            case FETCHING -> ModTranslations.tr("screen.custom_totem.fetching");
            case SUCCESS -> ModTranslations.tr("screen.custom_totem.fetch_success", fetchedPlayerName);
            case INVALID -> ModTranslations.tr("screen.custom_totem.fetch_invalid");
            case NOT_FOUND -> ModTranslations.tr("screen.custom_totem.fetch_not_found");
            case NO_SKIN -> ModTranslations.tr("screen.custom_totem.fetch_no_skin");
            case FAILED -> ModTranslations.tr("screen.custom_totem.fetch_failed");
        };
    }

    /**
     * Outcome of the most recent fetch attempt. It persists until the next attempt and drives both
     * the status text and its colour.
     */
    private enum FetchState {
        IDLE,
        FETCHING,
        SUCCESS,
        INVALID,
        NOT_FOUND,
        NO_SKIN,
        FAILED
    }

    /**
     * Splits ARGB into HSV floats and a 0..1 alpha without touching the hex field. Callers that
     * need the text updated call syncHexInput afterwards.
     */
    private void loadColor(int argb) {
        int red = argb >>> 16 & 0xFF;
        int green = argb >>> 8 & 0xFF;
        int blue = argb & 0xFF;
        float[] hsv = rgbToHsv(red, green, blue);
        hue = hsv[0];
        saturation = hsv[1];
        brightness = hsv[2];
        alpha = (argb >>> 24 & 0xFF) / 255.0F;
    }

    /**
     * Rebuilds ARGB from the floats. For example, alpha 0.5 becomes round(127.5) = 128, a top byte
     * of 0x80.
     */
    private int currentArgb() {
        int rgb = hsvToRgb(hue, saturation, brightness);
        return (Math.round(clamp01(alpha) * 255.0F) << 24) | rgb;
    }

    /**
     * Scans in row-major order and returns the first value whose alpha byte is non-zero,
     * translucent ones included. Null or all-transparent input yields the fixed opaque fallback.
     */
    private static int firstVisibleColor(int[] values) {
        if (values != null) {
            for (int value : values) {
                if ((value >>> 24 & 0xFF) > 0) {
                    return value;
                }
            }
        }
        return 0xFFD42F2F;
    }

    /**
     * Keeps a '#' only in first position and lowercases hex digits, dropping everything else, with
     * at most 9 characters in total: '#FG12' becomes '#f12'. Without a leading '#' nine digits can
     * remain, and parseRgbaHex rejects that length.
     */
    private static String sanitiseHexDraft(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(9);
        int start = 0;
        if (value.charAt(0) == '#') {
            result.append('#');
            start = 1;
        }
        for (int index = start; index < value.length() && result.length() < 9; index++) {
            char character = value.charAt(index);
            if (Character.digit(character, 16) >= 0) {
                result.append(Character.toLowerCase(character));
            }
        }
        return result.toString();
    }

    /**
     * Accepts 6 digits as RGB with alpha forced to 0xFF, or 8 digits read as red, green, blue then
     * alpha, and returns ARGB: '#ff000080' gives 0x80FF0000. Parsing into a long lets 8 digits
     * such as 'ffffffff' parse without overflowing an int.
     */
    private static Integer parseRgbaHex(String value) {
        if (value == null) {
            return null;
        }
        String digits = value.trim();
        if (digits.startsWith("#")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 6 && digits.length() != 8) {
            return null;
        }
        try {
            long parsed = Long.parseLong(digits, 16);
            int red = (int) ((parsed >>> (digits.length() == 8 ? 24 : 16)) & 0xFFL);
            int green = (int) ((parsed >>> (digits.length() == 8 ? 16 : 8)) & 0xFFL);
            int blue = (int) ((parsed >>> (digits.length() == 8 ? 8 : 0)) & 0xFFL);
            int alpha = digits.length() == 8 ? (int) (parsed & 0xFFL) : 0xFF;
            return (alpha << 24) | (red << 16) | (green << 8) | blue;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Formats ARGB as '#rrggbbaa' with alpha last, the order parseRgbaHex reads. Locale.ROOT keeps
     * the digits ASCII whatever the default locale.
     */
    private static String toRgbaHex(int argb) {
        int red = argb >>> 16 & 0xFF;
        int green = argb >>> 8 & 0xFF;
        int blue = argb & 0xFF;
        int alpha = argb >>> 24 & 0xFF;
        return String.format(Locale.ROOT, "#%02x%02x%02x%02x", red, green, blue, alpha);
    }

    /**
     * Six-sector HSV conversion. Hue is first reduced to its fractional part, so 1.0 wraps to red.
     * Example: hue 0.5, saturation 1, brightness 1 gives scaled 3, sector 3 and fraction 0, so r =
     * p = 0, g = q = 1 and b = 1, the value 0x00FFFF. The result has no alpha byte.
     */
    private static int hsvToRgb(float hue, float saturation, float brightness) {
        float h = hue - (float) Math.floor(hue);
        float scaled = h * 6.0F;
        int sector = (int) Math.floor(scaled);
        float fraction = scaled - sector;
        float p = brightness * (1.0F - saturation);
        float q = brightness * (1.0F - saturation * fraction);
        float t = brightness * (1.0F - saturation * (1.0F - fraction));
        float r;
        float g;
        float b;
        switch (Math.floorMod(sector, 6)) {
            case 0 -> {
                r = brightness;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = brightness;
                b = p;
            }
            case 2 -> {
                r = p;
                g = brightness;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = brightness;
            }
            case 4 -> {
                r = t;
                g = p;
                b = brightness;
            }
            default -> {
                r = brightness;
                g = p;
                b = q;
            }
        }
        return Math.round(clamp01(r) * 255.0F) << 16
                | Math.round(clamp01(g) * 255.0F) << 8
                | Math.round(clamp01(b) * 255.0F);
    }

    /**
     * Inverse of hsvToRgb, returning {hue, saturation, value} in 0..1. Greys have zero spread, so
     * their hue is 0, and black gets saturation 0. When red is the maximum the raw hue can be
     * negative: (255, 0, 128) gives (0 - 0.502) % 6 = -0.502, which divided by 6 is about -0.084,
     * and adding 1 yields about 0.916.
     */
    private static float[] rgbToHsv(int red, int green, int blue) {
        float r = red / 255.0F;
        float g = green / 255.0F;
        float b = blue / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h;
        if (delta <= 0.000001F) {
            h = 0.0F;
        } else if (max == r) {
            h = ((g - b) / delta) % 6.0F;
        } else if (max == g) {
            h = ((b - r) / delta) + 2.0F;
        } else {
            h = ((r - g) / delta) + 4.0F;
        }
        h /= 6.0F;
        if (h < 0.0F) {
            h += 1.0F;
        }
        return new float[]{h, max <= 0.000001F ? 0.0F : delta / max, max};
    }

    /**
     * A 5-pixel black bar with a 3-pixel white core, overhanging the slider by 4 pixels above and
     * below.
     */
    private void drawHandle(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x - 2, y - 4, x + 3, y + SLIDER_HEIGHT + 4, 0xFF000000);
        graphics.fill(x - 1, y - 3, x + 2, y + SLIDER_HEIGHT + 3, 0xFFFFFFFF);
    }

    /**
     * Fills the area with the darker shade, then overlays the lighter shade on cells whose column
     * plus row is odd. Cells at the right and bottom are clipped when the size is not a multiple
     * of the cell, as with the 7-pixel checker over the 410 by 14 slider.
     */
    private void drawCheckerboard(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int cell) {
        graphics.fill(x, y, x + width, y + height, 0xFF252525);
        for (int yy = 0; yy < height; yy += cell) {
            for (int xx = 0; xx < width; xx += cell) {
                if ((((xx / cell) + (yy / cell)) & 1) != 0) {
                    graphics.fill(x + xx, y + yy, x + Math.min(width, xx + cell), y + Math.min(height, yy + cell), 0xFF3A3A3A);
                }
            }
        }
    }

    /**
     * Replaces the top byte and keeps the RGB: forceAlpha(0x20FF0000, 0x80) gives 0x80FF0000.
     */
    private static int forceAlpha(int argb, int alphaByte) {
        return ((alphaByte & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Fills one horizontal span per row, with half-width floor(sqrt(r² - dy²)). With radius 11,
     * the middle row spans 23 pixels and the top and bottom rows one pixel each.
     */
    private static void drawCircle(GuiGraphicsExtractor graphics, int centerX, int centerY, int radius, int color) {
        for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            int halfWidth = (int) Math.floor(Math.sqrt(radius * radius - offsetY * offsetY));
            graphics.fill(centerX - halfWidth, centerY + offsetY, centerX + halfWidth + 1, centerY + offsetY + 1, color);
        }
    }

    /**
     * Plots just the two end pixels of each row span computed as in drawCircle.
     */
    private static void drawCircleOutline(GuiGraphicsExtractor graphics, int centerX, int centerY, int radius, int color) {
        for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            int halfWidth = (int) Math.floor(Math.sqrt(radius * radius - offsetY * offsetY));
            graphics.fill(centerX - halfWidth, centerY + offsetY, centerX - halfWidth + 1, centerY + offsetY + 1, color);
            graphics.fill(centerX + halfWidth, centerY + offsetY, centerX + halfWidth + 1, centerY + offsetY + 1, color);
        }
    }

    /**
     * Hover switches the fill and border colours. The label is trimmed to 8 pixels less than the
     * width and centred horizontally.
     */
    private void drawButton(GuiGraphicsExtractor graphics, int x, int y, int width, String label, boolean hovered, HudTheme theme) {
        graphics.fill(x + 1, y + 1, x + width - 1, y + BUTTON_HEIGHT - 1,
                hovered ? theme.slotBackground() : theme.keyBackground());
        theme.outline(graphics, x, y, width, BUTTON_HEIGHT, hovered ? theme.accent() : theme.disabledBorder());
        String fitted = fit(label, width - 8);
        graphics.text(font, fitted, x + (width - font.width(fitted)) / 2, y + 8, theme.textPrimary(), false);
    }

    private void renderHistoryButton(GuiGraphicsExtractor graphics, int x, int y, Identifier iconTexture, String label,
                                     boolean enabled, boolean hovered, HudTheme theme) {
        // Translates to the button corner and halves the scale, so the code below works in the
        // 48x40 base frame. The 24-pixel icon ends up 12 pixels on screen, and the label at base y
        // 28 sits 14 pixels down.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            pose.scale(HISTORY_VISUAL_SCALE, HISTORY_VISUAL_SCALE);
            // Center the 24x24 icon horizontally within the 48-wide frame.
            int iconX = (HISTORY_BASE_WIDTH - HISTORY_BASE_ICON_SIZE) / 2;
            graphics.blit(RenderPipelines.GUI_TEXTURED, iconTexture,
                    iconX, 0,
                    0.0F, 0.0F,
                    HISTORY_BASE_ICON_SIZE, HISTORY_BASE_ICON_SIZE,
                    HISTORY_BASE_ICON_SIZE, HISTORY_BASE_ICON_SIZE,
                    HISTORY_BASE_ICON_SIZE, HISTORY_BASE_ICON_SIZE);
            // Disabled takes priority over hovered: an empty stack is greyed even under the
            // pointer.
            int textColor = !enabled ? 0xFF667085 : hovered ? theme.accent() : theme.textPrimary();
            String fitted = fit(label, HISTORY_BASE_WIDTH);
            graphics.text(font, fitted, (HISTORY_BASE_WIDTH - font.width(fitted)) / 2, 28, textColor, false);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it drops trailing characters until the text
     * plus '...' fits, ending with just '...' if nothing fits. Null yields an empty string.
     */
    private String fit(String text, int width) {
        if (text == null || font.width(text) <= width) {
            return text == null ? "" : text;
        }
        String value = text;
        while (!value.isEmpty() && font.width(value + "...") > width) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    /**
     * Centres the panel in the screen. The other position helpers all chain back to panelX and
     * panelY.
     */
    private int panelX() {
        return (width - PANEL_WIDTH) / 2;
    }

    private int panelY() {
        return (height - PANEL_HEIGHT) / 2;
    }

    private int pickerX() {
        return panelX() + 18;
    }

    private int pickerY() {
        return panelY() + 56;
    }

    /**
     * Vertical stack below the picker: hue at panelY + 240, alpha at panelY + 270, footer at
     * panelY + 306, generator title at panelY + 341, username row at panelY + 363 and status at
     * panelY + 390, all inside the 430-high panel.
     */
    private int hueY() {
        return pickerY() + PICKER_HEIGHT + 18;
    }

    private int alphaY() {
        return hueY() + SLIDER_HEIGHT + 16;
    }

    private int footerY() {
        return alphaY() + SLIDER_HEIGHT + 22;
    }

    private int generatorTitleY() {
        return footerY() + BUTTON_HEIGHT + 13;
    }

    private int usernameFieldY() {
        return generatorTitleY() + 22;
    }

    private int generatorStatusY() {
        return usernameFieldY() + BUTTON_HEIGHT + 5;
    }

    private int usernameFieldX() {
        return pickerX();
    }

    /**
     * The username field and Fetch button share the picker width: 410 - 74 - 8 = 328 for the
     * field, with Fetch starting at pickerX + 336.
     */
    private int usernameFieldWidth() {
        return PICKER_WIDTH - FETCH_BUTTON_WIDTH - USERNAME_FIELD_GAP;
    }

    private int fetchX() {
        return usernameFieldX() + usernameFieldWidth() + USERNAME_FIELD_GAP;
    }

    /**
     * Footer row from left to right: swatch at panelX + 14, hex field from 43 to 213, Reset from
     * 220, Done from 294, undo from 376 and redo from 404, ending at panelX + 428 in line with the
     * picker.
     */
    private int hexFieldX() {
        return panelX() + 43;
    }

    private int hexFieldWidth() {
        return HEX_FIELD_WIDTH;
    }

    private int resetX() {
        return hexFieldX() + hexFieldWidth() + USERNAME_FIELD_GAP - 1;
    }

    private int resetWidth() {
        return RESET_BUTTON_WIDTH;
    }

    private int doneX() {
        return resetX() + resetWidth() + 6;
    }

    private int doneWidth() {
        return DONE_BUTTON_WIDTH;
    }

    /**
     * The canvas sits on the right at panelX + 450, panelY + 76. Its 288 pixels end 22 pixels
     * short of the panel's right edge and at panelY + 364 vertically.
     */
    private int canvasX() {
        return panelX() + PANEL_WIDTH - CANVAS_SIZE - 22;
    }

    private int canvasY() {
        return panelY() + 76;
    }

    /**
     * One pixel lower than the footer row, so the 20-pixel history buttons sit inside the 22-pixel
     * button band.
     */
    private int historyButtonY() {
        return footerY() + 1;
    }

    private int undoButtonX() {
        return doneX() + doneWidth() + HISTORY_DONE_GAP;
    }

    private int redoButtonX() {
        return undoButtonX() + HISTORY_BUTTON_WIDTH + HISTORY_BUTTON_GAP;
    }

    /**
     * Half-open test: left and top edges count as inside, right and bottom edges do not, so
     * adjacent regions never both claim a point.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Region owning the current drag. A single value means only one of the picker, the sliders or
     * the canvas can be dragged at a time.
     */
    private enum DragTarget {
        NONE,
        SATURATION_VALUE,
        HUE,
        ALPHA,
        CANVAS
    }
}
