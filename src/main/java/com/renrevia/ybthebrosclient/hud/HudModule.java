/*
 * Lists each HUD module with its translation key, default screen position, base size and whether a
 * panel background is drawn. The lowercase constant name serves as the module id and builds the
 * toggle-key translation key. displayName resolves the display key through ModTranslations. Scaled
 * sizes are rounded and never fall below 1 pixel.
 */
package com.renrevia.ybthebrosclient.hud;

import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.util.Locale;

public enum HudModule {
	/**
	 * Arguments are display key, default x, default y, width, height and panel background.
	 * KEYSTROKES, ARMOR and HELD_ITEM are drawn without a panel.
	 */
	HEALTH("module.health", 12, 12, 190, 40, true),
	KEYSTROKES("module.keystrokes", 12, 60, 94, 104, false),
	FPS("module.fps", 12, 172, 58, 18, true),
	CPS("module.cps", 78, 172, 82, 18, true),
	ARMOR("module.armor", 12, 204, 16, 73, false),
	HELD_ITEM("module.held_item", 56, 204, 16, 35, false),
	COORDINATES("module.coordinates", 12, 296, 150, 18, true),
	IP_ADDRESS("module.ip_address", 12, 320, 150, 18, true),
	PING("module.ping", 12, 344, 72, 18, true),
	STATUS_EFFECTS("module.status_effects", 92, 344, 150, 66, true),
	PLAYTIME("module.playtime", 170, 172, 130, 18, true),
	MEMORY_USAGE("module.memory_usage", 170, 196, 190, 18, true),
	CPU_USAGE("module.cpu_usage", 170, 220, 120, 18, true),
	GPU_USAGE("module.gpu_usage", 170, 244, 120, 18, true),
	ARROW_COUNTER("module.arrow_counter", 170, 268, 110, 18, true),
	COMBO_COUNTER("module.combo_counter", 286, 268, 104, 18, true),
	LIGHT_LEVEL_OVERLAY("module.light_level_overlay", 170, 292, 150, 30, true),
	BIOME_DISPLAY("module.biome_display", 170, 328, 150, 18, true),
	TARGET_HUD("module.target_hud", 326, 328, 200, 52, true),
	DIRECTION_HUD("module.direction_hud", 170, 364, 130, 18, true),
	DEATH_COORDINATES("module.death_coordinates", 326, 304, 170, 18, true),
	SCOREBOARD_CUSTOMIZER("module.scoreboard_customizer", 680, 150, 160, 90, true);

	private final String displayKey;
	private final int defaultX;
	private final int defaultY;
	private final int width;
	private final int height;
	private final boolean panelBackground;

	HudModule(String displayKey, int defaultX, int defaultY, int width, int height, boolean panelBackground) {
		this.displayKey = displayKey;
		this.defaultX = defaultX;
		this.defaultY = defaultY;
		this.width = width;
		this.height = height;
		this.panelBackground = panelBackground;
	}

	public String id() {
		// Locale.ROOT makes a constant like HELD_ITEM lower-case to held_item in every locale.
		return name().toLowerCase(Locale.ROOT);
	}

	public String displayName() {
		return ModTranslations.tr(displayKey);
	}

	public String keyTranslationKey() {
		// The scoreboard customizer has its own key name; other modules use a toggle key derived from their id.
		if (this == SCOREBOARD_CUSTOMIZER) {
			return "key.ybthebrosclient.scoreboard_customizer";
		}
		// For example, PING gives key.ybthebrosclient.toggle_ping.
		return "key.ybthebrosclient.toggle_" + id();
	}

	public int defaultX() {
		return defaultX;
	}

	public int defaultY() {
		return defaultY;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public boolean hasPanelBackground() {
		return panelBackground;
	}

	public int scaledWidth(float scale) {
		// Width 58 at scale 1.5 gives 87. At scale 0.01 it rounds to 1, and at scale 0 it is
		// raised to 1.
		return Math.max(1, Math.round(width * scale));
	}

	public int scaledHeight(float scale) {
		return Math.max(1, Math.round(height * scale));
	}
}
