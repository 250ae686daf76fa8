/*
 * Holds the client's saved settings and keeps them usable after loading: global choices such as
 * language, theme and GUI scale, one on/off flag per utility, and two maps of per-module settings
 * keyed by module id. repair() is the central path; it normalises every field, runs one-time
 * migrations chosen by the stored configVersion, rebuilds both maps so they hold exactly one entry
 * per enum constant, and finally stamps the current version. The nested ModuleSettings and
 * UtilityThemeSettings classes each repair and compare themselves, and the outer class uses those
 * methods when rebuilding its maps. Readers get defensive copies through module(), utilityTheme()
 * and copy(), so callers cannot change stored state by editing what they receive.
 */
package com.renrevia.ybthebrosclient.config;

import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudTheme;
import com.renrevia.ybthebrosclient.lang.ClientLanguage;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mutable settings object with public fields; callers are expected to run repair() after loading,
 * because the migrations and range checks happen only there.
 */
public final class RenreViaConfig {
    /**
     * Schema version written by repair(); the migrations in repair() check the stored version
     * against 3, 14, 15, 26, 36 and 47, so a new migration needs a new threshold below a raised
     * value here.
     */
    public static final int CURRENT_VERSION = 48;

    /**
     * Bounds used by clampClientGuiScale; configs older than version 15 are reset to the default
     * instead of being clamped.
     */
    public static final int MIN_CLIENT_GUI_SCALE = 1;
    public static final int MAX_CLIENT_GUI_SCALE = 6;
    public static final int DEFAULT_CLIENT_GUI_SCALE = 4;
    /**
     * Bounds for each module's scale, enforced through clampScale when ModuleSettings.repair runs.
     */
    public static final float MIN_SCALE = 0.5F;
    public static final float MAX_SCALE = 2.5F;
    public static final float SCALE_STEP = 0.05F;

    /**
     * A freshly constructed config already carries CURRENT_VERSION, so none of the version-gated
     * migrations in repair() apply to it.
     */
    public int configVersion = CURRENT_VERSION;
    public String language = ClientLanguage.ENGLISH.code();
    public String uiTheme = HudTheme.DEFAULT.code();

    public int customThemeArgb = 0xFFD42F2F;
    public boolean themeSpinAroundEnabled = false;
    /**
     * After repair() only "left" or "right" is kept here; any other text becomes "right".
     */
    public String themeSpinDirection = "right";
    public int clientGuiScale = DEFAULT_CLIENT_GUI_SCALE;

    public boolean fullbrightEnabled = false;
    /**
     * repair() overwrites this with fullbrightEnabled, so a value saved here that differs from
     * fullbright does not survive a repair.
     */
    public boolean disableLightningEnabled = false;
    public boolean freelookEnabled = false;
    public boolean toggleSneakSprintEnabled = false;
    public boolean dropConfirmationEnabled = false;
    public boolean shulkerTooltipEnabled = false;
    public boolean durabilityTooltipEnabled = false;
    public boolean motionBlurEnabled = false;
    public boolean damageTintEnabled = false;
    public boolean lowFireEnabled = false;
    public boolean lowShieldEnabled = false;
    public boolean tinyItemsEnabled = false;
    /**
     * When this is set, repair() clears tinyItemsEnabled and lowShieldEnabled.
     */
    public boolean tinierItemsEnabled = false;
    public boolean coordFakerEnabled = false;
    /**
     * These are also the values repair() restores for configs older than version 36 whose three
     * offsets are all zero.
     */
    public int coordFakerOffsetX = 12000;
    public int coordFakerOffsetY = 5;
    public int coordFakerOffsetZ = -12000;
    public boolean noVignetteEnabled = false;
    public boolean noHurtCamEnabled = false;
    public boolean noPumpkinEnabled = false;
    public boolean copyChatEnabled = false;
    public boolean noSmokeParticlesEnabled = false;
    public boolean noWeatherEnabled = false;
    public boolean noExplosionEnabled = false;
    public boolean autoGgEnabled = false;
    public boolean levelHeadEnabled = false;
    public boolean noBlindnessEnabled = false;
    public boolean clearGlassEnabled = false;
    public boolean bedrockOrePatchEnabled = false;
    public boolean customTotemEnabled = false;
    public boolean nickHiderEnabled = false;
    /**
     * repair() forces this to true for any config older than version 47.
     */
    public boolean nickHiderOwnOnly = true;
    public boolean menuBlurEnabled = false;

