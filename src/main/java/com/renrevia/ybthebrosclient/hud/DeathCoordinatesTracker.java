/*
 * Remembers the player's last death position for the death-coordinates HUD and appends each death
 * as a row of a tab-separated history file. tick runs each client tick. It loads the saved history
 * once and follows the session by connection identity and player UUID. On the tick health first
 * reaches zero, it stores the floored coordinates in memory and as a new file row. snapshot
 * returns the latest position, from either this run or the last valid saved row. Session changes
 * reset only the dead flag, so recorded coordinates carry over across sessions.
 */
package com.renrevia.ybthebrosclient.hud;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeathCoordinatesTracker {
	private static final Logger LOGGER = LoggerFactory.getLogger("RenreViaClient/DeathCoordinates");
	// Death history lives in its own file in the config directory, separate from the settings.
	private static final Path HISTORY_PATH = FabricLoader.getInstance().getConfigDir().resolve("ybthebrosclient-death-coordinates.tsv");
	/**
	 * Written only when the file is missing or empty, and skipped when parsing.
	 */
	private static final String HEADER = "timestamp_utc\tx\ty\tz\tserver";

	private static Object activeConnection;
	private static UUID activePlayerId;
	/**
	 * Lets tick detect the alive-to-dead edge.
	 */
	private static boolean deadLastTick;
	private static boolean loadedHistory;
	private static boolean recorded;
	private static int deathX;
	private static int deathY;
	private static int deathZ;

	private DeathCoordinatesTracker() {
	}

	// Records the player's position once, on the tick where their health reaches zero.
	public static void tick(Minecraft client) {
		ensureHistoryLoaded();
		Object connection = connectionOf(client);
		if (connection == null) {
			clearSessionState();
			return;
		}
		if (activeConnection != connection) {
			// A null player id lets the next check adopt whichever player is present.
			beginSession(connection, null);
		}
		if (client.player == null || client.level == null) {
			return;
		}

		UUID currentPlayerId = client.player.getUUID();
		if (activePlayerId == null) {
			// The first player seen in a session is adopted; a different UUID restarts the session.
			activePlayerId = currentPlayerId;
		} else if (!activePlayerId.equals(currentPlayerId)) {
			beginSession(connection, currentPlayerId);
		}

		// Any health at or below zero counts as dead.
		boolean deadNow = client.player.getHealth() <= 0.0F;
		if (deadNow && !deadLastTick) {
			// Only the transition to dead is recorded, so the marker is not rewritten while the player stays dead.
			deathX = floorCoordinate(client.player.getX());
			deathY = floorCoordinate(client.player.getY());
			deathZ = floorCoordinate(client.player.getZ());
			recorded = true;
			appendDeath(client, deathX, deathY, deathZ);
		}
		deadLastTick = deadNow;
	}

	public static Snapshot snapshot() {
		ensureHistoryLoaded();
		// May report coordinates loaded from the file before any death in this run.
		return new Snapshot(recorded, deathX, deathY, deathZ);
	}

	public static Path historyPath() {
		return HISTORY_PATH;
	}

	private static Object connectionOf(Minecraft client) {
		if (client == null) {
			return null;
		}
		try {
			return client.getConnection();
		} catch (RuntimeException exception) {
			return null;
		}
	}

	private static void beginSession(Object connection, UUID playerId) {
		activeConnection = connection;
		activePlayerId = playerId;
		deadLastTick = false;
	}

	private static void clearSessionState() {
		activeConnection = null;
		activePlayerId = null;
		deadLastTick = false;
	}

	// Loads the newest saved death once per run.
	private static synchronized void ensureHistoryLoaded() {
		if (loadedHistory) {
			return;
		}
		// Set before any reading, so a missing file or a failed read is not retried on every tick.
		loadedHistory = true;
		if (!Files.isRegularFile(HISTORY_PATH)) {
			return;
		}
		try (BufferedReader reader = Files.newBufferedReader(HISTORY_PATH, StandardCharsets.UTF_8)) {
			String line;
			SavedDeath latest = null;
			while ((line = reader.readLine()) != null) {
				SavedDeath parsed = parseSavedDeath(line);
				if (parsed != null) {
					// The last valid row wins; invalid rows are skipped.
					latest = parsed;
				}
			}
			if (latest != null) {
				deathX = latest.x();
				deathY = latest.y();
				deathZ = latest.z();
				recorded = true;
			}
		} catch (IOException | SecurityException exception) {
			LOGGER.warn("Could not load saved death coordinates from {}", HISTORY_PATH, exception);
		}
	}

	private static synchronized void appendDeath(Minecraft client, int x, int y, int z) {
		try {
			Path parent = HISTORY_PATH.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			// Checked before opening, because CREATE with APPEND would create the file first.
			boolean writeHeader = !Files.exists(HISTORY_PATH) || Files.size(HISTORY_PATH) == 0L;
			try (BufferedWriter writer = Files.newBufferedWriter(
				HISTORY_PATH,
				StandardCharsets.UTF_8,
				StandardOpenOption.CREATE,
				StandardOpenOption.WRITE,
				StandardOpenOption.APPEND)
			) {
				if (writeHeader) {
					writer.write(HEADER);
					writer.newLine();
				}
				// The first column is epoch milliseconds from the system clock.
				writer.write(Long.toString(System.currentTimeMillis()));
				writer.write('\t');
				writer.write(Integer.toString(x));
				writer.write('\t');
				writer.write(Integer.toString(y));
				writer.write('\t');
				writer.write(Integer.toString(z));
				writer.write('\t');
				// Sanitizing keeps tabs and line breaks in the label from splitting columns or
				// rows.
				writer.write(sanitize(serverLabel(client)));
				writer.newLine();
			}
		} catch (IOException | SecurityException exception) {
			// The on-screen coordinate is kept even if saving fails.
			LOGGER.warn("Could not save death coordinates {}, {}, {} to {}", x, y, z, HISTORY_PATH, exception);
		}
	}

	private static SavedDeath parseSavedDeath(String line) {
		if (line == null || line.isBlank() || line.equals(HEADER)) {
			return null;
		}
		// Only the first four columns are parsed; the server label is not interpreted.
		String[] columns = line.split("\\t", 5);
		if (columns.length < 4) {
			return null;
		}
		try {
			// Any non-numeric column, such as a malformed row, rejects the whole row.
			long timestamp = Long.parseLong(columns[0]);
			int x = Integer.parseInt(columns[1]);
			int y = Integer.parseInt(columns[2]);
			int z = Integer.parseInt(columns[3]);
			return new SavedDeath(timestamp, x, y, z);
		} catch (NumberFormatException exception) {
			return null;
		}
	}

	private static String serverLabel(Minecraft client) {
		if (client == null) {
			return "unknown";
		}
		try {
			if (client.hasSingleplayerServer()) {
				return "singleplayer";
			}
			ServerData server = client.getCurrentServer();
			// A missing server or a blank address is written as unknown.
			if (server == null || server.ip == null || server.ip.isBlank()) {
				return "unknown";
			}
			return server.ip;
		} catch (RuntimeException exception) {
			return "unknown";
		}
	}

	private static String sanitize(String value) {
		if (value == null || value.isBlank()) {
			return "unknown";
		}
		return value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Floors rather than truncates, so -0.5 becomes -1 where a cast would give 0. NaN gives 0, and
	 * values outside the int range are clamped.
	 */
	private static int floorCoordinate(double value) {
		if (!Double.isFinite(value)) {
			return 0;
		}
		double floored = Math.floor(value);
		if (floored <= Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		if (floored >= Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		return (int) floored;
	}

	public record Snapshot(boolean recorded, int x, int y, int z) {
	}

	private record SavedDeath(long timestamp, int x, int y, int z) {
	}
}
