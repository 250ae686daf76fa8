/*
 * Checks the FPS, playtime, memory, CPU and GPU HUD modules against the running game through
 * StandInGame commands. Each test turns its module on with HudFrames.with, drives time or frames
 * with run(), then reads the numbers in the drawn text with HudFrames.numbers. The checks use
 * ranges where the value depends on timing or on the machine.
 */
package com.renrevia.ybthebrosclient.hud;

import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.hud.HudFrames.numbers;
import static com.renrevia.ybthebrosclient.hud.HudFrames.text;
import static com.renrevia.ybthebrosclient.hud.HudFrames.with;
import static com.renrevia.ybthebrosclient.lang.ModTranslations.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** FPS, Playtime, Memory, CPU and GPU, measured from the running game. */
class ClientMetricsHudTest {
    private final Minecraft game = StandInGame.game();

    @Test
    void fpsCountsTheFramesDrawnInTheLastSecond() throws Exception {
        with(HudModule.FPS, () -> {
            // The first wait lets the counter leave behind any earlier frames before the 30
            // counted frames begin: this one plus the 29 in the loop.
            run("wait 1000", "frame");
            for (int frame = 0; frame < 29; frame++) run("frame");
            run("wait 1000");
            long fps = numbers(frame(), "hud.fps", 1)[0];
            // 20 to 30 allows for timing, since the last frame falls a little over a second before
            // the read.
            assertTrue(fps >= 20 && fps <= 30, "30 frames in a little over a second, shown " + fps);
        });
    }

    @Test
    void playtimeCountsTheSecondsSinceJoiningTheWorld() throws Exception {
        with(HudModule.PLAYTIME, () -> {
            // Joining with no address starts playtime from zero.
            game.joinWorld(null);
            run("tick");
            assertTrue(shows(frame(), text(tr("hud.playtime", "00:00:00"))));
            run("wait 1100", "tick");
            List<String> frame = frame();
            // Either one or two seconds is accepted, because 1100 ms plus the tick can cross into
            // the second second.
            assertTrue(shows(frame, text(tr("hud.playtime", "00:00:01"))) || shows(frame, text(tr("hud.playtime", "00:00:02"))));
        });
    }

    @Test
    void memoryShowsTheHeapInUseOfItsMaximum() throws Exception {
        with(HudModule.MEMORY_USAGE, () -> {
            long[] shown = numbers(frame(), "hud.memory_usage", 3);
            // The three numbers are used MiB, maximum MiB and percent; the maximum is the JVM's
            // max heap divided by 1024 * 1024.
            assertEquals(Runtime.getRuntime().maxMemory() / (1024 * 1024), shown[1]);
            assertTrue(shown[0] > 0 && shown[0] <= shown[1]);
            // The percent must agree with used over maximum to within one point, which allows for
            // rounding.
            assertEquals(shown[0] * 100.0D / shown[1], shown[2], 1.0D);
        });
    }

    @Test
    void cpuShowsTheProcessLoadAsAPercentage() throws Exception {
        with(HudModule.CPU_USAGE, () -> {
            // Waiting 800 ms gives the module time to have a load reading before the frame is
            // read.
            run("wait 800");
            long[] shown = numbers(frame(), "hud.cpu_usage", 1);
            // numbers returns null when no matching text is drawn, so this fails with a message
            // instead of an exception.
            assertNotNull(shown, "the load is available");
            assertTrue(shown[0] >= 0 && shown[0] <= 100);
        });
    }

    @Test
    void gpuShowsTheShareOfFrameTimeOnceTwoFramesAreDrawn() throws Exception {
        with(HudModule.GPU_USAGE, () -> {
            // Two frames and a short wait give the module two frames to measure before the read.
            run("frame", "frame", "wait 300");
            long[] shown = numbers(frame(), "hud.gpu_usage", 1);
            assertNotNull(shown, "the utilisation is available");
            assertTrue(shown[0] >= 0 && shown[0] <= 100);
        });
    }
}
