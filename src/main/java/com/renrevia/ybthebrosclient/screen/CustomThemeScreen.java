/*
 * A modal colour picker that edits the custom HUD theme colour as hue, saturation, brightness and
 * alpha, and switches the client or a given module to the CUSTOM theme when it opens. Mouse
 * presses pick a control and drags keep updating it. Each change rebuilds an ARGB value, passes it
 * to ConfigManager.setCustomThemeArgb and rewrites a hex text field. Typed hex goes the other way:
 * it is cleaned, parsed and loaded back into the HSV fields. ConfigManager.save runs when a drag
 * ends, on Done and on close. Drawing happens in a fixed logical panel scaled by ClientUiScale, so
 * every mouse position is converted to logical coordinates before hit tests.
 */
package com.renrevia.ybthebrosclient.screen;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class CustomThemeScreen extends Screen {
    /**
     * Logical panel size; every position below is derived from panelX/panelY, and uiScale fits
     * this rectangle to the window.
     */
    private static final int PANEL_WIDTH = 382;
    private static final int PANEL_HEIGHT = 304;
    private static final int PICKER_WIDTH = 354;
    private static final int PICKER_HEIGHT = 148;
    private static final int SLIDER_HEIGHT = 14;
    private static final int BUTTON_HEIGHT = 22;
    /**
     * Cell size of the saturation/value square: 354 by 148 at step 4 gives 89 columns and 37 rows
     * of fills, with the last column clipped to 2 px wide.
     */
    private static final int GRID_STEP = 4;

    private final Screen parent;
    private final HudModule targetModule;

    /**
     * The edited colour lives only as these four floats, each kept in 0..1; currentArgb builds
     * ARGB from them and loadColor sets them from ARGB.
     */
    private float hue;
    private float saturation;
    private float brightness;
    private float alpha;
    /**
     * Which control the current left-button drag adjusts, so the drag keeps updating it after the
     * pointer leaves that control's area.
     */
    private DragTarget dragTarget = DragTarget.NONE;
    private EditBox hexEditBox;
    /**
     * Whether keys and characters are routed to the hex box; the screen tracks this itself because
     * it draws the box's border, text and cursor.
     */
    private boolean hexFocused;
    /**
     * True between a press in the hex field and the matching left release, while drags extend the
     * text selection from hexSelectionAnchor.
     */
    private boolean selectingHexText;
    private int hexSelectionAnchor;
    /**
     * Set while the screen writes to the hex box itself, so onHexInputChanged ignores those writes
     * instead of parsing them back into the colour.
     */
    private boolean syncingHexInput;

    public CustomThemeScreen(Screen parent, HudModule targetModule) {
        super(Component.literal("RenreVia Custom Theme"));
        this.parent = parent;
        this.targetModule = targetModule;
        // Loads the saved colour into the HSV fields before init, so the first render and the hex
        // text start from it.
        loadColor(ConfigManager.customThemeArgb());
    }

    @Override
    protected void init() {
        super.init();
        if (minecraft != null && minecraft.mouseHandler != null) {
            // Frees the cursor so the picker can be used with the mouse.
            minecraft.mouseHandler.releaseMouse();
        }
        // Opening the picker makes the custom colour take effect, for the whole client when no
        // module is given, otherwise for that module alone.
        applyTargetTheme();

        // The box shares the hex field's rectangle so its cursor and selection line up with the
        // text drawn in renderFooter. It is not added to the screen's widgets here, which is why
        // this screen forwards keys and characters and paints the box itself.
        hexEditBox = new EditBox(font, hexFieldX(), footerY(), hexFieldWidth(), BUTTON_HEIGHT,
                Component.literal("HEX"));
        // Nine characters fit a '#' plus eight hex digits (rrggbbaa).
        hexEditBox.setMaxLength(9);
        hexEditBox.setBordered(false);
        hexEditBox.setCanLoseFocus(true);
        hexEditBox.setTextColor(0xFFF5F7FA);
        hexEditBox.setResponder(this::onHexInputChanged);
        syncHexInput();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (graphics == null || font == null) {
            return;
        }

        // Dims the whole window in real pixels before the scaled transform is pushed.
        graphics.fill(0, 0, width, height, 0x88000000);
        float uiScale = uiScale();
        // Converts the raw mouse position into the scaled panel's coordinates so hover checks
        // match what is drawn.
        int logicalMouseX = ClientUiScale.logicalX(mouseX, width, uiScale);
        int logicalMouseY = ClientUiScale.logicalY(mouseY, height, uiScale);

        int panelX = panelX();
        int panelY = panelY();
        int accent = currentArgb();

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The finally block keeps the pose stack balanced even if a draw call throws.
        try {
            ClientUiScale.apply(pose, width, height, uiScale);
            graphics.fill(panelX + 1, panelY + 1, panelX + PANEL_WIDTH - 1, panelY + PANEL_HEIGHT - 1, 0xF2080A0E);
            graphics.outline(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, forceAlpha(accent, 0xFF));
            graphics.text(font, ModTranslations.tr("screen.custom_theme.title"), panelX + 14, panelY + 10, 0xFFF5F7FA, true);
            graphics.text(font, ModTranslations.tr("screen.custom_theme.subtitle"), panelX + 14, panelY + 24,
                    0xFF98A6BA, false);

            renderSaturationValue(graphics);
            renderHueSlider(graphics);
            renderAlphaSlider(graphics);
            renderFooter(graphics, logicalMouseX, logicalMouseY);
        } finally {
            pose.popMatrix();
        }
    }

    private void renderSaturationValue(GuiGraphicsExtractor graphics) {
        int x = pickerX();
        int y = pickerY();
        for (int cellY = 0; cellY < PICKER_HEIGHT; cellY += GRID_STEP) {
            // Brightness runs from 1 at the top row down; with 147 as divisor the last row at
            // cellY 144 gets about 0.02, not exactly 0.
            float value = 1.0f - ((float) cellY / Math.max(1, PICKER_HEIGHT - 1));
            int cellBottom = Math.min(PICKER_HEIGHT, cellY + GRID_STEP);
            for (int cellX = 0; cellX < PICKER_WIDTH; cellX += GRID_STEP) {
                // Saturation rises left to right, matching the mapping in updateSaturationValue so
                // a click lands on the cell it shows.
                float cellSaturation = (float) cellX / Math.max(1, PICKER_WIDTH - 1);
                int rgb = hsvToRgb(hue, cellSaturation, value);
                int cellRight = Math.min(PICKER_WIDTH, cellX + GRID_STEP);
                graphics.fill(x + cellX, y + cellY, x + cellRight, y + cellBottom, 0xFF000000 | (rgb & 0x00FFFFFF));
            }
        }
        graphics.outline(x, y, PICKER_WIDTH, PICKER_HEIGHT, 0xFF384252);

        // Inverse of updateSaturationValue: saturation 0.5 puts the marker at x + 177 (0.5 × 353
        // rounded), brightness 1 at the top edge.
        int markerX = x + Math.round(saturation * (PICKER_WIDTH - 1));
        int markerY = y + Math.round((1.0f - brightness) * (PICKER_HEIGHT - 1));
        drawSelector(graphics, markerX, markerY);
    }

    private void renderHueSlider(GuiGraphicsExtractor graphics) {
        int x = pickerX();
        int y = hueY();
        // Draws the hue strip in 2 px columns at full saturation and brightness, from hue 0 at the
        // left edge to almost 1 at the right edge.
        for (int column = 0; column < PICKER_WIDTH; column += 2) {
            float columnHue = (float) column / Math.max(1, PICKER_WIDTH - 1);
            int rgb = hsvToRgb(columnHue, 1.0f, 1.0f);
            graphics.fill(x + column, y, x + Math.min(PICKER_WIDTH, column + 2), y + SLIDER_HEIGHT, 0xFF000000 | (rgb & 0x00FFFFFF));
        }
        graphics.outline(x, y, PICKER_WIDTH, SLIDER_HEIGHT, 0xFF384252);
        int handleX = x + Math.round(hue * (PICKER_WIDTH - 1));
        drawSliderHandle(graphics, handleX, y, SLIDER_HEIGHT);
    }

    private void renderAlphaSlider(GuiGraphicsExtractor graphics) {
        int x = pickerX();
        int y = alphaY();
        // Checkerboard first, so the translucent alpha ramp drawn over it shows how transparent
        // each column is.
        drawCheckerboard(graphics, x, y, PICKER_WIDTH, SLIDER_HEIGHT, 5);
        int rgb = hsvToRgb(hue, saturation, brightness) & 0x00FFFFFF;
        for (int column = 0; column < PICKER_WIDTH; column += 2) {
            // Column alpha rises linearly from 0; column 176 gives round(255 × 176 / 353) = 127.
            int columnAlpha = Math.round(255.0f * column / Math.max(1, PICKER_WIDTH - 1));
            int argb = (columnAlpha << 24) | rgb;
            graphics.fill(x + column, y, x + Math.min(PICKER_WIDTH, column + 2), y + SLIDER_HEIGHT, argb);
        }
        graphics.outline(x, y, PICKER_WIDTH, SLIDER_HEIGHT, 0xFF384252);
        int handleX = x + Math.round(alpha * (PICKER_WIDTH - 1));
        drawSliderHandle(graphics, handleX, y, SLIDER_HEIGHT);
    }

    private void renderFooter(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int panelX = panelX();
        int footerY = footerY();
        int accent = currentArgb();

        int previewX = panelX + 14;
        drawCircle(graphics, previewX + 11, footerY + 11, 11, forceAlpha(accent, 0xFF));
        drawCircleOutline(graphics, previewX + 11, footerY + 11, 11, 0xFFFFFFFF);

        int hexX = hexFieldX();
        int hexWidth = hexFieldWidth();
        // Focused fields take the current colour at full opacity as their border, so a nearly
        // transparent colour still shows.
        int fieldBorder = hexFocused ? forceAlpha(accent, 0xFF) : 0xFF384252;
        graphics.fill(hexX + 1, footerY + 1, hexX + hexWidth - 1, footerY + BUTTON_HEIGHT - 1, 0xEE090C10);
        graphics.outline(hexX, footerY, hexWidth, BUTTON_HEIGHT, fieldBorder);
        // Shows the box's live text so partial input stays visible; without a box it falls back to
        // the formatted current colour.
        String displayedHex = hexEditBox == null ? toRgbaHex(accent) : hexEditBox.getValue();
        if (hexFocused && hexEditBox != null && !displayedHex.isEmpty()) {
            TextSelectionSupport.renderSelection(graphics, font, hexEditBox, displayedHex,
                    hexX + 8, footerY + 5, footerY + BUTTON_HEIGHT - 5, hexX + hexWidth - 34, forceAlpha(accent, 0x80));
        }
        graphics.text(font, displayedHex, hexX + 8, footerY + 7, 0xFFF5F7FA, false);
        graphics.text(font, ModTranslations.tr("screen.custom_theme.hex"), hexX + hexWidth - 28, footerY + 7,
                0xFF98A6BA, false);
        if (hexFocused && hexEditBox != null && hexEditBox.getHighlighted().isEmpty()
                && (System.currentTimeMillis() / 450L & 1L) == 0L) {
            // Clamps the cursor index into the displayed text before taking a substring, then caps
            // its x so it never overlaps the label.
            int cursorPosition = Math.max(0, Math.min(hexEditBox.getCursorPosition(), displayedHex.length()));
            int cursorX = hexX + 8 + font.width(displayedHex.substring(0, cursorPosition));
            int maximumCursorX = hexX + hexWidth - 34;
            cursorX = Math.min(cursorX, maximumCursorX);
            graphics.fill(cursorX, footerY + 5, cursorX + 1, footerY + BUTTON_HEIGHT - 5, 0xFFF5F7FA);
        }

        drawButton(graphics, resetX(), footerY, resetWidth(), ModTranslations.tr("screen.custom_theme.reset"),
                inside(mouseX, mouseY, resetX(), footerY, resetWidth(), BUTTON_HEIGHT), accent);
        drawButton(graphics, doneX(), footerY, doneWidth(), ModTranslations.tr("screen.custom_theme.done"),
                inside(mouseX, mouseY, doneX(), footerY, doneWidth(), BUTTON_HEIGHT), accent);
    }

    private void drawButton(GuiGraphicsExtractor graphics, int x, int y, int width, String label, boolean hovered,
                            int accent) {
        // Hovered buttons get a darkened copy of the accent (28% of each channel) instead of the
        // fixed dark fill.
        graphics.fill(x + 1, y + 1, x + width - 1, y + BUTTON_HEIGHT - 1, hovered ? tintedBackground(accent, 0.28f) : 0xEE0A0D13);
        graphics.outline(x, y, width, BUTTON_HEIGHT, hovered ? forceAlpha(accent, 0xFF) : 0xFF384252);
        String fitted = fitText(label, width - 8);
        graphics.text(font, fitted, x + (width - font.width(fitted)) / 2, y + 7, 0xFFF5F7FA, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Only the left button is handled here; other buttons, or a null event, go to the default
        // handling.
        if (event == null || event.button() != 0) {
            return super.mouseClicked(event, doubled);
        }
        float uiScale = uiScale();
        double mouseX = ClientUiScale.logicalX(event.x(), width, uiScale);
        double mouseY = ClientUiScale.logicalY(event.y(), height, uiScale);
        // A press in the hex field focuses it and collapses the selection at the clicked
        // character. That character also becomes the anchor for a drag selection.
        if (inside(mouseX, mouseY, hexFieldX(), footerY(), hexFieldWidth(), BUTTON_HEIGHT)) {
            setHexFocused(true);
            if (hexEditBox != null) {
                int position = cursorPositionForMouse(mouseX);
                TextSelectionSupport.collapse(hexEditBox, position);
                hexSelectionAnchor = position;
                selectingHexText = true;
            }
            return true;
        }
        // Any other left press first commits valid hex text and drops focus, so the controls below
        // act on the committed colour.
        normalizeAndBlurHexInput();
        if (inside(mouseX, mouseY, pickerX(), pickerY(), PICKER_WIDTH, PICKER_HEIGHT)) {
            dragTarget = DragTarget.SATURATION_VALUE;
            updateSaturationValue(mouseX, mouseY);
            return true;
        }
        // Sliders accept presses 4 px beyond each edge (a 362 by 22 area), which makes thin strips
        // easier to grab; updateHue clamps the overshoot.
        if (insidePaddedSlider(mouseX, mouseY, hueY())) {
            dragTarget = DragTarget.HUE;
            updateHue(mouseX);
            return true;
        }
        if (insidePaddedSlider(mouseX, mouseY, alphaY())) {
            dragTarget = DragTarget.ALPHA;
            updateAlpha(mouseX);
            return true;
        }
        if (inside(mouseX, mouseY, resetX(), footerY(), resetWidth(), BUTTON_HEIGHT)) {
            // Reset restores ConfigManager's default, then reloads it and rewrites the hex text
            // from the stored value.
            ConfigManager.resetCustomThemeColor();
            loadColor(ConfigManager.customThemeArgb());
            syncHexInput();
            return true;
        }
        if (inside(mouseX, mouseY, doneX(), footerY(), doneWidth(), BUTTON_HEIGHT)) {
            // Done saves before leaving; colours applied while dragging or typing are only
            // persisted by a save call like this one.
            ConfigManager.save();
            returnToParent();
            return true;
        }
        // Left presses anywhere else are consumed, so they never reach the default screen
        // handling.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys go to the hex box only while it has focus, and fall through to the default handling
        // when the box does not use them.
        if (hexFocused && hexEditBox != null && hexEditBox.keyPressed(event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (hexFocused && hexEditBox != null && hexEditBox.charTyped(event)) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double offsetX, double offsetY) {
        if (event == null) {
            return super.mouseDragged(event, offsetX, offsetY);
        }
        float uiScale = uiScale();
        double mouseX = ClientUiScale.logicalX(event.x(), width, uiScale);
        double mouseY = ClientUiScale.logicalY(event.y(), height, uiScale);
        // An active text selection takes precedence over colour drags, and the selection is
        // extended from the anchor to the character under the pointer.
        if (event.button() == 0 && selectingHexText && hexFocused && hexEditBox != null) {
            TextSelectionSupport.drag(hexEditBox, hexSelectionAnchor, cursorPositionForMouse(mouseX));
            return true;
        }
        if (dragTarget == DragTarget.NONE) {
            return super.mouseDragged(event, offsetX, offsetY);
        }
        switch (dragTarget) {
            // Every drag step recomputes from the absolute pointer position, not from the offsets,
            // so the handle tracks the pointer exactly.
            case SATURATION_VALUE -> updateSaturationValue(mouseX, mouseY);
            case HUE -> updateHue(mouseX);
            case ALPHA -> updateAlpha(mouseX);
            default -> {}
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing after a text selection only ends the selection; it does not save.
        if (event != null && event.button() == 0 && selectingHexText) {
            selectingHexText = false;
            return true;
        }
        // Ending a colour drag persists the colour once, instead of saving on every drag step.
        if (event != null && dragTarget != DragTarget.NONE) {
            dragTarget = DragTarget.NONE;
            ConfigManager.save();
            return true;
        }
        return super.mouseReleased(event);
    }

    private void updateSaturationValue(double mouseX, double mouseY) {
        // Maps pointer x to saturation across 353 px; a pointer at pickerX + 100 gives 100 / 353 ≈
        // 0.283. Y is inverted so the top edge means full brightness.
        saturation = clamp01((float) ((mouseX - pickerX()) / Math.max(1.0, PICKER_WIDTH - 1)));
        brightness = 1.0f - clamp01((float) ((mouseY - pickerY()) / Math.max(1.0, PICKER_HEIGHT - 1)));
        applyLiveColor();
    }

    private void updateHue(double mouseX) {
        hue = clamp01((float) ((mouseX - pickerX()) / Math.max(1.0, PICKER_WIDTH - 1)));
        applyLiveColor();
    }

    private void updateAlpha(double mouseX) {
        alpha = clamp01((float) ((mouseX - pickerX()) / Math.max(1.0, PICKER_WIDTH - 1)));
        applyLiveColor();
    }

    /**
     * Pushes each drag step to the configured theme straight away, then rewrites the hex text so
     * field and sliders agree.
     */
    private void applyLiveColor() {
        ConfigManager.setCustomThemeArgb(currentArgb(), false);
        syncHexInput();
    }

    private void onHexInputChanged(String value) {
        // Skips changes that come from the screen's own setValue calls.
        if (syncingHexInput) {
            return;
        }
        String sanitised = sanitiseHexDraft(value);
        // When cleaning changed the text, the box is rewritten under the guard and the cursor is
        // clamped to the shorter text.
        if (!sanitised.equals(value) && hexEditBox != null) {
            int cursor = Math.min(hexEditBox.getCursorPosition(), sanitised.length());
            syncingHexInput = true;
            try {
                hexEditBox.setValue(sanitised);
                hexEditBox.setCursorPosition(cursor);
            } finally {
                syncingHexInput = false;
            }
        }
        // Drafts that are not yet 6 or 8 digits parse to null and leave the colour unchanged, so
        // typing one digit at a time is harmless.
        Integer parsed = parseRgbaHex(sanitised);
        if (parsed == null) {
            return;
        }
        // The text is not rewritten here, so the user's draft stays as typed; it is only
        // reformatted on blur.
        loadColor(parsed);
        ConfigManager.setCustomThemeArgb(currentArgb(), false);
    }

    private void setHexFocused(boolean focused) {
        hexFocused = focused;
        // Losing focus also ends any selection drag, so a later drag cannot extend a stale
        // selection.
        if (!hexFocused) {
            selectingHexText = false;
        }
        if (hexEditBox != null) {
            hexEditBox.setFocused(focused);
        }
    }

    /**
     * Commits the hex draft if it parses, then always rewrites the box with the canonical form.
     * For example, "#ff0000" becomes "#ff0000ff", and an invalid draft reverts to the current
     * colour.
     */
    private void normalizeAndBlurHexInput() {
        if (hexEditBox != null) {
            Integer parsed = parseRgbaHex(hexEditBox.getValue());
            if (parsed != null) {
                loadColor(parsed);
                ConfigManager.setCustomThemeArgb(currentArgb(), false);
            }
            syncHexInput();
        }
        setHexFocused(false);
    }

    /**
     * Writes the current colour as eight lowercase digits and puts the cursor at the end; the flag
     * stops the responder from re-parsing it.
     */
    private void syncHexInput() {
        if (hexEditBox == null) {
            return;
        }
        syncingHexInput = true;
        try {
            hexEditBox.setValue(toRgbaHex(currentArgb()));
            hexEditBox.setCursorPosition(hexEditBox.getValue().length());
        } finally {
            syncingHexInput = false;
        }
    }

    private void applyTargetTheme() {
        if (targetModule == null) {
            ConfigManager.setClientTheme(HudTheme.CUSTOM, true);
        } else {
            ConfigManager.setModuleTheme(targetModule, HudTheme.CUSTOM);
        }
    }

    private static int hsvToRgb(float hue, float saturation, float brightness) {
        // Wraps hue into 0..1 so 1.0 maps back to red. For example hue 0.5, saturation 1,
        // brightness 1 gives scaled 3, sector 3, fraction 0, p=0, q=1, and so 0x00FFFF.
        float normalizedHue = hue - (float) Math.floor(hue);
        float scaled = normalizedHue * 6.0f;
        int sector = (int) Math.floor(scaled);
        float fraction = scaled - sector;
        float p = brightness * (1.0f - saturation);
        float q = brightness * (1.0f - saturation * fraction);
        float t = brightness * (1.0f - saturation * (1.0f - fraction));
        float red;
        float green;
        float blue;
        // floorMod keeps the sector in 0..5 even if floating-point rounding gives a negative or
        // sixth sector.
        switch (Math.floorMod(sector, 6)) {
            case 0 -> {
                red = brightness;
                green = t;
                blue = p;
            }
            case 1 -> {
                red = q;
                green = brightness;
                blue = p;
            }
            case 2 -> {
                red = p;
                green = brightness;
                blue = t;
            }
            case 3 -> {
                red = p;
                green = q;
                blue = brightness;
            }
            case 4 -> {
                red = t;
                green = p;
                blue = brightness;
            }
            default -> {
                red = brightness;
                green = p;
                blue = q;
            }
        }
        // Clamping before scaling keeps each channel in 0..255 so the shifts cannot spill into a
        // neighbouring byte.
        int redByte = Math.round(clamp01(red) * 255.0f);
        int greenByte = Math.round(clamp01(green) * 255.0f);
        int blueByte = Math.round(clamp01(blue) * 255.0f);
        return (redByte << 16) | (greenByte << 8) | blueByte;
    }

    /**
     * Returns {hue, saturation, brightness}, each in 0..1, from 0..255 channels; pure blue
     * (0,0,255) gives hue 4/6 ≈ 0.667, saturation 1, brightness 1.
     */
    private static float[] rgbToHsv(int red, int green, int blue) {
        float redValue = red / 255.0f;
        float greenValue = green / 255.0f;
        float blueValue = blue / 255.0f;
        float maximum = Math.max(redValue, Math.max(greenValue, blueValue));
        float minimum = Math.min(redValue, Math.min(greenValue, blueValue));
        float delta = maximum - minimum;

        float hueValue;
        // Greys have no defined hue, so hue is set to 0; loading a grey therefore moves the hue
        // handle to the left end.
        if (delta <= 0.000001f) {
            hueValue = 0.0f;
        } else if (maximum == redValue) {
            // Java's % keeps the sign, so magenta-leaning reds go negative: (255,0,128) gives
            // about -0.502, then -0.084 after dividing by 6, and 0.916 after the wrap below.
            hueValue = ((greenValue - blueValue) / delta) % 6.0f;
        } else if (maximum == greenValue) {
            hueValue = ((blueValue - redValue) / delta) + 2.0f;
        } else {
            hueValue = ((redValue - greenValue) / delta) + 4.0f;
        }
        hueValue /= 6.0f;
        if (hueValue < 0.0f) {
            hueValue += 1.0f;
        }
        float saturationValue = maximum <= 0.000001f ? 0.0f : delta / maximum;
        return new float[] {hueValue, saturationValue, maximum};
    }

    /**
     * Splits ARGB into channels and converts them through rgbToHsv. Round-tripping can shift a
     * channel by rounding and loses hue for greys, so currentArgb may differ slightly from the
     * value loaded.
     */
    private void loadColor(int argb) {
        int red = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int blue = argb & 0xFF;
        float[] hsv = rgbToHsv(red, green, blue);
        hue = hsv[0];
        saturation = hsv[1];
        brightness = hsv[2];
        alpha = ((argb >>> 24) & 0xFF) / 255.0f;
    }

    private int currentArgb() {
        int rgb = hsvToRgb(hue, saturation, brightness) & 0x00FFFFFF;
        // Alpha 0.5 rounds to 128, so a half-transparent value written out and reloaded comes back
        // as 128 / 255 ≈ 0.502.
        int alphaByte = Math.round(clamp01(alpha) * 255.0f);
        return (alphaByte << 24) | rgb;
    }

    @Override
    public void onClose() {
        // Closing commits any valid hex draft before saving, so a typed colour is not lost when
        // the screen is dismissed by key.
        normalizeAndBlurHexInput();
        ConfigManager.save();
        returnToParent();
    }

    private void returnToParent() {
        if (minecraft != null && minecraft.gui != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private float uiScale() {
        // One scale factor, computed from the window size and the panel size, is used for both
        // drawing and hit tests so they always agree.
        return ClientUiScale.fittedMultiplier(width, height, PANEL_WIDTH, PANEL_HEIGHT);
    }

    /**
     * Returns the first character boundary whose prefix width reaches the pointer, measured from
     * the text origin 8 px into the field. Clicks left of the text give 0 and clicks past its end
     * give the text length.
     */
    private int cursorPositionForMouse(double mouseX) {
        if (hexEditBox == null) {
            return 0;
        }
        String value = hexEditBox.getValue();
        int relativeX = Math.max(0, (int) Math.round(mouseX - hexFieldX() - 8.0));
        int best = value.length();
        for (int index = 0; index <= value.length(); index++) {
            if (font.width(value.substring(0, index)) >= relativeX) {
                best = index;
                break;
            }
        }
        return best;
    }

    private int panelX() {
        return (width - PANEL_WIDTH) / 2;
    }

    private int panelY() {
        return (height - PANEL_HEIGHT) / 2;
    }

    private int pickerX() {
        return panelX() + 14;
    }

    private int pickerY() {
        return panelY() + 42;
    }

    private int hueY() {
        return pickerY() + PICKER_HEIGHT + 10;
    }

    private int alphaY() {
        return hueY() + SLIDER_HEIGHT + 10;
    }

    /**
     * Vertical layout below the panel top: picker at 42, hue strip at 200, alpha strip at 224,
     * footer at 250, so the 22 px footer row ends at 272 inside the 304 px panel.
     */
    private int footerY() {
        return alphaY() + SLIDER_HEIGHT + 12;
    }

    private int hexFieldX() {
        return panelX() + 43;
    }

    private int hexFieldWidth() {
        return 170;
    }

    private int resetX() {
        return panelX() + 220;
    }

    private int resetWidth() {
        return 68;
    }

    private int doneX() {
        return panelX() + 294;
    }

    private int doneWidth() {
        return 74;
    }

    /**
     * Drops characters from the end until text plus "..." fits; it returns an empty string when
     * even one character plus the suffix is too wide, and null text becomes "".
     */
    private String fitText(String text, int maximumWidth) {
        if (text == null || maximumWidth <= 0 || font.width(text) <= maximumWidth) {
            return text == null ? "" : text;
        }
        String suffix = "...";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + suffix) > maximumWidth) {
            end--;
        }
        return end <= 0 ? "" : text.substring(0, end) + suffix;
    }

    private static void drawCheckerboard(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int cell) {
        for (int row = 0; row < height; row += cell) {
            for (int column = 0; column < width; column += cell) {
                // Squares alternate by the parity of their row plus column index, so cell (0,0) is
                // light and (0,1) is dark.
                boolean light = ((row / cell) + (column / cell)) % 2 == 0;
                int right = Math.min(width, column + cell);
                int bottom = Math.min(height, row + cell);
                graphics.fill(x + column, y + row, x + right, y + bottom, light ? 0xFFB5B5B5 : 0xFF666666);
            }
        }
    }

    /**
     * Two nested outlines, black 11 px and white 9 px, keep the marker visible over both light and
     * dark cells.
     */
    private static void drawSelector(GuiGraphicsExtractor graphics, int centerX, int centerY) {
        graphics.outline(centerX - 5, centerY - 5, 11, 11, 0xFF000000);
        graphics.outline(centerX - 4, centerY - 4, 9, 9, 0xFFFFFFFF);
    }

    /**
     * A 5 px black bar with a 3 px white core, reaching 3 px above and below the strip so the
     * handle stands out from the strip's own colours.
     */
    private static void drawSliderHandle(GuiGraphicsExtractor graphics, int centerX, int y, int height) {
        graphics.fill(centerX - 2, y - 3, centerX + 3, y + height + 3, 0xFF000000);
        graphics.fill(centerX - 1, y - 2, centerX + 2, y + height + 2, 0xFFFFFFFF);
    }

    /**
     * Fills one scanline per row with half width floor(sqrt(r² − dy²)); at radius 11 the middle
     * row spans 23 px and the top and bottom rows are a single pixel.
     */
    private static void drawCircle(GuiGraphicsExtractor graphics, int centerX, int centerY, int radius, int color) {
        for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            int halfWidth = (int) Math.floor(Math.sqrt((radius * radius) - (offsetY * offsetY)));
            graphics.fill(centerX - halfWidth, centerY + offsetY, centerX + halfWidth + 1, centerY + offsetY + 1, color);
        }
    }

    /**
     * Plots only the two end pixels of each scanline; because it steps by rows, steep parts near
     * the left and right edges leave vertical gaps.
     */
    private static void drawCircleOutline(GuiGraphicsExtractor graphics, int centerX, int centerY, int radius, int color) {
        for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            int halfWidth = (int) Math.floor(Math.sqrt((radius * radius) - (offsetY * offsetY)));
            graphics.fill(centerX - halfWidth, centerY + offsetY, centerX - halfWidth + 1, centerY + offsetY + 1, color);
            graphics.fill(centerX + halfWidth, centerY + offsetY, centerX + halfWidth + 1, centerY + offsetY + 1, color);
        }
    }

    /**
     * Scales each channel and fixes alpha at 0xEE; accent 0xFF80C0FF at 0.28 gives red 36, green
     * 54, blue 71.
     */
    private static int tintedBackground(int argb, float strength) {
        int red = Math.round(((argb >>> 16) & 0xFF) * strength);
        int green = Math.round(((argb >>> 8) & 0xFF) * strength);
        int blue = Math.round((argb & 0xFF) * strength);
        return 0xEE000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Writes RGBA order, the reverse of the int's ARGB layout: 0x80FF0000 becomes "#ff000080", the
     * form parseRgbaHex reads back.
     */
    private static String toRgbaHex(int argb) {
        return String.format("#%02x%02x%02x%02x", (argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    /**
     * Replaces the top byte, so forceAlpha(0x40123456, 0xFF) gives 0xFF123456.
     */
    private static int forceAlpha(int argb, int alpha) {
        return ((alpha & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: the left and top edges count as inside, the right and bottom edges do
        // not, so touching controls never both match.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean insidePaddedSlider(double mouseX, double mouseY, int sliderY) {
        return inside(mouseX, mouseY, pickerX() - 4, sliderY - 4, PICKER_WIDTH + 8, SLIDER_HEIGHT + 8);
    }

    /**
     * Keeps a leading '#', drops every non-hex character, lower-cases the rest and stops at nine
     * characters. For example "#GG12AB" becomes "#12ab", and a '#' past the start is removed.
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

    // Accepts rrggbb or rrggbbaa (optionally prefixed with '#') and returns ARGB.
    private static Integer parseRgbaHex(String value) {
        if (value == null) {
            return null;
        }
        // Whitespace around the text is trimmed before the length check.
        String digits = value.trim();
        if (digits.startsWith("#")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 6 && digits.length() != 8) {
            return null;
        }
        try {
            // A long holds all eight digits without sign trouble; "#ff000080" gives red 0xFF,
            // green 0, blue 0 and alpha 0x80, returned as 0x80FF0000, while six digits get alpha
            // 0xFF.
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
     * NaN is not clamped: Math.min and Math.max return NaN when given NaN.
     */
    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * NONE means no drag is in progress; mouseReleased resets to it and saves only when leaving
     * one of the other states.
     */
    private enum DragTarget {
        NONE,
        SATURATION_VALUE,
        HUE,
        ALPHA
    }
}
