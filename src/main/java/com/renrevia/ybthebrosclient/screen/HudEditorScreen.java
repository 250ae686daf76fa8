/*
 * Runs a non-pausing editor in which the player moves, resizes and toggles HUD modules, writing
 * every change through ConfigManager. Mouse handlers pick the enabled module under the cursor and
 * either start a drag or a corner resize. While the left button is held they update that module's
 * position or scale, and they save the config on release. One eased transition value drives both
 * the open and the close animation: it scales and shifts the HUD preview, fades every drawn
 * colour, and holds back input until the animation settles. Closing has two phases: requestClose
 * starts the fade-out, and tick performs the real close once the fade-out ends.
 */
package com.renrevia.ybthebrosclient.screen;

import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.config.RenreViaConfig;
import com.renrevia.ybthebrosclient.hud.HudBounds;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudRenderer;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.hud.ScoreboardHudMetrics;
import com.renrevia.ybthebrosclient.lang.ModTranslations;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class HudEditorScreen extends Screen {
    /**
     * Handles are drawn 7 pixels square but hit-tested in a 15-pixel square centred on the same
     * corner, so they are easier to grab than they look.
     */
    private static final int RESIZE_HANDLE_SIZE = 7;
    private static final int RESIZE_HANDLE_HIT_SIZE = 15;
    /**
     * Scale change per unit of scroll for the scoreboard; the scroll amount is clamped to ±4, so
     * one event changes the scale by at most 0.08.
     */
    private static final float SCOREBOARD_SCROLL_SCALE_STEP = 0.02F;
    /**
     * Both animation durations apply to a full 0-to-1 transition; retargetAnimation shortens them
     * by the distance actually travelled, but never below MIN_ANIMATION_NANOS.
     */
    private static final long OPEN_ANIMATION_NANOS = 230_000_000L;
    private static final long CLOSE_ANIMATION_NANOS = 180_000_000L;
    private static final long MIN_ANIMATION_NANOS = 55_000_000L;
    /**
     * At animation 0 the HUD preview is drawn at 84% size and 14 pixels lower; it reaches full
     * size and position at animation 1.
     */
    private static final float START_SCALE = 0.84F;
    private static final float START_OFFSET_Y = 14.0F;

    private HudModule selectedModule;
    private HudModule draggingModule;
    /**
     * Cursor offset from the dragged module's top-left corner at press time, so the module keeps
     * its grip point instead of jumping to the cursor.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private HudModule resizingModule;
    private ResizeHandle resizingHandle;
    /**
     * The anchor is the module corner opposite the grabbed handle and stays fixed during a resize;
     * the base sizes are the module's unscaled bounds, at least 1.
     */
    private int resizeAnchorX;
    private int resizeAnchorY;
    private int resizeBaseWidth;
    private int resizeBaseHeight;
    /**
     * animationValue eases from transitionStart to transitionTarget over transitionDurationNanos,
     * counted from transitionStartedNanos, so a new screen starts opening at once.
     */
    private long transitionStartedNanos = System.nanoTime();
    private long transitionDurationNanos = OPEN_ANIMATION_NANOS;
    private float transitionStart = 0.0F;
    private float transitionTarget = 1.0F;
    /**
     * closing marks that the fade-out has started; closeCommitted marks that super.onClose has
     * run, which keeps the screen from closing twice.
     */
    private boolean closing;
    private boolean closeCommitted;

    public HudEditorScreen() {
        super(Component.literal("RenreVia Client HUD Editor"));
    }

    @Override
    protected void init() {
        super.init();
        // Release the captured mouse so the cursor is free while editing the HUD.
        if (minecraft != null && minecraft.mouseHandler != null) {
            minecraft.mouseHandler.releaseMouse();
        }
        // Drops a selection that points at a module which is no longer enabled.
        ensureSelectedModuleEnabled();
    }

    public void requestClose() {
        // Repeated close requests, for example several Escape presses, are ignored once the
        // fade-out is under way.
        if (closing || closeCommitted) return;
        // Any drag or resize in progress is cancelled so that the fading screen cannot keep moving
        // modules.
        draggingModule = null;
        resizingModule = null;
        resizingHandle = null;
        ConfigManager.save();
        closing = true;
        // The animation retargets from its current value, so closing halfway through opening fades
        // out from that point.
        retargetAnimation(0.0F, CLOSE_ANIMATION_NANOS);
    }

    @Override
    public void tick() {
        super.tick();
        ensureSelectedModuleEnabled();
        // The real close waits until the fade-out finishes, and the config is saved again right
        // before it.
        if (closing && !closeCommitted && animationFinished()) {
            closeCommitted = true;
            ConfigManager.save();
            super.onClose();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (graphics == null || font == null) return;

        float animation = animationValue();
        // Once the close has fully faded, nothing more is drawn until tick actually closes the
        // screen.
        if (animation <= 0.001F && closing) {
            return;
        }

        renderEditorShade(graphics, animation);

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            float centerX = this.width / 2.0F;
            float centerY = this.height / 2.0F;
            // Worked example: at animation 0.5 the scale is 0.84 + 0.16 × 0.5 = 0.92 and offsetY
            // is 7.
            float scale = START_SCALE + (1.0F - START_SCALE) * animation;
            float offsetY = START_OFFSET_Y * (1.0F - animation);
            // Translating to the centre, scaling, then translating back makes the preview scale
            // about the screen centre, shifted down by offsetY, rather than about the top-left
            // corner.
            pose.translate(centerX, centerY + offsetY);
            pose.scale(scale, scale);
            pose.translate(-centerX, -centerY);

            HudRenderer.renderAll(graphics, true, selectedModule, animation);
            // Scoreboard handles are skipped here and drawn after the scoreboard preview, outside
            // the animated transform, so that they sit on top of it.
            if (selectedModule != HudModule.SCOREBOARD_CUSTOMIZER) {
                renderResizeHandles(graphics, mouseX, mouseY, animation);
            }
        } finally {
            pose.popMatrix();
        }
        HudRenderer.renderScoreboardEditorPreview(graphics, selectedModule == HudModule.SCOREBOARD_CUSTOMIZER);
        if (selectedModule == HudModule.SCOREBOARD_CUSTOMIZER && ScoreboardHudMetrics.snapshot().visible()) {
            renderResizeHandles(graphics, mouseX, mouseY, animation);
        }

        float uiScale = uiScale();
        pose.pushMatrix();
        try {
            // The title and hint lines are drawn under ClientUiScale's transform, separate from
            // the HUD preview transform that was popped above.
            ClientUiScale.apply(pose, this.width, this.height, uiScale);
            String title = ModTranslations.tr("screen.editor.title");
            int titleX = (this.width - font.width(title)) / 2;
            graphics.text(font, title, titleX, 10, fadeColor(0xFFFFFFFF, animation), true);

            String keysHint = ModTranslations.tr("screen.editor.keys_hint");
            // Math.max keeps hint text that is wider than the screen starting at x = 5 rather than
            // at a negative x.
            int keysHintX = Math.max(5, (this.width - font.width(keysHint)) / 2);
            graphics.text(font, keysHint, keysHintX, height - 31, fadeColor(0xFF98A6BA, animation), true);

            String help = ModTranslations.tr("screen.editor.help");
            int helpX = Math.max(5, (this.width - font.width(help)) / 2);
            graphics.text(font, help, helpX, height - 18, fadeColor(0xFFE8EEF7, animation), true);
        } finally {
            pose.popMatrix();
        }
    }

    private void renderEditorShade(GuiGraphicsExtractor graphics, float animation) {
        // The shade's 0x66 alpha fades in and out with the animation.
        int shade = fadeColor(0x66000000, animation);
        // When the scoreboard is enabled and visible, the shade leaves a hole around it: its
        // bounds are grown by 1 pixel and clamped to the screen, so the scoreboard stays undimmed.
        if (!ConfigManager.isModuleEnabled(HudModule.SCOREBOARD_CUSTOMIZER)
                || !ScoreboardHudMetrics.snapshot().visible()) {
            graphics.fill(0, 0, this.width, this.height, shade);
            return;
        }

        HudBounds bounds = HudRenderer.getBounds(HudModule.SCOREBOARD_CUSTOMIZER);
        int left = clamp(bounds.x() - 1, 0, this.width);
        int top = clamp(bounds.y() - 1, 0, this.height);
        int right = clamp(bounds.x() + bounds.width() + 1, 0, this.width);
        int bottom = clamp(bounds.y() + bounds.height() + 1, 0, this.height);

        if (right <= left || bottom <= top) {
            // Empty cutout: dim the whole screen instead.
            graphics.fill(0, 0, this.width, this.height, shade);
            return;
        }

        // Four strips: full-width bands above and below the hole, then left and right pieces that
        // span only the hole's height.
        graphics.fill(0, 0, this.width, top, shade);
        graphics.fill(0, bottom, this.width, this.height, shade);
        graphics.fill(0, top, left, bottom, shade);
        graphics.fill(right, top, this.width, bottom, shade);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Null events and events that arrive during an animation are swallowed rather than passed
        // to the default handling.
        if (event == null) return true;
        if (!acceptsInput()) return true;
        if (event.button() == 0) {
            // Resize handles are checked before module bodies, so a left click on a corner starts
            // a resize even where it overlaps a module.
            ResizeHandle handle = resizeHandleAt(selectedModule, event.x(), event.y());
            if (handle != null) {
                beginResize(selectedModule, handle);
                return true;
            }
        }

        // Any button on a module selects it; a left click starts a drag and a right click toggles
        // the module.
        HudModule module = moduleAt(event.x(), event.y());
        if (module != null) {
            selectedModule = module;
            if (event.button() == 0) {
                HudBounds bounds = HudRenderer.getBounds(module);
                draggingModule = module;
                dragOffsetX = (int) Math.round(event.x() - bounds.x());
                dragOffsetY = (int) Math.round(event.y() - bounds.y());
                return true;
            }
            if (event.button() == 1) {
                ConfigManager.toggleModule(module);
                // If the toggle just disabled the selected module, the selection is cleared.
                ensureSelectedModuleEnabled();
                return true;
            }
        }

        // A left click on empty space clears the selection; other buttons fall through to the
        // default handling.
        if (event.button() == 0) {
            clearModuleSelection();
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double offsetX, double offsetY) {
        if (event == null) return true;
        if (!acceptsInput()) return true;
        // An active resize takes priority over a drag.
        if (resizingModule != null && resizingHandle != null && event.button() == 0) {
            resizeModuleTo(event.x(), event.y());
            return true;
        }
        if (draggingModule != null && event.button() == 0) {
            HudBounds bounds = HudRenderer.getBounds(draggingModule);
            // Keeps the module fully on screen; for example, on a 400-wide screen a 100-wide
            // module can have x from 0 to 300. A module wider than the screen is pinned at 0.
            int maximumX = Math.max(0, this.width - bounds.width());
            int maximumY = Math.max(0, this.height - bounds.height());
            int newX = clamp((int) Math.round(event.x()) - dragOffsetX, 0, maximumX);
            int newY = clamp((int) Math.round(event.y()) - dragOffsetY, 0, maximumY);
            // Positions change on every drag event, but the config is saved only once, on release.
            ConfigManager.setModulePosition(draggingModule, newX, newY, false);
            return true;
        }
        return super.mouseDragged(event, offsetX, offsetY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null) return true;
        // Releases are handled before the acceptsInput check, so a drag or resize always ends and
        // is saved.
        if (resizingModule != null && event.button() == 0) {
            resizingModule = null;
            resizingHandle = null;
            ConfigManager.save();
            return true;
        }
        if (draggingModule != null && event.button() == 0) {
            draggingModule = null;
            ConfigManager.save();
            return true;
        }
        if (!acceptsInput()) return true;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!acceptsInput()) return true;
        HudModule module = moduleAt(mouseX, mouseY);
        if (module != null && verticalAmount != 0.0D) {
            float scaleDelta;
            if (module == HudModule.SCOREBOARD_CUSTOMIZER) {
                // The scoreboard scales proportionally to the scroll amount in finer
                // steps than the fixed 0.05 step used elsewhere.
                double smoothAmount = Math.max(-4.0D, Math.min(4.0D, verticalAmount));
                scaleDelta = (float) (smoothAmount * SCOREBOARD_SCROLL_SCALE_STEP);
            } else {
                // Every other module moves by a fixed 0.05 per scroll event, whatever the size of
                // the scroll.
                float direction = verticalAmount > 0.0D ? 1.0F : -1.0F;
                scaleDelta = direction * 0.05F;
            }
            ConfigManager.adjustModuleScale(module, scaleDelta);
            // A larger scale can push the module past a screen edge, so its position is clamped
            // again.
            clampModulePosition(module);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void renderResizeHandles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float animation) {
        if (selectedModule == null || !ConfigManager.isModuleEnabled(selectedModule)) return;
        HudBounds bounds = HudRenderer.getBounds(selectedModule);
        HudTheme theme = ConfigManager.moduleTheme(selectedModule);
        // Hover highlighting is suppressed during animations, matching the blocked input.
        ResizeHandle hovered = acceptsInput() ? resizeHandleAt(selectedModule, mouseX, mouseY) : null;
        for (ResizeHandle handle : ResizeHandle.values()) {
            // Each handle is centred on one corner of the module's current bounds.
            int centerX = handle.isLeft() ? bounds.x() : bounds.x() + bounds.width();
            int centerY = handle.isTop() ? bounds.y() : bounds.y() + bounds.height();
            // With a size of 7, integer halving gives 3, so the box spans from centre − 3 to
            // centre + 3.
            int x = centerX - RESIZE_HANDLE_SIZE / 2;
            int y = centerY - RESIZE_HANDLE_SIZE / 2;
            boolean active = resizingModule == selectedModule && resizingHandle == handle;
            // The handle being dragged, or the one under the cursor, uses the theme accent with a
            // white border; the others are near-white with the theme's selected border.
            int fill = active || hovered == handle ? theme.accent() : 0xFFF5F7FA;
            int border = active || hovered == handle ? 0xFFFFFFFF : theme.selectedBorder();
            graphics.fill(x + 1, y + 1, x + RESIZE_HANDLE_SIZE - 1, y + RESIZE_HANDLE_SIZE - 1, fadeColor(fill, animation));
            theme.outline(graphics, x, y, RESIZE_HANDLE_SIZE, RESIZE_HANDLE_SIZE, fadeColor(border, animation));
        }
    }

    private ResizeHandle resizeHandleAt(HudModule module, double mouseX, double mouseY) {
        // Returns the first matching handle in the order TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT,
        // BOTTOM_RIGHT, which decides the winner when a small module's hit boxes overlap.
        if (module == null || !ConfigManager.isModuleEnabled(module)) return null;
        if (module == HudModule.SCOREBOARD_CUSTOMIZER && !ScoreboardHudMetrics.snapshot().visible()) {
            return null;
        }
        HudBounds bounds = HudRenderer.getBounds(module);
        // hitHalf is 7, so the 15-pixel box spans from centre − 7 to centre + 7, using the
        // half-open test in inside.
        int hitHalf = RESIZE_HANDLE_HIT_SIZE / 2;
        for (ResizeHandle handle : ResizeHandle.values()) {
            int centerX = handle.isLeft() ? bounds.x() : bounds.x() + bounds.width();
            int centerY = handle.isTop() ? bounds.y() : bounds.y() + bounds.height();
            if (inside(mouseX, mouseY, centerX - hitHalf, centerY - hitHalf, RESIZE_HANDLE_HIT_SIZE, RESIZE_HANDLE_HIT_SIZE)) {
                return handle;
            }
        }
        return null;
    }

    private void beginResize(HudModule module, ResizeHandle handle) {
        if (module == null || handle == null) return;
        HudBounds bounds = HudRenderer.getBounds(module);
        HudBounds baseBounds = HudRenderer.getBaseBounds(module);
        resizingModule = module;
        resizingHandle = handle;
        // Starting a resize cancels any drag so the two modes never run together.
        draggingModule = null;
        // A minimum of 1 keeps the divisions in resizeModuleTo from dividing by zero.
        resizeBaseWidth = Math.max(1, baseBounds.width());
        resizeBaseHeight = Math.max(1, baseBounds.height());
        // The anchor is the opposite corner; for example, TOP_LEFT on a module at (50, 20) sized
        // 80×40 anchors at (130, 60).
        resizeAnchorX = handle.isLeft() ? bounds.x() + bounds.width() : bounds.x();
        resizeAnchorY = handle.isTop() ? bounds.y() + bounds.height() : bounds.y();
    }

    private void resizeModuleTo(double mouseX, double mouseY) {
        if (resizingModule == null || resizingHandle == null) return;
        // The requested scale s is the least-squares fit of (s·baseW, s·baseH) to the cursor's
        // distance from the anchor, (dx·w + dy·h) / (w² + h²). For a 100×50 base with the cursor
        // 150 and 75 away: (15000 + 3750) / 12500 = 1.5.
        double horizontalDistance = Math.abs(mouseX - resizeAnchorX);
        double verticalDistance = Math.abs(mouseY - resizeAnchorY);
        double denominator = (double) resizeBaseWidth * resizeBaseWidth + (double) resizeBaseHeight * resizeBaseHeight;
        float requestedScale = denominator <= 0.0D
                ? 1.0F
                : (float) ((horizontalDistance * resizeBaseWidth + verticalDistance * resizeBaseHeight) / denominator);
        // Room between the anchor and the screen edge in the direction the module grows.
        int availableWidth = resizingHandle.isLeft() ? resizeAnchorX : this.width - resizeAnchorX;
        int availableHeight = resizingHandle.isTop() ? resizeAnchorY : this.height - resizeAnchorY;
        float maximumWidthScale = availableWidth / (float) resizeBaseWidth;
        float maximumHeightScale = availableHeight / (float) resizeBaseHeight;
        // The fit limit is capped at 2.5 and floored at 0.5. For example, an anchor 60 pixels from
        // the left edge with base width 100 allows 0.6. When the room is smaller, the 0.5 floor
        // wins and the position clamp below shifts the module back on screen.
        float maximumFitScale = Math.min(2.5F, Math.min(maximumWidthScale, maximumHeightScale));
        maximumFitScale = Math.max(0.5F, maximumFitScale);
        float scale = Math.max(0.5F, Math.min(maximumFitScale, RenreViaConfig.clampScale(requestedScale)));
        int scaledWidth = Math.max(1, Math.round(resizeBaseWidth * scale));
        int scaledHeight = Math.max(1, Math.round(resizeBaseHeight * scale));
        // With a left or top handle the module extends left of or above the anchor, so the anchor
        // stays its right or bottom edge.
        int x = resizingHandle.isLeft() ? resizeAnchorX - scaledWidth : resizeAnchorX;
        int y = resizingHandle.isTop() ? resizeAnchorY - scaledHeight : resizeAnchorY;
        // Clamping keeps the module on screen, shifting it away from the anchor if needed.
        x = clamp(x, 0, Math.max(0, this.width - scaledWidth));
        y = clamp(y, 0, Math.max(0, this.height - scaledHeight));
        ConfigManager.setModuleTransform(resizingModule, x, y, scale, false);
    }

    private void clampModulePosition(HudModule module) {
        if (module == null || !ConfigManager.isModuleEnabled(module)) return;
        HudBounds bounds = HudRenderer.getBounds(module);
        // Pulls the current bounds back inside the screen; a module larger than the screen is
        // pinned at 0 on that axis.
        int x = clamp(bounds.x(), 0, Math.max(0, this.width - bounds.width()));
        int y = clamp(bounds.y(), 0, Math.max(0, this.height - bounds.height()));
        ConfigManager.setModulePosition(module, x, y, true);
    }

    private void clearModuleSelection() {
        // Clears any drag or resize too, since both only make sense for a selected module.
        selectedModule = null;
        draggingModule = null;
        resizingModule = null;
        resizingHandle = null;
    }

    private void ensureSelectedModuleEnabled() {
        if (selectedModule == null || ConfigManager.isModuleEnabled(selectedModule)) return;
        clearModuleSelection();
    }

    /**
     * Close requests such as Escape go through requestClose so the fade-out runs; super.onClose is
     * called only from tick.
     */
    @Override
    public void onClose() {
        requestClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private float uiScale() {
        return ClientUiScale.fittedMultiplier(this.width, this.height, 520, 340);
    }

    private boolean acceptsInput() {
        // Input is accepted only when the screen is not closing and the current transition has
        // finished.
        return !closing && animationFinished();
    }

    private HudModule moduleAt(double mouseX, double mouseY) {
        HudModule[] modules = HudModule.values();
        // Scans HudModule from last to first, so where modules overlap, the one latest in the enum
        // order is picked.
        for (int index = modules.length - 1; index >= 0; index--) {
            HudModule module = modules[index];
            if (ConfigManager.isModuleEnabled(module)
                    && (module != HudModule.SCOREBOARD_CUSTOMIZER || ScoreboardHudMetrics.snapshot().visible())
                    && HudRenderer.getBounds(module).contains(mouseX, mouseY)) {
                return module;
            }
        }
        return null;
    }

    private void retargetAnimation(float target, long fullDurationNanos) {
        // Starts from the value shown right now, so reversing midway does not make the animation
        // jump.
        transitionStart = animationValue();
        transitionTarget = clamp01(target);
        transitionStartedNanos = System.nanoTime();
        float distance = Math.abs(transitionTarget - transitionStart);
        // Worked examples: closing from fully open moves a distance of 1 and takes 180 ms; closing
        // from 0.2 would take 36 ms, which is raised to 55 ms.
        transitionDurationNanos = Math.max(MIN_ANIMATION_NANOS, (long) (fullDurationNanos * distance));
    }

    private float animationValue() {
        // A zero duration jumps straight to the target instead of dividing by zero.
        if (transitionDurationNanos <= 0L) return transitionTarget;
        float linear = clamp01((float) (System.nanoTime() - transitionStartedNanos) / transitionDurationNanos);
        // Rising values ease out and falling values ease in; for example, at linear 0.5
        // easeOutCubic gives 0.875 and easeInCubic gives 0.125.
        float eased = transitionTarget >= transitionStart ? easeOutCubic(linear) : easeInCubic(linear);
        return transitionStart + (transitionTarget - transitionStart) * eased;
    }

    private boolean animationFinished() {
        // Compares raw elapsed time, so it turns true as soon as the duration passes, independent
        // of easing.
        return System.nanoTime() - transitionStartedNanos >= transitionDurationNanos;
    }

    private static float easeOutCubic(float value) {
        float inverse = 1.0F - clamp01(value);
        return 1.0F - inverse * inverse * inverse;
    }

    private static float easeInCubic(float value) {
        float clamped = clamp01(value);
        return clamped * clamped * clamped;
    }

    private static int fadeColor(int argb, float opacity) {
        // Scales only the alpha byte and keeps the RGB; for example, 0x66000000 at opacity 0.5
        // becomes alpha round(102 × 0.5) = 51, or 0x33.
        int originalAlpha = (argb >>> 24) & 0xFF;
        int fadedAlpha = Math.round(originalAlpha * clamp01(opacity));
        return (argb & 0x00FFFFFF) | (fadedAlpha << 24);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // The rectangle is half-open: the left and top edges are inside, the right and bottom
        // edges are not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Each of the four corner handles records which horizontal and vertical side it sits on;
     * drawing, hit-testing and anchoring all derive positions from these two flags.
     */
    private enum ResizeHandle {
        TOP_LEFT(true, true),
        TOP_RIGHT(false, true),
        BOTTOM_LEFT(true, false),
        BOTTOM_RIGHT(false, false);

        private final boolean left;
        private final boolean top;

        ResizeHandle(boolean left, boolean top) {
            this.left = left;
            this.top = top;
        }

        boolean isLeft() {
            return left;
        }

        boolean isTop() {
            return top;
        }
    }
}