    /**
     * Read only by repair() for configs older than version 26, where it is moved into the
     * scoreboard module's enabled flag and then cleared.
     */
    public boolean scoreboardCustomizerEnabled = false;

    // Cuma menyimpan data posisi, ukuran, warna, dan scale per modul.
    public Map<String, ModuleSettings> modules = new LinkedHashMap<>();
    /**
     * Keyed by UtilityModule id; after repair() it holds one entry per constant, in enum order.
     */
    public Map<String, UtilityThemeSettings> utilityThemes = new LinkedHashMap<>();

    public RenreViaConfig() {
    }

    /**
     * Fills both maps with one default entry per enum constant in declaration order; the result
     * needs no migration because its version is already current.
     */
    public static RenreViaConfig createDefault() {
        RenreViaConfig config = new RenreViaConfig();
        config.modules.clear();
        for (HudModule module : HudModule.values()) {
            config.modules.put(module.id(), ModuleSettings.createDefault(module));
        }
        config.utilityThemes.clear();
        for (UtilityModule module : UtilityModule.values()) {
            config.utilityThemes.put(module.id(), UtilityThemeSettings.createDefault());
        }
        return config;
    }

    /**
     * Selalu menyimpan config valid. Kalau ada error seperti nama tema salah,
     * modul hilang, posisi negatif, atau scale aneh, datanya diperbaiki otomatis.
     */
    public boolean repair() {
        // Returns true when any field was altered; every branch below sets this flag whenever it
        // writes a new value.
        boolean changed = false;
        // Captured before the last step overwrites configVersion, so every migration gate sees the
        // version the data was saved with.
        int previousVersion = configVersion;
        // Versions below 3 stored some modules under combined ids; this flag turns on legacy
        // lookup and the feature reset below.
        boolean migrateFromCombinedModules = previousVersion < 3;

        // Round-trips the stored code through ClientLanguage and writes back whatever canonical
        // code comes out.
        String repairedLanguage = ClientLanguage.fromCode(language).code();
        if (!repairedLanguage.equals(language)) {
            language = repairedLanguage;
            changed = true;
        }

        String repairedUiTheme = HudTheme.fromCode(uiTheme).code();
        if (!repairedUiTheme.equals(uiTheme)) {
            uiTheme = repairedUiTheme;
            changed = true;
        }

        int repairedCustomThemeArgb = repairCustomThemeArgb(customThemeArgb);
        if (repairedCustomThemeArgb != customThemeArgb) {
            customThemeArgb = repairedCustomThemeArgb;
            changed = true;
        }

        String repairedThemeSpinDirection = repairThemeSpinDirection(themeSpinDirection);
        if (!repairedThemeSpinDirection.equals(themeSpinDirection)) {
            themeSpinDirection = repairedThemeSpinDirection;
            changed = true;
        }

        // Below version 15 the stored GUI scale is discarded whatever it was; later versions only
        // clamp it into 1..6.
        if (previousVersion < 15) {
            clientGuiScale = DEFAULT_CLIENT_GUI_SCALE;
            changed = true;
        } else {
            int repairedClientGuiScale = clampClientGuiScale(clientGuiScale);
            if (repairedClientGuiScale != clientGuiScale) {
                clientGuiScale = repairedClientGuiScale;
                changed = true;
            }
        }

        // Configs older than version 36 with a 0/0/0 offset get the default offsets once;
        // any non-zero offset is left as the user set it.
        if (previousVersion < 36 && coordFakerOffsetX == 0 && coordFakerOffsetY == 0 && coordFakerOffsetZ == 0) {
            coordFakerOffsetX = 12000;
            coordFakerOffsetY = 5;
            coordFakerOffsetZ = -12000;
            changed = true;
        }

        if (previousVersion < 47) {
            nickHiderOwnOnly = true;
            changed = true;
        }

        // Lightning follows fullbright; for example fullbright=true with lightning=false becomes
        // lightning=true.
        if (disableLightningEnabled != fullbrightEnabled) {
            disableLightningEnabled = fullbrightEnabled;
            changed = true;
        }

        // A null map is replaced first so the snapshot below can be built from it.
        if (modules == null) {
            modules = new LinkedHashMap<>();
            changed = true;
        }

        // Works on a snapshot and a fresh map; ids that are not HudModule ids are never copied
        // over, so leftover keys disappear when the maps are swapped.
        Map<String, ModuleSettings> oldModules = new LinkedHashMap<>(modules);
        Map<String, ModuleSettings> repairedModules = new LinkedHashMap<>();
        for (HudModule module : HudModule.values()) {
            ModuleSettings settings = oldModules.get(module.id());
            // The legacy lookup runs only for ids missing from the snapshot, so an entry already
            // stored under the new id takes precedence.
            if (settings == null && migrateFromCombinedModules) {
                settings = legacySettingsFor(module, oldModules);
            }
            if (settings == null) {
                settings = ModuleSettings.createDefault(module);
                changed = true;
            } else {
                // Edits are made on a copy, so the stored objects stay unchanged until
                // sameModuleMap decides whether to swap maps.
                settings = settings.copy();
            }

            // Moves the old top-level scoreboard flag into this module and sets its scale to 0.88;
            // the top-level flag is cleared further down.
            if (previousVersion < 26 && module == HudModule.SCOREBOARD_CUSTOMIZER) {
                settings.enabled = scoreboardCustomizerEnabled;
                settings.scale = 0.88F;
                changed = true;
            }

            // Config lama/bundelan harus terasa fresh: fitur lama tidak otomatis ikut hidup.
            // Posisi & theme tetap dijaga.
            if (migrateFromCombinedModules) {
                // Only turning off an enabled module marks a change here; the scale reset is still
                // recorded because the version bump at the end also sets changed.
                if (settings.enabled) {
                    changed = true;
                }
                settings.enabled = false;
                settings.scale = 1.0F;
            }

            // Older configs may still hold the previous bottom-corner positions;
            // move those to the current defaults.
            if (previousVersion < 14) {
                // Example: a PLAYTIME entry saved at exactly (12, 420) by a pre-14 config moves to
                // the module's default; any other position is left alone.
                if (module == HudModule.PLAYTIME && settings.x == 12 && settings.y == 420) {
                    settings.x = module.defaultX();
                    settings.y = module.defaultY();
                    changed = true;
                } else if (module == HudModule.MEMORY_USAGE && settings.x == 12 && settings.y == 444) {
                    settings.x = module.defaultX();
                    settings.y = module.defaultY();
                    changed = true;
                }
            }

            // Runs after every migration, so migrated or default values are also range-checked
            // before being stored.
            if (settings.repair(module)) {
                changed = true;
            }
            repairedModules.put(module.id(), settings);
        }

        // The map is swapped only when its contents differ, which includes extra keys because the
        // size check fails.
        if (!sameModuleMap(modules, repairedModules)) {
            modules = repairedModules;
            changed = true;
        }

        if (utilityThemes == null) {
            utilityThemes = new LinkedHashMap<>();
            changed = true;
        }
        Map<String, UtilityThemeSettings> repairedUtilityThemes = new LinkedHashMap<>();
        for (UtilityModule module : UtilityModule.values()) {
            // Missing entries get defaults; present ones are copied and repaired, and entries for
            // unknown ids are dropped by the rebuild.
            UtilityThemeSettings settings = utilityThemes.get(module.id());
            if (settings == null) {
                settings = UtilityThemeSettings.createDefault();
                changed = true;
            } else {
                settings = settings.copy();
            }
            if (settings.repair()) {
                changed = true;
            }
            repairedUtilityThemes.put(module.id(), settings);
        }

        if (!sameUtilityThemeMap(utilityThemes, repairedUtilityThemes)) {
            utilityThemes = repairedUtilityThemes;
            changed = true;
        }

        // Old configs start with these seven utilities switched off; a change is reported only if
        // at least one was on.
        if (migrateFromCombinedModules) {
            if (fullbrightEnabled || freelookEnabled || toggleSneakSprintEnabled || dropConfirmationEnabled
                || shulkerTooltipEnabled || motionBlurEnabled || damageTintEnabled) {
                changed = true;
            }
            fullbrightEnabled = false;
            freelookEnabled = false;
            toggleSneakSprintEnabled = false;
            dropConfirmationEnabled = false;
            shulkerTooltipEnabled = false;
            motionBlurEnabled = false;
            damageTintEnabled = false;
        }

        // Runs after the module loop, which has already moved this flag into the scoreboard
        // module's settings.
        if (previousVersion < 26 && scoreboardCustomizerEnabled) {
            scoreboardCustomizerEnabled = false;
            changed = true;
        }

        // Tinier Items menggantikan Tiny Items dan Low Shield.
        // Kalau dua-duanya tersimpan aktif, pakai mode yang lebih radikal saja.
        if (tinierItemsEnabled) {
            // Example: tinier=true, tiny=true, lowShield=true leaves only tinier on.
            if (tinyItemsEnabled) {
                tinyItemsEnabled = false;
                changed = true;
            }
            if (lowShieldEnabled) {
                lowShieldEnabled = false;
                changed = true;
            }
        } else if (tinyItemsEnabled && lowShieldEnabled) {
            // Tiny Items and Low Shield are not kept on together.
            lowShieldEnabled = false;
            changed = true;
        }

        // Always last, so a second repair() on the same object runs no migration again.
        if (configVersion != CURRENT_VERSION) {
            configVersion = CURRENT_VERSION;
            changed = true;
        }

        return changed;
    }

