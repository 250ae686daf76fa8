/*
 * Checks the player-information HUD modules against the running game. Each test turns its module
 * on with HudFrames.with, changes the game through StandInGame commands or direct player calls,
 * and looks for the expected text or fill lines in the drawn frame. Whatever a test changes on the
 * shared player or world (position, health, effects, light, biome, server, ping, utilities) is
 * reset in a finally block so later tests start from the same state.
 */
package com.renrevia.ybthebrosclient.hud;

import static com.renrevia.ybthebrosclient.StandInGame.frame;
import static com.renrevia.ybthebrosclient.StandInGame.run;
import static com.renrevia.ybthebrosclient.StandInGame.shows;
import static com.renrevia.ybthebrosclient.hud.HudFrames.fill;
import static com.renrevia.ybthebrosclient.hud.HudFrames.text;
import static com.renrevia.ybthebrosclient.hud.HudFrames.with;
import static com.renrevia.ybthebrosclient.lang.ModTranslations.tr;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrevia.ybthebrosclient.StandInGame;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.config.RenreViaConfig;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

/** Coordinates, Direction, Death coordinates, Status effects, Keystrokes, Light level, Biome, IP address and Ping. */
class PlayerHudTest {
    private final Minecraft game = StandInGame.game();

    @Test
    void coordinatesShowTheBlockPositionShiftedByCoordFakersOffsets() throws Exception {
        with(HudModule.COORDINATES, () -> {
            // The module shows whole block coordinates, so each axis is floored, which takes -20.5
            // to -21 and not -20.
            int x = (int) Math.floor(game.player.getX());
            int y = (int) Math.floor(game.player.getY());
            int z = (int) Math.floor(game.player.getZ());
            assertTrue(shows(frame(), text("XYZ: " + x + ", " + y + ", " + z)));
            ConfigManager.setUtilityEnabled(UtilityModule.COORD_FAKER, true);
            try {
                RenreViaConfig config = ConfigManager.snapshot();
                // With the coordinate faker on, each axis is shifted by the offset of the same
                // axis stored in the config.
                String faked = "XYZ: " + (x + config.coordFakerOffsetX) + ", " + (y + config.coordFakerOffsetY) + ", " + (z + config.coordFakerOffsetZ);
                assertTrue(shows(frame(), text(faked)));
            } finally {
                // Turned off inside the module's scope so the faker does not reach other tests.
                ConfigManager.setUtilityEnabled(UtilityModule.COORD_FAKER, false);
            }
        });
    }

    @Test
    void directionNamesTheWayThePlayerFaces() throws Exception {
        try {
            with(HudModule.DIRECTION_HUD, () -> {
                run("tp 0.5 64 0.5 -90");
                // A yaw of -90 shows as east at 270, the heading given in the 0 to 360 range.
                assertTrue(shows(frame(), text(tr("hud.direction_hud", tr("hud.direction.east"), 270))));
                run("tp 0.5 64 0.5 130");
                // A yaw of 130 is already in range and shows as north west.
                assertTrue(shows(frame(), text(tr("hud.direction_hud", tr("hud.direction.north_west"), 130))));
            });
        } finally {
            run("tp 0.5 64 0.5 0");
        }
    }

    @Test
    void deathCoordinatesShowAndRecordWhereThePlayerDied() throws Exception {
        double x = game.player.getX();
        double y = game.player.getY();
        double z = game.player.getZ();
        try {
            with(HudModule.DEATH_COORDINATES, () -> {
                game.player.setPos(10.5D, 70.0D, -20.5D);
                // The ticks after dying let the module notice the death and then prove that
                // staying dead does not record it again.
                run("tick", "die", "tick", "tick");
                // 10.5, 70 and -20.5 are floored to 10, 70 and -21.
                assertTrue(shows(frame(), text(tr("hud.death_coordinates", 10, 70, -21))));
                List<String> rows = Files.readAllLines(DeathCoordinatesTracker.historyPath());
                // The history file starts with a tab-separated header of timestamp and
                // coordinates.
                assertTrue(rows.get(0).startsWith("timestamp_utc\tx\ty\tz"));
                // The newest row ends with the death's coordinates and the singleplayer server
                // column.
                assertTrue(rows.get(rows.size() - 1).endsWith("\t10\t70\t-21\tsingleplayer"));
                // Exactly one row holds these coordinates, though the player stayed dead for two
                // ticks.
                assertTrue(rows.stream().filter(row -> row.contains("\t10\t70\t-21\t")).count() == 1, "recorded once, not on every dead tick");
            });
        } finally {
            game.player.setHealth(20.0F);
            game.player.setPos(x, y, z);
            // The tick after restoring health and position lets the HUD state follow the live
            // player.
            run("tick");
        }
    }

