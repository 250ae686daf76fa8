/*
 * Exercises the totem texture editor as a player would, reading the 16 by 16 canvas back from the
 * frame's fill lines. cells maps each painted cell to its colour, while click and canvas turn cell
 * coordinates into screen points below the Preview heading. setHex types into the colour field.
 * Tests that save keep the texture file's bytes first and write them back in finally, so the pack
 * on disk ends as it began.
 */
package com.renrevia.ybthebrosclient.screen;

import static com.renrevia.ybthebrosclient.StandInGame.clickText;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.textAt;
import static com.renrevia.ybthebrosclient.lang.ModTranslations.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.render.CustomTotemResourcePack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class CustomTotemScreenTest {
    /**
     * The file Done writes to, inside a resource pack in the game directory.
     */
    private static final Path TEXTURE = FabricLoader.getInstance().getGameDir()
            .resolve("resourcepacks/RenreVia-Custom-Totem/assets/minecraft/textures/item/totem_of_undying.png");
    /**
     * Matches a fill x0,y0..x1,y1 together with its colour in uppercase #AARRGGBB form.
     */
    private static final Pattern FILL = Pattern.compile("^fill (\\d+),(\\d+)\\.\\.(\\d+),(\\d+) (#[0-9A-F]{8})$");
    private static final Pattern HEX = Pattern.compile("^text \"(#[0-9a-f]{8})\" at ");
    /**
     * Side of one canvas cell in pixels; clicking at +9 hits the centre of a cell.
     */
    private static final int CELL = 18;
    /**
     * The typed #11223380 as the canvas draws it, with alpha first: #80112233.
     */
    private static final String PAINT = "#80112233";
    /**
     * What the canvas draws after the square's zero-brightness corner is picked: black, with the
     * typed alpha 80 kept.
     */
    private static final String BLACK = "#80000000";
    private final Minecraft game = StandInGame.game();

    @Test
    void paintEraseUndoRedoResetAndSaveAsAPlayerDoes() throws IOException {
        byte[] kept = Files.readAllBytes(TEXTURE);
        game.gui.setScreen(new CustomTotemScreen(null));
        try {
            setHex("#11223380");
            int[] title = textAt(tr("screen.custom_totem.title"));
            // The colour square starts 42 px below the title; its bottom left corner has no brightness.
            run("click " + title[0] + " " + (title[1] + 42 + 165));
            assertEquals("#00000080", shownHex());
            // Left click paints cell 0 in the current colour and right click erases it; undo and
            // redo work both from the buttons and from ctrl+Z and ctrl+Y.
            click(0, 0, "left");
            assertEquals(BLACK, cells().get(0));
            click(0, 0, "right");
            assertFalse(cells().containsKey(0));
            clickText(tr("screen.custom_totem.undo"));
            assertEquals(BLACK, cells().get(0));
            clickText(tr("screen.custom_totem.redo"));
            assertFalse(cells().containsKey(0));
            run("press ctrl+Z");
            assertEquals(BLACK, cells().get(0));
            run("press ctrl+Y");
            assertFalse(cells().containsKey(0));
            // Leaves cell 0 black again, so the reset below has a change to undo.
            run("press ctrl+Z");

            clickText(tr("screen.custom_totem.reset"));
            Map<Integer, String> defaults = new HashMap<>();
            int[] pixels = CustomTotemResourcePack.defaultPixels();
            for (int index = 0; index < pixels.length; index++) {
                // Only default pixels with non-zero alpha are drawn as painted; each is formatted
                // in the canvas's uppercase ARGB form.
                if (pixels[index] >>> 24 != 0) defaults.put(index, String.format(Locale.ROOT, "#%08X", pixels[index]));
            }
            assertEquals(defaults, cells());
            // Reset is one undo step of its own, so undoing it brings the black cell back.
            run("press ctrl+Z");
            assertEquals(BLACK, cells().get(0));

            clickText(tr("screen.custom_totem.done"));
            assertNull(game.gui.screen());
            // getRGB returns ARGB, so the saved pixel is black with alpha 0x80; reopening the
            // editor then loads that cell from the file.
            assertEquals(0x80000000, ImageIO.read(TEXTURE.toFile()).getRGB(0, 0));
            game.gui.setScreen(new CustomTotemScreen(null));
            assertEquals(BLACK, cells().get(0));
        } finally {
            game.gui.setScreen(null);
            Files.write(TEXTURE, kept);
        }
    }

    @Test
    void aDraggedStrokeIsOneUndoStepAndANewStrokeDropsTheRedo() {
        game.gui.setScreen(new CustomTotemScreen(null));
        try {
            setHex("#11223380");
            Map<Integer, String> before = cells();
            int[] canvas = canvas();
            // Presses in the centre of cell (0,1) and drags through (1,1) to (2,1), so one stroke
            // paints cells 16 to 18.
            run("down " + (canvas[0] + 9) + " " + (canvas[1] + CELL + 9));
            for (int x = 1; x <= 2; x++) run("drag " + (canvas[0] + x * CELL + 9) + " " + (canvas[1] + CELL + 9));
            run("up " + (canvas[0] + 2 * CELL + 9) + " " + (canvas[1] + CELL + 9));
            for (int index = 16; index <= 18; index++) assertEquals(PAINT, cells().get(index));
            run("press ctrl+Z");
            assertEquals(before, cells());
            // A new stroke after an undo clears the redo, so ctrl+Y leaves cell 16 as it was
            // before the first stroke.
            click(5, 5, "left");
            run("press ctrl+Y");
            assertEquals(before.get(16), cells().get(16));
        } finally {
            game.gui.setScreen(null);
        }
    }

    @Test
    void aFailedSaveKeepsTheEditorOpenAndSaysSo() throws IOException {
        byte[] kept = Files.readAllBytes(TEXTURE);
        game.gui.setScreen(new CustomTotemScreen(null));
        try {
            Files.delete(TEXTURE);
            // A directory with a child in it, placed where the PNG should be, makes the write
            // fail.
            Files.createDirectories(TEXTURE.resolve("in-the-way"));
            clickText(tr("screen.custom_totem.done"));
            assertInstanceOf(CustomTotemScreen.class, game.gui.screen());
            assertTrue(StandInGame.showsText(StandInGame.frame(), tr("screen.custom_totem.save_failed")));
        } finally {
            game.gui.setScreen(null);
            // The child goes first because a directory that is not empty cannot be deleted.
            Files.deleteIfExists(TEXTURE.resolve("in-the-way"));
            Files.deleteIfExists(TEXTURE);
            Files.write(TEXTURE, kept);
        }
    }

    private static void setHex(String hex) {
        clickText(shownHex());
        run("press ctrl+A", "type " + hex);
    }

    private static String shownHex() {
        return StandInGame.frame().stream().map(HEX::matcher).filter(Matcher::find).map(text -> text.group(1)).findFirst().orElseThrow();
    }

    /** The canvas's top left corner: it starts just below its "Preview" heading. */
    private static int[] canvas() {
        int[] heading = textAt(tr("screen.custom_totem.preview"));
        return new int[] {heading[0], heading[1] + 14};
    }

    private static void click(int x, int y, String button) {
        int[] canvas = canvas();
        // Adds 9 so the click lands in the middle of cell (x,y), away from its edges.
        run("click " + (canvas[0] + x * CELL + 9) + " " + (canvas[1] + y * CELL + 9) + " " + button);
    }

    /** The painted cells of the canvas (index y * 16 + x) and their colours, as the frame last fills them. */
    private static Map<Integer, String> cells() {
        int[] canvas = canvas();
        Map<Integer, String> cells = new HashMap<>();
        for (String line : StandInGame.frame()) {
            Matcher fill = FILL.matcher(line);
            if (!fill.find()) continue;
            int x = Integer.parseInt(fill.group(1)) - canvas[0];
            int y = Integer.parseInt(fill.group(2)) - canvas[1];
            // A fill counts as a cell when it is exactly CELL square and its corner lies on the
            // grid within 16 cells; e.g. a fill from canvas +(36,18) to +(54,36) is cell 1 * 16 +
            // 2 = 18.
            boolean cell = x >= 0 && y >= 0 && x % CELL == 0 && y % CELL == 0 && x < 16 * CELL && y < 16 * CELL
                    && Integer.parseInt(fill.group(3)) - Integer.parseInt(fill.group(1)) == CELL
                    && Integer.parseInt(fill.group(4)) - Integer.parseInt(fill.group(2)) == CELL;
            if (cell) cells.put(y / CELL * 16 + x / CELL, fill.group(5));
        }
        // Fills in this one colour are dropped, so only the other colours count as painted.
        cells.values().removeIf("#FF3A3A3A"::equals);
        return cells;
    }
}