    /**
     * Maps a split module to the combined entry it came from: FPS and CPS both read "fps_cps",
     * ARMOR and HELD_ITEM both read "armor", and every other module reads its own id. Returns null
     * when that entry is absent, so the caller falls back to defaults.
     */
    private static ModuleSettings legacySettingsFor(HudModule module, Map<String, ModuleSettings> oldModules) {
        ModuleSettings source = switch (module) {
            case FPS, CPS -> oldModules.get("fps_cps");
            case ARMOR, HELD_ITEM -> oldModules.get("armor");
            default -> oldModules.get(module.id());
        };
        if (source == null) {
            return null;
        }

        // The split module inherits the combined module's settings, then is shifted
        // so it does not sit on top of the other half.
        ModuleSettings migrated = source.copy();
        // Example: "fps_cps" at (10, 10) gives FPS at (10, 10) and CPS at (110, 10); "armor" at
        // (5, 40) gives HELD_ITEM at (5, 124).
        if (module == HudModule.CPS) {
            migrated.x += 100;
        } else if (module == HudModule.HELD_ITEM) {
            migrated.y += 84;
        }
        return migrated;
    }

    /**
     * True only when both maps have the same size and every key in second maps to equal values in
     * first; a key missing from first yields null, which sameValues rejects.
     */
    private static boolean sameModuleMap(Map<String, ModuleSettings> first, Map<String, ModuleSettings> second) {
        if (first == null || first.size() != second.size()) {
            return false;
        }
        for (Map.Entry<String, ModuleSettings> entry : second.entrySet()) {
            ModuleSettings left = first.get(entry.getKey());
            if (!entry.getValue().sameValues(left)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same comparison as sameModuleMap for utility theme entries; a null first map always counts
     * as different.
     */
    private static boolean sameUtilityThemeMap(Map<String, UtilityThemeSettings> first, Map<String, UtilityThemeSettings> second) {
        if (first == null || first.size() != second.size()) {
            return false;
        }
        for (Map.Entry<String, UtilityThemeSettings> entry : second.entrySet()) {
            UtilityThemeSettings left = first.get(entry.getKey());
            if (!entry.getValue().sameValues(left)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a copy so callers cannot edit stored state; null input, a null map or a missing
     * entry each yield a fresh default. Unlike module(), the copy is not repaired.
     */
    public UtilityThemeSettings utilityTheme(UtilityModule module) {
        if (module == null || utilityThemes == null) {
            return UtilityThemeSettings.createDefault();
        }
        UtilityThemeSettings settings = utilityThemes.get(module.id());
        return settings == null ? UtilityThemeSettings.createDefault() : settings.copy();
    }

    /**
     * Currently the identity, so repair() never reports a change for the custom colour.
     */
    public static int repairCustomThemeArgb(int argb) {
        // Alpha disimpan apa adanya; semua nilai ARGB dianggap valid.
        return argb;
    }

    /**
     * Case-insensitive after trimming: " LEFT " gives "left", while null, "" or "up" give "right".
     */
    public static String repairThemeSpinDirection(String direction) {
        String normalized = direction == null ? "" : direction.trim();
        return "left".equalsIgnoreCase(normalized) ? "left" : "right";
    }

    /**
     * Example: 0 gives 1, 9 gives 6, 4 stays 4.
     */
    public static int clampClientGuiScale(int scale) {
        return Math.max(MIN_CLIENT_GUI_SCALE, Math.min(MAX_CLIENT_GUI_SCALE, scale));
    }

    /**
     * NaN and infinities become 1.0; finite values are clamped, so 3.0 gives 2.5 and 0.2 gives
     * 0.5.
     */
    public static float clampScale(float scale) {
        if (!Float.isFinite(scale)) {
            return 1.0F;
        }
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    /**
     * Copies every field and rebuilds both maps with copied values; null entries stay null and a
     * null map becomes an empty one. Any new field has to be added here by hand or it is lost in
     * the copy.
     */
    public RenreViaConfig copy() {
        RenreViaConfig copy = new RenreViaConfig();
        copy.configVersion = configVersion;
        copy.language = language;
        copy.uiTheme = uiTheme;
        copy.customThemeArgb = customThemeArgb;
        copy.themeSpinAroundEnabled = themeSpinAroundEnabled;
        copy.themeSpinDirection = themeSpinDirection;
        copy.clientGuiScale = clientGuiScale;
        copy.fullbrightEnabled = fullbrightEnabled;
        copy.disableLightningEnabled = disableLightningEnabled;
        copy.freelookEnabled = freelookEnabled;
        copy.toggleSneakSprintEnabled = toggleSneakSprintEnabled;
        copy.dropConfirmationEnabled = dropConfirmationEnabled;
        copy.shulkerTooltipEnabled = shulkerTooltipEnabled;
        copy.durabilityTooltipEnabled = durabilityTooltipEnabled;
        copy.motionBlurEnabled = motionBlurEnabled;
        copy.damageTintEnabled = damageTintEnabled;
        copy.lowFireEnabled = lowFireEnabled;
        copy.lowShieldEnabled = lowShieldEnabled;
        copy.tinyItemsEnabled = tinyItemsEnabled;
        copy.tinierItemsEnabled = tinierItemsEnabled;
        copy.coordFakerEnabled = coordFakerEnabled;
        copy.coordFakerOffsetX = coordFakerOffsetX;
        copy.coordFakerOffsetY = coordFakerOffsetY;
        copy.coordFakerOffsetZ = coordFakerOffsetZ;
        copy.noVignetteEnabled = noVignetteEnabled;
        copy.noHurtCamEnabled = noHurtCamEnabled;
        copy.noPumpkinEnabled = noPumpkinEnabled;
        copy.copyChatEnabled = copyChatEnabled;
        copy.noSmokeParticlesEnabled = noSmokeParticlesEnabled;
        copy.noWeatherEnabled = noWeatherEnabled;
        copy.noExplosionEnabled = noExplosionEnabled;
        copy.autoGgEnabled = autoGgEnabled;
        copy.levelHeadEnabled = levelHeadEnabled;
        copy.noBlindnessEnabled = noBlindnessEnabled;
        copy.clearGlassEnabled = clearGlassEnabled;
        copy.bedrockOrePatchEnabled = bedrockOrePatchEnabled;
        copy.customTotemEnabled = customTotemEnabled;
        copy.nickHiderEnabled = nickHiderEnabled;
        copy.nickHiderOwnOnly = nickHiderOwnOnly;
        copy.menuBlurEnabled = menuBlurEnabled;
        copy.scoreboardCustomizerEnabled = scoreboardCustomizerEnabled;
        copy.modules = new LinkedHashMap<>();
        if (modules != null) {
            for (Map.Entry<String, ModuleSettings> entry : modules.entrySet()) {
                copy.modules.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().copy());
            }
        }
        copy.utilityThemes = new LinkedHashMap<>();
        if (utilityThemes != null) {
            for (Map.Entry<String, UtilityThemeSettings> entry : utilityThemes.entrySet()) {
                copy.utilityThemes.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().copy());
            }
        }
        return copy;
    }

    public ClientLanguage selectedLanguage() {
        return ClientLanguage.fromCode(language);
    }

    public HudTheme selectedUiTheme() {
        return HudTheme.fromCode(uiTheme);
    }

    /**
     * A switch expression over an enum with no default must cover every constant, so adding a
     * UtilityModule constant without a case here fails to compile.
     */
    public boolean utilityEnabled(UtilityModule module) {
        if (module == null) {
            return false;
        }
        return switch (module) {
            case FULLBRIGHT -> fullbrightEnabled;
            case DISABLE_LIGHTNING -> disableLightningEnabled;
            case FREELOOK -> freelookEnabled;
            case TOGGLE_SNEAK_SPRINT -> toggleSneakSprintEnabled;
            case DROP_CONFIRMATION -> dropConfirmationEnabled;
            case SHULKER_TOOLTIP -> shulkerTooltipEnabled;
            case DURABILITY_TOOLTIP -> durabilityTooltipEnabled;
            case MOTION_BLUR -> motionBlurEnabled;
            case DAMAGE_TINT -> damageTintEnabled;
            case LOW_FIRE -> lowFireEnabled;
            case LOW_SHIELD -> lowShieldEnabled;
            case TINY_ITEMS -> tinyItemsEnabled;
            case TINIER_ITEMS -> tinierItemsEnabled;
            case COORD_FAKER -> coordFakerEnabled;
            case NO_VIGNETTE -> noVignetteEnabled;
            case NO_HURT_CAM -> noHurtCamEnabled;
            case NO_PUMPKIN -> noPumpkinEnabled;
            case COPY_CHAT -> copyChatEnabled;
            case NO_SMOKE_PARTICLES -> noSmokeParticlesEnabled;
            case NO_WEATHER -> noWeatherEnabled;
            case NO_EXPLOSION -> noExplosionEnabled;
            case AUTO_GG -> autoGgEnabled;
            case LEVEL_HEAD -> levelHeadEnabled;
            case NO_BLINDNESS -> noBlindnessEnabled;
            case CLEAR_GLASS -> clearGlassEnabled;
            case BEDROCK_ORE_PATCH -> bedrockOrePatchEnabled;
            case CUSTOM_TOTEM -> customTotemEnabled;
            case NICK_HIDER -> nickHiderEnabled;
            case MENU_BLUR -> menuBlurEnabled;
        };
    }

    /**
     * This switch is a statement with no default, so a constant with no case here is silently
     * ignored rather than rejected.
     */
    public void setUtilityEnabled(UtilityModule module, boolean enabled) {
        if (module == null) {
            return;
        }
        switch (module) {
            case FULLBRIGHT -> fullbrightEnabled = enabled;
            case DISABLE_LIGHTNING -> disableLightningEnabled = enabled;
            case FREELOOK -> freelookEnabled = enabled;
            case TOGGLE_SNEAK_SPRINT -> toggleSneakSprintEnabled = enabled;
            case DROP_CONFIRMATION -> dropConfirmationEnabled = enabled;
            case SHULKER_TOOLTIP -> shulkerTooltipEnabled = enabled;
            case DURABILITY_TOOLTIP -> durabilityTooltipEnabled = enabled;
            case MOTION_BLUR -> motionBlurEnabled = enabled;
            case DAMAGE_TINT -> damageTintEnabled = enabled;
            case LOW_FIRE -> lowFireEnabled = enabled;
            case LOW_SHIELD -> lowShieldEnabled = enabled;
            case TINY_ITEMS -> tinyItemsEnabled = enabled;
            case TINIER_ITEMS -> tinierItemsEnabled = enabled;
            case COORD_FAKER -> coordFakerEnabled = enabled;
            case NO_VIGNETTE -> noVignetteEnabled = enabled;
            case NO_HURT_CAM -> noHurtCamEnabled = enabled;
            case NO_PUMPKIN -> noPumpkinEnabled = enabled;
            case COPY_CHAT -> copyChatEnabled = enabled;
            case NO_SMOKE_PARTICLES -> noSmokeParticlesEnabled = enabled;
            case NO_WEATHER -> noWeatherEnabled = enabled;
            case NO_EXPLOSION -> noExplosionEnabled = enabled;
            case AUTO_GG -> autoGgEnabled = enabled;
            case LEVEL_HEAD -> levelHeadEnabled = enabled;
            case NO_BLINDNESS -> noBlindnessEnabled = enabled;
            case CLEAR_GLASS -> clearGlassEnabled = enabled;
            case BEDROCK_ORE_PATCH -> bedrockOrePatchEnabled = enabled;
            case CUSTOM_TOTEM -> customTotemEnabled = enabled;
            case NICK_HIDER -> nickHiderEnabled = enabled;
            case MENU_BLUR -> menuBlurEnabled = enabled;
        }
    }

    /**
     * Null input gives a bare ModuleSettings at (0, 0), disabled, with scale 1.0; a missing entry
     * gives the module's defaults; a stored entry is returned as a repaired copy, so readers see
     * valid values even before repair() has run.
     */
    public ModuleSettings module(HudModule module) {
        if (module == null) {
            return new ModuleSettings();
        }
        ModuleSettings settings = modules == null ? null : modules.get(module.id());
        if (settings == null) {
            return ModuleSettings.createDefault(module);
        }
        ModuleSettings copy = settings.copy();
        copy.repair(module);
        return copy;
    }

    /**
     * Per-utility theme choice stored in utilityThemes; only the theme code is validated by
     * repair().
     */
    public static final class UtilityThemeSettings {
        // When false, utilities follow the selected global theme/cycle.
        // When true, this module uses its own saved theme/color from Mods Themes.
        public boolean customThemeEnabled = false;
        public String theme = HudTheme.DEFAULT.code();

        public UtilityThemeSettings() {
        }

        public static UtilityThemeSettings createDefault() {
            return new UtilityThemeSettings();
        }

        public UtilityThemeSettings copy() {
            UtilityThemeSettings copy = new UtilityThemeSettings();
            copy.customThemeEnabled = customThemeEnabled;
            copy.theme = theme;
            return copy;
        }

        public HudTheme selectedTheme() {
            return HudTheme.fromCode(theme);
        }

        /**
         * Normalises the theme code through HudTheme and reports whether it had to be rewritten;
         * customThemeEnabled is never touched.
         */
        public boolean repair() {
            boolean changed = false;
            String repairedTheme = HudTheme.fromCode(theme).code();
            if (!repairedTheme.equals(theme)) {
                theme = repairedTheme;
                changed = true;
            }
            return changed;
        }

        /**
         * Null-safe equality of both fields, used by sameUtilityThemeMap; a null other is always
         * unequal.
         */
        private boolean sameValues(UtilityThemeSettings other) {
            return other != null
                && customThemeEnabled == other.customThemeEnabled
                && (theme == null ? other.theme == null : theme.equals(other.theme));
        }
    }

    /**
     * Position, visibility, scale and theme for one HUD module; values from the constructor or
     * from loading are unchecked until repair(module) runs.
     */
    public static final class ModuleSettings {
        public int x;
        public int y;
        public boolean enabled;

        public float scale = 1.0F;
        public String theme = HudTheme.DEFAULT.code();
        // When false, the element follows the global theme/rainbow action.
        // When true, this element keeps its own saved theme/color per element.
        public boolean customThemeEnabled = false;

        public ModuleSettings() {
        }

        /**
         * Assigns values as given without validation; clamping happens only in repair(module).
         */
        public ModuleSettings(int x, int y, boolean enabled, float scale, String theme, boolean customThemeEnabled) {
            this.x = x;
            this.y = y;
            this.enabled = enabled;
            this.scale = scale;
            this.theme = theme;
            this.customThemeEnabled = customThemeEnabled;
        }

        /**
         * New modules start disabled at their own default position with scale 1.0 and the default
         * theme.
         */
        public static ModuleSettings createDefault(HudModule module) {
            return new ModuleSettings(module.defaultX(), module.defaultY(), false, 1.0F, HudTheme.DEFAULT.code(), false);
        }

        public ModuleSettings copy() {
            return new ModuleSettings(x, y, enabled, scale, theme, customThemeEnabled);
        }

        public HudTheme selectedTheme() {
            return HudTheme.fromCode(theme);
        }

        /**
         * Fixes negative coordinates, scale outside 0.5..2.5 and unrecognised theme codes; large
         * positive coordinates are not limited. Example: x = -5 with defaultX 20 becomes 20, and
         * if defaultX itself were negative, x would become 0.
         */
        public boolean repair(HudModule module) {
            boolean changed = false;

            if (x < 0) {
                x = Math.max(0, module.defaultX());
                changed = true;
            }
            if (y < 0) {
                y = Math.max(0, module.defaultY());
                changed = true;
            }

            float repairedScale = clampScale(scale);
            // Float.compare is used so that a NaN scale, which would never equal anything under
            // ==, is still detected as changed and replaced.
            if (Float.compare(scale, repairedScale) != 0) {
                scale = repairedScale;
                changed = true;
            }

            String repairedTheme = HudTheme.fromCode(theme).code();
            if (!repairedTheme.equals(theme)) {
                theme = repairedTheme;
                changed = true;
            }

            return changed;
        }

        /**
         * Field-by-field equality used by sameModuleMap; scale uses Float.compare so NaN equals
         * NaN, and a null other is always unequal.
         */
        private boolean sameValues(ModuleSettings other) {
            return other != null
                && x == other.x
                && y == other.y
                && enabled == other.enabled
                && Float.compare(scale, other.scale) == 0
                && customThemeEnabled == other.customThemeEnabled
                && (theme == null ? other.theme == null : theme.equals(other.theme));
        }
    }
}