    @Test
    void statusEffectsListTheSoonestToEndFirstAndHideFullbrightsNightVision() throws Exception {
        try {
            with(HudModule.STATUS_EFFECTS, () -> {
                // Fullbright on gives the player night vision, which the module must leave out of
                // its list.
                ConfigManager.setUtilityEnabled(UtilityModule.FULLBRIGHT, true);
                // Strength for 90 s at level 2 and speed for 30 s, so speed ends first though it
                // was given second.
                run("effect strength 90 1", "effect speed 30", "tick");
                assertTrue(game.player.getEffect(MobEffects.NIGHT_VISION) != null);
                List<String> frame = frame();
                int speed = frame.indexOf(frame.stream().filter(line -> line.startsWith(text("Speed"))).findFirst().orElseThrow());
                int strength = frame.indexOf(frame.stream().filter(line -> line.startsWith(text("Strength 2"))).findFirst().orElseThrow());
                // The lower index means speed is drawn above strength.
                assertTrue(speed < strength);
                assertTrue(shows(frame, "blit minecraft:textures/mob_effect/speed.png"));
                // One tick after 90 s of strength the timer reads 1:29.
                assertTrue(shows(frame, text("1:29")));
                assertFalse(shows(frame, "Night Vision"));
            });
        } finally {
            ConfigManager.setUtilityEnabled(UtilityModule.FULLBRIGHT, false);
            game.player.removeEffect(MobEffects.SPEED);
            game.player.removeEffect(MobEffects.STRENGTH);
            // A tick after removing the effects lets the player's effect list be brought up to
            // date before the next test.
            run("tick");
        }
    }

    @Test
    void keystrokesLightTheKeyWhileItIsHeld() throws Exception {
        HudTheme theme = ConfigManager.moduleTheme(HudModule.KEYSTROKES);
        with(HudModule.KEYSTROKES, () -> {
            HudBounds box = HudRenderer.getBounds(HudModule.KEYSTROKES);
            // The key column is 25 px wide, centred in the box, with each key's fill 1 px inside
            // it.
            int left = box.x() + (box.width() - 25) / 2 + 1;
            // W's fill spans 23 by 22 px from 6 px below the top; S's spans the same size from 33
            // px down.
            String keyW = fill(left, box.y() + 6, left + 23, box.y() + 28, theme.accent());
            String keyS = fill(left, box.y() + 33, left + 23, box.y() + 55, theme.keyBackground());
            try {
                run("hold W", "wait 120");
                List<String> frame = frame();
                // While W is held its fill uses the accent colour and S keeps the plain key
                // background.
                assertTrue(frame.contains(keyW));
                assertTrue(frame.contains(keyS));
            } finally {
                // W is released even if an assertion fails, or the key would stay held for later
                // tests.
                run("release W");
            }
            run("wait 120");
            // After release and the same 120 ms wait, W's accent fill is gone.
            assertFalse(frame().contains(keyW));
        });
    }

    @Test
    void lightLevelShowsBlockAndSkyLightWithAMeterEach() throws Exception {
        HudTheme theme = ConfigManager.moduleTheme(HudModule.LIGHT_LEVEL_OVERLAY);
        with(HudModule.LIGHT_LEVEL_OVERLAY, () -> {
            HudBounds box = HudRenderer.getBounds(HudModule.LIGHT_LEVEL_OVERLAY);
            // Two meters share the box width less 6 px padding on each side and a 3 px gap; a 100
            // px box gives two 42 px meters.
            int half = (box.width() - 12 - 3) / 2;
            // The sky meter begins after the 6 px padding, the block meter and the gap.
            int sky = box.x() + 6 + half + 3;
            int top = box.y() + 19;
            List<String> frame = frame();
            // At the start block light is 0 and sky light is 15.
            assertTrue(shows(frame, text(tr("hud.light_level_overlay", 0, 15))));
            assertTrue(frame.contains(fill(sky, top, sky + half, top + 5, theme.accentSecondary())));
            // With block light at 0, no fill in the accent colour is drawn at all.
            assertFalse(shows(frame, String.format("#%08X", theme.accent())), "no block light, no block meter fill");
            try {
                run("light 15 0");
                frame = frame();
                assertTrue(shows(frame, text(tr("hud.light_level_overlay", 15, 0))));
                // After swapping the levels the block meter is full in the accent colour and the
                // sky colour is gone.
                assertTrue(frame.contains(fill(box.x() + 6, top, box.x() + 6 + half, top + 5, theme.accent())));
                assertFalse(shows(frame, String.format("#%08X", theme.accentSecondary())), "no sky light, no sky meter fill");
            } finally {
                // Light goes back to 0 block and 15 sky, the values the test began with.
                run("light 0 15");
            }
        });
    }

    @Test
    void biomeShowsTheBiomesNameInWords() throws Exception {
        with(HudModule.BIOME_DISPLAY, () -> {
            // The biome is shown by its name in words, not its registry id.
            assertTrue(shows(frame(), text(tr("hud.biome_display", "Plains"))));
            try {
                run("biome dark_forest");
                assertTrue(shows(frame(), text(tr("hud.biome_display", "Dark Forest"))));
            } finally {
                run("biome plains");
            }
        });
    }

    @Test
    void ipAddressShowsSingleplayerOrTheServerJoined() throws Exception {
        with(HudModule.IP_ADDRESS, () -> {
            assertTrue(shows(frame(), text(tr("hud.ip_address", tr("hud.ip_address.singleplayer")))));
            // Joining with an address makes the module show it, after a tick, in place of the
            // singleplayer text.
            game.joinWorld("play.example.net");
            try {
                run("tick");
                assertTrue(shows(frame(), text(tr("hud.ip_address", "play.example.net"))));
            } finally {
                // Joining with no address returns to singleplayer.
                game.joinWorld(null);
            }
        });
    }

    @Test
    void pingShowsThePlayersLatency() throws Exception {
        try {
            with(HudModule.PING, () -> {
                run("ping 42");
                assertTrue(shows(frame(), text(tr("hud.ping", 42))));
            });
        } finally {
            // Ping is set back to 0, the value the layout tests expect to be drawn.
            run("ping 0");
        }
    }
}
