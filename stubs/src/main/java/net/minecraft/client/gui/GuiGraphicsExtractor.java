package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Stand-in for the game's GUI draw recorder. Instead of building render state it writes one line per
 * call, in screen coordinates after the pose, which the stand-in game prints for a frame. Calls that fall
 * wholly outside the active scissor are dropped, as the game would clip them.
 */
public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> lines = new ArrayList<>();
    private final int guiWidth;
    private final int guiHeight;
    private boolean blurred;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public List<String> lines() {
        return lines;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int[] box = box(x1, y1, x2, y2);
        if (visible(box)) record("fill %d,%d..%d,%d %s", box[0], box[1], box[2], box[3], hex(color));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        int[] box = box(x1, y1, x2, y2);
        if (visible(box)) record("gradient %d,%d..%d,%d %s..%s", box[0], box[1], box[2], box[3], hex(top), hex(bottom));
    }

    public void outline(int x, int y, int width, int height, int color) {
        int[] box = box(x, y, x + width, y + height);
        if (visible(box)) record("outline %d,%d..%d,%d %s", box[0], box[1], box[2], box[3], hex(color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        int[] box = box(x, y, x + font.width(text), y + font.lineHeight);
        if (visible(box)) {
            record("text \"%s\" at %d,%d %s%s%s", text, box[0], box[1], hex(color), shadow ? " shadow" : "", scaleNote());
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder builder = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        text(font, builder.toString(), x, y, color, shadow);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        int[] box = box(x, y, x + 16, y + 16);
        if (visible(box)) record("item %s at %d,%d%s", stack.getItem().id(), box[0], box[1], scaleNote());
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.getCount() <= 1) return;
        // Only the stack count is drawn here, while the game's item decorations also draw the
        // durability bar and the cooldown overlay.
        text(font, Integer.toString(stack.getCount()), x + 17 - font.width(Integer.toString(stack.getCount())), y + 9, 0xFFFFFFFF, true);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        int[] box = box(x, y, x + width, y + height);
        if (!visible(box)) return;
        boolean present = texture.getNamespace().equals("minecraft")
                || GuiGraphicsExtractor.class.getResource("/assets/" + texture.getNamespace() + "/" + texture.getPath()) != null;
        record("blit %s at %d,%d..%d,%d%s", texture, box[0], box[1], box[2], box[3], present ? "" : " (missing texture)");
    }

    /** Blurs what was drawn behind the screen; the game allows this once per frame. */
    public void blurBeforeThisStratum() {
        if (blurred) throw new IllegalStateException("Can only blur once per frame");
        blurred = true;
        record("blur");
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] box = box(x1, y1, x2, y2);
        int[] outer = scissors.peek();
        if (outer != null) {
            box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        }
        scissors.push(box);
    }

    public void disableScissor() {
        scissors.pop();
    }

    private int[] box(int x1, int y1, int x2, int y2) {
        Vector2f first = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f second = pose.transformPosition(x2, y2, new Vector2f());
        return new int[] {
                Math.round(Math.min(first.x, second.x)), Math.round(Math.min(first.y, second.y)),
                Math.round(Math.max(first.x, second.x)), Math.round(Math.max(first.y, second.y))
        };
    }

    private boolean visible(int[] box) {
        int[] scissor = scissors.peek();
        // A call only partly inside the scissor is recorded with its whole, unclipped box in this
        // stub, unlike the game, which clips the drawn pixels to the scissor rectangle.
        return scissor == null || (box[0] < scissor[2] && box[2] > scissor[0] && box[1] < scissor[3] && box[3] > scissor[1]);
    }

    private String scaleNote() {
        float scale = pose.m00();
        return Math.abs(scale - 1.0F) < 0.001F ? "" : String.format(Locale.ROOT, " scale %.2f", scale);
    }

    private static String hex(int color) {
        return String.format(Locale.ROOT, "#%08X", color);
    }

    public void record(String format, Object... arguments) {
        lines.add(String.format(Locale.ROOT, format, arguments));
    }
}
