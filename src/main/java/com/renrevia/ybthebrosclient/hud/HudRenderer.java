/*
 * Draws the client's configurable HUD modules as one element registered ahead of the vanilla chat
 * layer, and gives editor code public entry points that draw the same modules with an editor flag,
 * a highlighted module and an opacity. Each frame, extract returns early when the client has no
 * world or one of the client's own menu screens is open. Otherwise it draws the damage tint and
 * calls renderAll, which samples FPS, eases key-press animations and walks every HudModule,
 * rendering each enabled one in its own or the global theme. Position and scale come from
 * getBounds and moduleBaseSize, which measures the text a module would show now, so a module's box
 * grows and shrinks with its content. A static activeOpacity, set per renderAll call and restored
 * afterwards, fades every colour through color(); this and the animation and FPS counters are
 * shared static state with no locking.
 */
package com.renrevia.ybthebrosclient.hud;

import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.config.RenreViaConfig;
import com.renrevia.ybthebrosclient.effect.DamageTintOverlay;
import com.renrevia.ybthebrosclient.input.ClickTracker;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.screen.ClientMenuScreen;
import com.renrevia.ybthebrosclient.screen.CustomThemeScreen;
import com.renrevia.ybthebrosclient.screen.CustomTotemScreen;
import com.renrevia.ybthebrosclient.screen.HudEditorScreen;
import com.renrevia.ybthebrosclient.screen.ModuleManagerScreen;
import com.renrevia.ybthebrosclient.screen.ModuleSettingsScreen;
import com.renrevia.ybthebrosclient.screen.SettingsScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.EntityHitResult;

import org.joml.Matrix3x2fStack;

public final class HudRenderer {
    /**
     * Minimum gap between logged render failures: 5,000,000,000 ns is five seconds, so an
     * exception thrown on every frame yields at most one log line per five seconds.
     */
    private static final long ERROR_LOG_INTERVAL_NANOS = 5_000_000_000L;
    private static final int ITEM_ICON_SIZE = 16;
    private static final int ITEM_ICON_GAP = 3;
    /**
     * Vertical distance between stacked item icons: 16 + 3 = 19, so the fourth armour icon starts
     * 57 pixels below the module's top.
     */
    private static final int ITEM_ICON_STEP = ITEM_ICON_SIZE + ITEM_ICON_GAP;

    /**
     * Press progress for each drawn key, from 0 (released) to 1 (fully pressed), eased once per
     * renderAll by updateKeyAnimations and read by drawKey to blend colours. The static block
     * seeds every KeyVisual with 0, so lookups always find an entry.
     */
    private static final Map<KeyVisual, Float> KEY_ANIMATIONS = new EnumMap<>(KeyVisual.class);
    /**
     * Alpha multiplier applied by color() to every colour that goes through it; renderAll sets it
     * from its argument and restores the previous value in a finally block, so a thrown exception
     * cannot leave a faded value behind.
     */
    private static float activeOpacity = 1.0F;

    /**
     * Set at class load, so the first animation step sees a possibly long gap, which
     * updateKeyAnimations caps at 0.1 seconds.
     */
    private static long lastAnimationNanos = System.nanoTime();
    /**
     * fpsWindowStarted and framesInWindow make up a one-second counting window; measuredFps keeps
     * the result of the last finished window and stays 0 until the first window closes.
     */
    private static long fpsWindowStarted = System.nanoTime();
    /**
     * Time of the last failure that was actually logged, compared against ERROR_LOG_INTERVAL_NANOS
     * in logRenderFailure.
     */
    private static long lastRenderErrorNanos;
    private static int framesInWindow;
    private static int measuredFps;

    static {
        for (KeyVisual key : KeyVisual.values()) {
            KEY_ANIMATIONS.put(key, 0.0F);
        }
    }

    /**
     * No instances; every member is static.
     */
    private HudRenderer() {
    }

    /**
     * Attaches extract under the id ybthebrosclient:main_hud directly before the vanilla chat
     * element, so chat is drawn after, and therefore over, the modules.
     */
    public static void register() {
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("ybthebrosclient", "main_hud"),
                HudRenderer::extract
        );
    }

    /**
     * Per-frame HUD callback; missing arguments simply skip the frame.
     */
    private static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (graphics == null || deltaTracker == null) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        // Without a player and level (for example on the title screen) nothing is drawn, because
        // many module texts read the player, its inventory or the world.
        if (client == null
                || client.gui == null
                || client.getWindow() == null
                || client.font == null
                || client.options == null
                || client.player == null
                || client.level == null) {
            return;
        }

        // While any of these client screens is open, the regular HUD pass is skipped; renderAll
        // and renderScoreboardEditorPreview are public so other code can draw the modules itself
        // with editorMode set.
        if (client.gui.screen() instanceof HudEditorScreen
                || client.gui.screen() instanceof ClientMenuScreen
                || client.gui.screen() instanceof ModuleManagerScreen
                || client.gui.screen() instanceof SettingsScreen
                || client.gui.screen() instanceof CustomThemeScreen
                || client.gui.screen() instanceof CustomTotemScreen
                || client.gui.screen() instanceof ModuleSettingsScreen) {
            return;
        }

        // One try covers both the tint and the module pass; an exception from the tint overlay
        // skips the whole HUD for that frame and is logged as the "HUD render phase", while
        // failures inside single modules are caught in renderAll and never reach here.
        try {
            DamageTintOverlay.render(graphics, client);
            // The tint is drawn first so the modules appear on top of it.
            renderAll(graphics, false, null, 1.0F);
        } catch (RuntimeException exception) {
            logRenderFailure("HUD render phase", exception);
        }
    }

    /**
     * Same as the four-argument overload at full opacity.
     */
    public static void renderAll(GuiGraphicsExtractor graphics, boolean editorMode, HudModule selectedModule) {
        renderAll(graphics, editorMode, selectedModule, 1.0F);
    }

    /**
     * Renders every enabled module once, at the given opacity clamped to 0..1 (1.4 becomes 1.0,
     * -0.2 becomes 0). Each module has its own try, so one throwing module is logged and skipped
     * while the rest still draw. Returns silently when the graphics, window, font or options are
     * missing.
     */
    public static void renderAll(
            GuiGraphicsExtractor graphics,
            boolean editorMode,
            HudModule selectedModule,
            float opacity
    ) {
        Minecraft client = Minecraft.getInstance();
        if (graphics == null || client == null || client.getWindow() == null || client.font == null || client.options == null) {
            return;
        }

        float previousOpacity = activeOpacity;
        activeOpacity = clamp01(opacity);

        try {
            // Both counters advance once per renderAll call, so the FPS figure equals the frame
            // rate only while renderAll runs exactly once per frame.
            sampleFps();
            updateKeyAnimations(client);

            // A single snapshot is read for the whole pass, so every module in this frame sees the
            // same configuration object and the same global theme.
            RenreViaConfig configSnapshot = ConfigManager.snapshot();
            HudTheme globalTheme = configSnapshot.selectedUiTheme();

            for (HudModule module : HudModule.values()) {
                RenreViaConfig.ModuleSettings settings = configSnapshot.module(module);
                // Disabled modules are skipped here even in editor mode.
                if (!settings.enabled) {
                    continue;
                }

                try {
                    // A module with its own theme switched on ignores the global UI theme
                    // entirely.
                    HudTheme moduleTheme = settings.customThemeEnabled
                            ? settings.selectedTheme()
                            : globalTheme;

                    renderSingleModule(graphics, module, settings, moduleTheme, editorMode, selectedModule);
                } catch (RuntimeException exception) {
                    logRenderFailure("Module " + module.id(), exception);
                }
            }
        } finally {
            // Restores the caller's opacity even if a module threw, so nested callers keep their
            // own value.
            activeOpacity = previousOpacity;
        }
    }

    /**
     * Unscaled size placed at the origin, for callers that need a module's natural dimensions
     * regardless of its position and scale.
     */
    public static HudBounds getBaseBounds(HudModule module) {
        ModuleSize baseSize = moduleBaseSize(module);
        return new HudBounds(0, 0, baseSize.width(), baseSize.height());
    }

    /**
     * A null module yields a 1×1 box at the origin instead of throwing.
     */
    public static HudBounds getBounds(HudModule module) {
        if (module == null) {
            return new HudBounds(0, 0, 1, 1);
        }

        return getBounds(module, ConfigManager.moduleSnapshot(module));
    }

    /**
     * Scaled size is the base size times the effective scale, rounded and at least 1; the position
     * is then clamped so the whole box stays on screen. Example: a 320-wide GUI, base width 60 and
     * scale 1.5 give width 90 and maxX 230, so a configured x of 300 becomes 230. Without a window
     * only negative coordinates are corrected.
     */
    private static HudBounds getBounds(HudModule module, RenreViaConfig.ModuleSettings settings) {
        Minecraft client = Minecraft.getInstance();
        ModuleSize baseSize = moduleBaseSize(module);
        float effectiveScale = effectiveScale(module, settings, baseSize, client);

        int scaledWidth = Math.max(1, Math.round(baseSize.width() * effectiveScale));
        int scaledHeight = Math.max(1, Math.round(baseSize.height() * effectiveScale));

        if (client == null || client.getWindow() == null) {
            return new HudBounds(Math.max(0, settings.x), Math.max(0, settings.y), scaledWidth, scaledHeight);
        }

        int maxX = Math.max(0, client.getWindow().getGuiScaledWidth() - scaledWidth);
        int maxY = Math.max(0, client.getWindow().getGuiScaledHeight() - scaledHeight);

        int x = clamp(settings.x, 0, maxX);
        int y = clamp(settings.y, 0, maxY);

        return new HudBounds(x, y, scaledWidth, scaledHeight);
    }

    /**
     * Package-visible form that measures the base size itself.
     */
    static float effectiveScale(HudModule module, RenreViaConfig.ModuleSettings settings) {
        Minecraft client = Minecraft.getInstance();
        return effectiveScale(module, settings, moduleBaseSize(module), client);
    }

    /**
     * Only SCOREBOARD_CUSTOMIZER is fitted to the screen; every other module, and the scoreboard
     * when no window exists, returns the configured scale unchanged, with null settings meaning
     * 1.0.
     */
    private static float effectiveScale(
            HudModule module,
            RenreViaConfig.ModuleSettings settings,
            ModuleSize baseSize,
            Minecraft client
    ) {
        float configuredScale = settings == null ? 1.0F : settings.scale;

        if (module != HudModule.SCOREBOARD_CUSTOMIZER || client == null || client.getWindow() == null) {
            return configuredScale;
        }

        // fitScale is the largest scale at which the scoreboard fits inside the window with a
        // 4-pixel margin in both directions. Example: a 480×270 GUI and a 120×300 scoreboard give
        // min(476/120 ≈ 3.97, 266/300 ≈ 0.887) ≈ 0.887, so a configured 1.0 shrinks to about
        // 0.887.
        int availableWidth = Math.max(1, client.getWindow().getGuiScaledWidth() - 4);
        int availableHeight = Math.max(1, client.getWindow().getGuiScaledHeight() - 4);
        float fitScale = Math.min(
                (float) availableWidth / Math.max(1, baseSize.width()),
                (float) availableHeight / Math.max(1, baseSize.height())
        );

        // In the HUD editor the same clamp is used, but values within a hair of 1 snap to exactly
        // 1.0.
        if (client.gui != null && client.gui.screen() instanceof HudEditorScreen) {
            return smoothScoreboardEditorScale(configuredScale, fitScale);
        }

        // The configured scale never exceeds the fit, and the result never drops below 0.05.
        return Math.max(0.05F, Math.min(configuredScale, fitScale));
    }

    /**
     * Clamps like the non-editor path, flooring the fit at 0.05 first, then treats anything within
     * 0.0005 of 1 as exactly 1.0; for instance 0.9997 becomes 1.0 while 0.998 is kept.
     */
    private static float smoothScoreboardEditorScale(float configuredScale, float fitScale) {
        float safeFitScale = Math.max(0.05F, fitScale);
        float smoothScale = Math.max(0.05F, Math.min(configuredScale, safeFitScale));

        if (Math.abs(smoothScale - 1.0F) < 0.0005F) {
            return 1.0F;
        }

        return smoothScale;
    }

    /**
     * Text modules are sized from the string they would show right now: its font width plus 12 (6
     * pixels of padding per side, matching the x + 6 text offset) by 18 tall. Without a font the
     * module's declared width and height are used, and ModuleSize raises any dimension below 1 to
     * 1.
     */
    private static ModuleSize moduleBaseSize(HudModule module) {
        if (module == null) {
            return new ModuleSize(1, 1);
        }

        Minecraft client = Minecraft.getInstance();
        Font font = client == null ? null : client.font;
        if (font == null) {
            return new ModuleSize(module.width(), module.height());
        }

        return switch (module) {
            case FPS -> new ModuleSize(font.width(fpsText()) + 12, 18);
            case CPS -> new ModuleSize(font.width(cpsText()) + 12, 18);
            case COORDINATES -> new ModuleSize(font.width(coordinatesText()) + 12, 18);
            case IP_ADDRESS -> new ModuleSize(font.width(serverAddressText()) + 12, 18);
            case PING -> new ModuleSize(font.width(pingText()) + 12, 18);
            case STATUS_EFFECTS -> statusEffectsSize();
            case PLAYTIME -> new ModuleSize(font.width(playtimeText()) + 12, 18);
            case MEMORY_USAGE -> new ModuleSize(font.width(memoryUsageText()) + 12, 18);
            case CPU_USAGE -> new ModuleSize(font.width(cpuUsageText()) + 12, 18);
            case GPU_USAGE -> new ModuleSize(font.width(gpuUsageText()) + 12, 18);
            case ARROW_COUNTER -> new ModuleSize(font.width(arrowCounterText()) + 12, 18);
            case COMBO_COUNTER -> new ModuleSize(font.width(comboCounterText()) + 12, 18);
            // The Math.max floors keep these panels from shrinking below a fixed width when their
            // text is short; the light overlay is 30 tall to leave room for the meter row drawn at
            // y + 19.
            case LIGHT_LEVEL_OVERLAY -> new ModuleSize(Math.max(132, font.width(lightLevelText()) + 12), 30);
            case BIOME_DISPLAY -> new ModuleSize(Math.max(112, font.width(biomeDisplayText()) + 12), 18);
            case TARGET_HUD -> new ModuleSize(200, 52);
            case DIRECTION_HUD -> new ModuleSize(Math.max(104, font.width(directionHudText()) + 12), 18);
            // Measures both the editor sample and the live text and takes the wider, so the box
            // keeps the same width whichever version is shown.
            case DEATH_COORDINATES -> new ModuleSize(
                    Math.max(126, Math.max(font.width(deathCoordinatesText(false)), font.width(deathCoordinatesText(true))) + 12),
                    18
            );
            // The scoreboard's size comes from ScoreboardHudMetrics rather than a font measurement
            // here.
            case SCOREBOARD_CUSTOMIZER -> {
                ScoreboardHudMetrics.Metrics metrics = ScoreboardHudMetrics.current();
                yield new ModuleSize(metrics.width(), metrics.height());
            }
            // Modules not listed above, such as HEALTH, KEYSTROKES, ARMOR and HELD_ITEM, use the
            // fixed size declared on HudModule.
            default -> new ModuleSize(module.width(), module.height());
        };
    }

    private static String fpsText() {
        // Shows 0 until the first one-second sampling window has closed.
        return ModTranslations.tr("hud.fps", Math.max(0, measuredFps));
    }

    private static String cpsText() {
        return ModTranslations.tr("hud.cps", ClickTracker.leftCps(), ClickTracker.rightCps());
    }

    /**
     * Floors each axis so negative positions round down (-0.3 becomes -1), then passes the block
     * coordinates through ConfigManager.displayCoordinates before formatting. With no player it
     * shows the sample position 125, 64, -343, the same one the death-coordinates editor sample
     * uses.
     */
    private static String coordinatesText() {
        Minecraft client = Minecraft.getInstance();
        double px = client != null && client.player != null ? client.player.getX() : 125.0D;
        double py = client != null && client.player != null ? client.player.getY() : 64.0D;
        double pz = client != null && client.player != null ? client.player.getZ() : -343.0D;
        int x = (int) Math.floor(px);
        int y = (int) Math.floor(py);
        int z = (int) Math.floor(pz);
        ConfigManager.DisplayCoordinates displayed = ConfigManager.displayCoordinates(x, y, z);
        return "XYZ: " + displayed.x() + ", " + displayed.y() + ", " + displayed.z();
    }

    /**
     * Starts from the translated disconnected label, switches to the singleplayer label when an
     * integrated server runs, and otherwise uses the current server's trimmed address only when it
     * is non-blank.
     */
    private static String serverAddressText() {
        Minecraft client = Minecraft.getInstance();
        String address = ModTranslations.tr("hud.ip_address.disconnected");

        if (client != null) {
            if (client.hasSingleplayerServer()) {
                address = ModTranslations.tr("hud.ip_address.singleplayer");
            } else {
                ServerData server = client.getCurrentServer();
                if (server != null && server.ip != null && !server.ip.isBlank()) {
                    address = server.ip.trim();
                }
            }
        }

        return ModTranslations.tr("hud.ip_address", address);
    }

    private static String pingText() {
        return ModTranslations.tr("hud.ping", currentPing());
    }

    private static String playtimeText() {
        return ModTranslations.tr("hud.playtime", ClientMetrics.formattedPlaytime());
    }

    private static String memoryUsageText() {
        ClientMetrics.MemorySnapshot memory = ClientMetrics.memorySnapshot();
        return ModTranslations.tr("hud.memory_usage", memory.usedMiB(), memory.maximumMiB(), memory.percentage());
    }

    /**
     * The unavailable key is used whenever the snapshot reports no reading, so the percentage is
     * only read when it is valid.
     */
    private static String cpuUsageText() {
        ClientMetrics.UsageSnapshot cpu = ClientMetrics.cpuSnapshot();
        return cpu.available()
                ? ModTranslations.tr("hud.cpu_usage", cpu.percentage())
                : ModTranslations.tr("hud.cpu_usage.unavailable");
    }

    private static String gpuUsageText() {
        ClientMetrics.UsageSnapshot gpu = ClientMetrics.gpuSnapshot();
        return gpu.available()
                ? ModTranslations.tr("hud.gpu_usage", gpu.percentage())
                : ModTranslations.tr("hud.gpu_usage.unavailable");
    }

    private static String arrowCounterText() {
        return ModTranslations.tr("hud.arrow_counter", countArrows());
    }

    private static String comboCounterText() {
        return ModTranslations.tr("hud.combo_counter", ComboCounterTracker.combo());
    }

    private static String lightLevelText() {
        LightSnapshot light = currentLight();
        return ModTranslations.tr("hud.light_level_overlay", light.blockLight(), light.skyLight());
    }

    /**
     * Falls back to the translated unknown-biome name when there is no player or level, or when
     * the biome lookup throws.
     */
    private static String biomeDisplayText() {
        Minecraft client = Minecraft.getInstance();
        String fallback = ModTranslations.tr("hud.biome_display.unknown");
        if (client == null || client.player == null || client.level == null) {
            return ModTranslations.tr("hud.biome_display", fallback);
        }

        try {
            String registeredName = client.level.getBiome(client.player.blockPosition()).getRegisteredName();
            return ModTranslations.tr("hud.biome_display", prettyRegistryName(registeredName, fallback));
        } catch (RuntimeException exception) {
            return ModTranslations.tr("hud.biome_display", fallback);
        }
    }

    /**
     * Turns a registry id into a title: the namespace and any folder prefix are dropped, hyphens
     * become underscores and each word is capitalised. Example: "minecraft:dark_forest" gives
     * "Dark Forest", and "x:cave/deep-dark" gives "Deep Dark". A separator with nothing after it
     * is left in place, and an empty result returns the fallback.
     */
    private static String prettyRegistryName(String registeredName, String fallback) {
        if (registeredName == null || registeredName.isBlank()) {
            return fallback;
        }

        String path = registeredName.trim();
        int namespaceSeparator = path.indexOf(':');
        if (namespaceSeparator >= 0 && namespaceSeparator + 1 < path.length()) {
            path = path.substring(namespaceSeparator + 1);
        }

        int folderSeparator = path.lastIndexOf('/');
        if (folderSeparator >= 0 && folderSeparator + 1 < path.length()) {
            path = path.substring(folderSeparator + 1);
        }

        StringBuilder result = new StringBuilder();
        // Splitting on runs of underscores means doubled underscores produce no empty words; a
        // leading underscore yields an empty first element, which the blank check skips.
        for (String word : path.replace('-', '_').split("_+")) {
            if (word.isBlank()) {
                continue;
            }

            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                // Locale.ROOT keeps lowercasing independent of the user's language setting.
                result.append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return result.isEmpty() ? fallback : result.toString();
    }

    /**
     * Block and sky light are clamped to 0..15; a missing player or level, or any exception,
     * yields 0 and 0.
     */
    private static LightSnapshot currentLight() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || client.level == null) {
            return new LightSnapshot(0, 0);
        }

        try {
            BlockPos position = client.player.blockPosition();
            int block = clamp(client.level.getBrightness(LightLayer.BLOCK, position), 0, 15);
            int sky = clamp(client.level.getBrightness(LightLayer.SKY, position), 0, 15);
            return new LightSnapshot(block, sky);
        } catch (RuntimeException exception) {
            return new LightSnapshot(0, 0);
        }
    }

    /**
     * Adds up every arrow stack in all inventory slots, then the offhand stack unless that exact
     * object was already seen in the loop (an identity check, not equality). That stops the
     * offhand being counted twice when the inventory's slots include it: 64 arrows in a slot plus
     * 10 in the offhand give 74 either way. Any exception returns 0.
     */
    private static int countArrows() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return 0;
        }

        int count = 0;
        try {
            Inventory inventory = client.player.getInventory();
            ItemStack offhand = client.player.getOffhandItem();
            boolean offhandAlreadyCounted = false;

            if (inventory != null) {
                for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                    ItemStack stack = inventory.getItem(slot);
                    count += arrowCount(stack);
                    if (stack == offhand) {
                        offhandAlreadyCounted = true;
                    }
                }
            }

            if (!offhandAlreadyCounted) {
                count += arrowCount(offhand);
            }
        } catch (RuntimeException exception) {
            return 0;
        }

        return Math.max(0, count);
    }

    private static int arrowCount(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        // Regular, spectral and tipped arrows are counted; any other item contributes nothing.
        if (!stack.is(Items.ARROW)
                && !stack.is(Items.SPECTRAL_ARROW)
                && !stack.is(Items.TIPPED_ARROW)) {
            return 0;
        }
        return Math.max(0, stack.getCount());
    }

    /**
     * Reads the latency of the player's own entry in the connection's player list; no connection,
     * no entry or an exception all give 0, and negative latencies are shown as 0.
     */
    private static int currentPing() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return 0;
        }

        try {
            ClientPacketListener connection = client.getConnection();
            if (connection == null) {
                return 0;
            }

            PlayerInfo playerInfo = connection.getPlayerInfo(client.player.getUUID());
            return playerInfo == null ? 0 : Math.max(0, playerInfo.getLatency());
        } catch (RuntimeException exception) {
            return 0;
        }
    }

    /**
     * Height reserves between 2 and 5 rows of 13 pixels, plus 14 pixels of padding: two rows give
     * 40, five give 79. The cap of 5 matches the number of rows renderStatusEffects draws; width
     * is fixed at 164.
     */
    private static ModuleSize statusEffectsSize() {
        int rows = Math.max(2, Math.min(5, activeEffects().size()));
        return new ModuleSize(164, 10 + rows * 13 + 4);
    }

    /**
     * Returns a new list without the effects RenreViaClient.isOwnedFullbrightEffect flags, sorted
     * by remaining duration with the soonest to expire first. Missing player, no effects or an
     * exception yield the immutable empty list.
     */
    private static List<MobEffectInstance> activeEffects() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return List.of();
        }

        try {
            Collection<MobEffectInstance> effects = client.player.getActiveEffects();
            if (effects == null || effects.isEmpty()) {
                return List.of();
            }

            List<MobEffectInstance> sorted = new ArrayList<>();
            for (MobEffectInstance effect : effects) {
                if (!RenreViaClient.isOwnedFullbrightEffect(effect)) {
                    sorted.add(effect);
                }
            }
            // The sort runs on the copy, so the player's own effect collection is not reordered.
            sorted.sort(Comparator.comparingInt(MobEffectInstance::getDuration));
            return sorted;
        } catch (RuntimeException exception) {
            return List.of();
        }
    }

    /**
     * Moves the pose to the clamped screen position and scales it, so each module renderer draws
     * in its own unscaled coordinates starting at 0,0. The push and pop wrap a finally block, so a
     * module that throws cannot leave its transform applied to the modules after it.
     */
    private static void renderSingleModule(
            GuiGraphicsExtractor graphics,
            HudModule module,
            RenreViaConfig.ModuleSettings settings,
            HudTheme theme,
            boolean editorMode,
            HudModule selectedModule
    ) {
        if (module == HudModule.SCOREBOARD_CUSTOMIZER) {
            // The scoreboard is not drawn as a regular HUD module.
            return;
        }

        // getBounds and the line below both derive the scale from the same settings, so the
        // translated position and the drawn size agree.
        HudBounds screenBounds = getBounds(module, settings);
        ModuleSize baseSize = moduleBaseSize(module);
        float renderScale = effectiveScale(module, settings, baseSize, Minecraft.getInstance());
        float previousOpacity = activeOpacity;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();

        try {
            pose.translate(screenBounds.x(), screenBounds.y());
            pose.scale(renderScale, renderScale);

            HudBounds localBounds = new HudBounds(0, 0, baseSize.width(), baseSize.height());
            // Selection is by enum identity; a null selectedModule highlights nothing.
            boolean selected = module == selectedModule;
            boolean disabledInEditor = editorMode && !settings.enabled;

            // Panel modules always get a background and border; modules without a panel get only
            // an outline, and only in editor mode.
            if (module.hasPanelBackground()) {
                drawPanel(graphics, localBounds, theme, selected, disabledInEditor);
            } else if (editorMode) {
                drawModuleBorder(graphics, localBounds, theme, selected, disabledInEditor);
            }

            renderModule(graphics, module, localBounds, editorMode, theme);
        } finally {
            pose.popMatrix();
            // Restores opacity even though nothing in this method changes it.
            activeOpacity = previousOpacity;
        }
    }

    /**
     * Draws the scoreboard preview for an editor: nothing when the module is disabled, otherwise
     * the live scoreboard rows at full opacity whatever the caller's opacity, with an outline only
     * when selected. The theme comes from ConfigManager.moduleTheme rather than from renderAll's
     * theme choice.
     */
    public static void renderScoreboardEditorPreview(GuiGraphicsExtractor graphics, boolean selected) {
        if (graphics == null || !ConfigManager.isModuleEnabled(HudModule.SCOREBOARD_CUSTOMIZER)) {
            return;
        }

        RenreViaConfig.ModuleSettings settings = ConfigManager.moduleSnapshot(HudModule.SCOREBOARD_CUSTOMIZER);
        ModuleSize baseSize = moduleBaseSize(HudModule.SCOREBOARD_CUSTOMIZER);
        float renderScale = effectiveScale(HudModule.SCOREBOARD_CUSTOMIZER, settings, baseSize, Minecraft.getInstance());
        HudBounds screenBounds = getBounds(HudModule.SCOREBOARD_CUSTOMIZER, settings);
        HudTheme theme = ConfigManager.moduleTheme(HudModule.SCOREBOARD_CUSTOMIZER);

        float previousOpacity = activeOpacity;
        activeOpacity = 1.0F;

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(screenBounds.x(), screenBounds.y());
            pose.scale(renderScale, renderScale);

            HudBounds localBounds = new HudBounds(0, 0, baseSize.width(), baseSize.height());
            renderLiveScoreboardEditor(graphics, localBounds);
            if (selected) {
                drawModuleBorder(graphics, localBounds, theme, true, false);
            }
        } finally {
            pose.popMatrix();
            activeOpacity = previousOpacity;
        }
    }

    /**
     * The background is inset by one pixel so the outline drawn afterwards owns the edge pixels;
     * boxes 2 pixels or narrower skip the fill because the inset area would be empty.
     */
    private static void drawPanel(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme, boolean selected, boolean disabled) {
        int background = theme.background();

        if (bounds.width() > 2 && bounds.height() > 2) {
            graphics.fill(
                    bounds.x() + 1,
                    bounds.y() + 1,
                    bounds.x() + bounds.width() - 1,
                    bounds.y() + bounds.height() - 1,
                    color(background)
            );
        }

        drawModuleBorder(graphics, bounds, theme, selected, disabled);
    }

    private static void drawModuleBorder(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme, boolean selected, boolean disabled) {
        // Border priority: selected beats disabled, which beats the normal border.
        int border = selected ? theme.selectedBorder() : disabled ? theme.disabledBorder() : theme.border();
        theme.outline(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), color(border));
    }

    /**
     * Maps each module to its renderer; SCOREBOARD_CUSTOMIZER draws only in editor mode, and
     * renderSingleModule returns before reaching this for it.
     */
    private static void renderModule(GuiGraphicsExtractor graphics, HudModule module, HudBounds bounds, boolean editorMode, HudTheme theme) {
        switch (module) {
            case FPS -> renderFps(graphics, bounds, editorMode, theme);
            case CPS -> renderCps(graphics, bounds, theme);
            case COORDINATES -> renderCoordinates(graphics, bounds, editorMode, theme);
            case IP_ADDRESS -> renderIpAddress(graphics, bounds, editorMode, theme);
            case PING -> renderPing(graphics, bounds, theme);
            case STATUS_EFFECTS -> renderStatusEffects(graphics, bounds, editorMode, theme);
            case PLAYTIME -> renderPlaytime(graphics, bounds, theme);
            case MEMORY_USAGE -> renderMemoryUsage(graphics, bounds, theme);
            case CPU_USAGE -> renderCpuUsage(graphics, bounds, theme);
            case GPU_USAGE -> renderGpuUsage(graphics, bounds, theme);
            case ARROW_COUNTER -> renderArrowCounter(graphics, bounds, theme);
            case COMBO_COUNTER -> renderComboCounter(graphics, bounds, theme);
            case LIGHT_LEVEL_OVERLAY -> renderLightLevelOverlay(graphics, bounds, theme);
            case BIOME_DISPLAY -> renderBiomeDisplay(graphics, bounds, theme);
            case TARGET_HUD -> renderTargetHud(graphics, bounds, editorMode, theme);
            case DIRECTION_HUD -> renderDirectionHud(graphics, bounds, editorMode, theme);
            case DEATH_COORDINATES -> renderDeathCoordinates(graphics, bounds, editorMode, theme);
            case SCOREBOARD_CUSTOMIZER -> {
                if (editorMode) {
                    renderLiveScoreboardEditor(graphics, bounds);
                }
            }
            case HEALTH -> renderHealth(graphics, bounds, editorMode, theme);
            case KEYSTROKES -> renderKeystrokes(graphics, bounds, theme);
            case ARMOR -> renderArmor(graphics, bounds, editorMode);
            case HELD_ITEM -> renderHeldItems(graphics, bounds, editorMode);
            default -> {
            }
        }
    }

    /**
     * Draws a title band and one band per row with fixed dark colours, title centred, owner names
     * on the left and scores right-aligned in red behind the joiner text. The band fills use their
     * colours directly, so activeOpacity fades only the text. Returns when there is no font or the
     * snapshot reports the scoreboard hidden.
     */
    private static void renderLiveScoreboardEditor(GuiGraphicsExtractor graphics, HudBounds bounds) {
        Minecraft client = Minecraft.getInstance();
        Font font = client == null ? null : client.font;
        if (graphics == null || font == null) {
            return;
        }

        ScoreboardHudMetrics.Snapshot snapshot = ScoreboardHudMetrics.snapshot();
        if (!snapshot.visible()) {
            return;
        }

        int left = bounds.x();
        int top = bounds.y();
        int width = Math.max(1, bounds.width());
        int right = left + width;
        int lineHeight = ScoreboardHudMetrics.LINE_HEIGHT;
        int titleBottom = top + lineHeight;

        int titleWidth = font.width(snapshot.title());
        graphics.fill(left, top, right, titleBottom, 0x90101010);
        // Centring example: width 100 and a 40-wide title put it at left + 30; a title wider than
        // the box starts at left instead of going negative.
        int titleX = left + Math.max(0, (width - titleWidth) / 2);
        graphics.text(font, snapshot.title(), titleX, top + 1, color(0xFFFFFFFF), false);

        int joinerWidth = font.width(ScoreboardHudMetrics.SCORE_JOINER);
        List<ScoreboardHudMetrics.Row> rows = snapshot.rows();
        for (int index = 0; index < rows.size(); index++) {
            ScoreboardHudMetrics.Row row = rows.get(index);
            // Row i starts i line heights below the title band, so rows stack without gaps.
            int rowTop = titleBottom + (index * lineHeight);
            int rowBottom = rowTop + lineHeight;
            graphics.fill(left, rowTop, right, rowBottom, 0x60101010);
            int textY = rowTop + 1;
            int ownerX = left + 1;
            graphics.text(font, row.owner(), ownerX, textY, color(0xFFFFFFFF), false);
            if (row.hasScore()) {
                // Scores end one pixel in from the right edge, with the joiner placed immediately
                // to their left.
                int scoreX = right - 1 - row.scoreWidth();
                int joinerX = scoreX - joinerWidth;
                graphics.text(font, Component.literal(ScoreboardHudMetrics.SCORE_JOINER), joinerX, textY, color(0xFFFFFFFF), false);
                graphics.text(font, row.score(), scoreX, textY, color(0xFFFF5555), false);
            }
        }
    }

    /**
     * Shows the entity under the crosshair with a health bar; in the editor with no target it uses
     * an example of 16.4 out of 20, and otherwise a no-target label with an empty bar. The bar
     * sits 24 pixels below the top and is 7 pixels tall.
     */
    private static void renderHealth(GuiGraphicsExtractor graphics, HudBounds bounds, boolean editorMode, HudTheme theme) {
        Minecraft client = Minecraft.getInstance();
        LivingEntity target = null;

        if (client.hitResult instanceof EntityHitResult hitResult
                && hitResult.getEntity() instanceof LivingEntity livingEntity) {
            target = livingEntity;
        }

        String name;
        float health;
        float maxHealth;

        if (target != null) {
            name = trim(target.getDisplayName().getString(), 22);
            health = Math.max(0.0F, target.getHealth());
            // Max health is at least 1, so the progress division below never divides by zero.
            maxHealth = Math.max(1.0F, target.getMaxHealth());
        } else if (editorMode) {
            name = ModTranslations.tr("hud.health.example_target");
            health = 16.4F;
            maxHealth = 20.0F;
        } else {
            name = ModTranslations.tr("hud.health.no_target");
            health = 0.0F;
            maxHealth = 20.0F;
        }

        Font font = client.font;
        int x = bounds.x() + 6;
        int y = bounds.y() + 5;

        graphics.text(font, name, x, y, color(theme.textPrimary()), false);

        String healthText = ModTranslations.tr("hud.health.value", health, maxHealth);
        int textWidth = font.width(healthText);
        graphics.text(
                font,
                healthText,
                bounds.x() + bounds.width() - 6 - textWidth,
                y,
                color(theme.textSecondary()),
                false
        );

        int barX = x;
        int barY = bounds.y() + 24;
        int barWidth = bounds.width() - 12;
        // Example: 16.4 / 20 = 0.82, above 0.66, so the bar fills 82% of its width in the theme's
        // success colour.
        float progress = clamp01(health / maxHealth);

        graphics.fill(barX, barY, barX + barWidth, barY + 7, color(theme.track()));
        graphics.fill(
                barX,
                barY,
                barX + Math.round(barWidth * progress),
                barY + 7,
                color(healthColor(theme, progress))
        );
    }

    /**
     * W sits centred above A, S and D (25 wide with 3-pixel gaps); the mouse buttons are two
     * 40-wide keys 4 pixels apart, and space spans both (5 to 89, 84 wide). Rows start at top, top
     * + 27, top + 54 and top + 76.
     */
    private static void renderKeystrokes(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme) {
        int keySize = 25;
        int gap = 3;
        int centerX = bounds.x() + (bounds.width() - keySize) / 2;
        int top = bounds.y() + 5;

        drawKey(graphics, KeyVisual.W, "W", centerX, top, keySize, 24, theme);
        drawKey(graphics, KeyVisual.A, "A", centerX - keySize - gap, top + 27, keySize, 24, theme);
        drawKey(graphics, KeyVisual.S, "S", centerX, top + 27, keySize, 24, theme);
        drawKey(graphics, KeyVisual.D, "D", centerX + keySize + gap, top + 27, keySize, 24, theme);

        drawKey(graphics, KeyVisual.LEFT_MOUSE, ModTranslations.tr("hud.keystrokes.left_mouse"),
                bounds.x() + 5, top + 54, 40, 19, theme);
        drawKey(graphics, KeyVisual.RIGHT_MOUSE, ModTranslations.tr("hud.keystrokes.right_mouse"),
                bounds.x() + 49, top + 54, 40, 19, theme);
        drawKey(graphics, KeyVisual.SPACE, ModTranslations.tr("hud.keystrokes.space"),
                bounds.x() + 5, top + 76, 84, 18, theme);
    }

    /**
     * Background and border are blended from the theme's idle colours toward its accents by the
     * key's animation value, so a held key glows fully and a released one fades back over a few
     * frames.
     */
    private static void drawKey(
            GuiGraphicsExtractor graphics,
            KeyVisual key,
            String label,
            int x,
            int y,
            int width,
            int height,
            HudTheme theme
    ) {
        Minecraft client = Minecraft.getInstance();
        float animation = KEY_ANIMATIONS.getOrDefault(key, 0.0F);
        int background = blendColor(theme.keyBackground(), theme.accent(), animation);
        int border = blendColor(theme.border(), theme.accentSecondary(), animation);

        if (width > 2 && height > 2) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, color(background));
        }

        theme.outline(graphics, x, y, width, height, color(border));

        Font font = client.font;
        int textX = x + (width - font.width(label)) / 2;
        // Vertical centring assumes 8-pixel-tall glyphs: a 24-tall key puts text 8 pixels down.
        int textY = y + (height - 8) / 2;
        graphics.text(font, label, textX, textY, color(theme.textPrimary()), false);
    }

    private static void renderFps(GuiGraphicsExtractor graphics, HudBounds bounds, boolean editorMode, HudTheme theme) {
        Minecraft client = Minecraft.getInstance();
        graphics.text(client.font, fpsText(), bounds.x() + 6, bounds.y() + 5, color(theme.textPrimary()), false);
    }

    private static void renderCps(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme) {
        Minecraft client = Minecraft.getInstance();
        graphics.text(client.font, cpsText(), bounds.x() + 6, bounds.y() + 5, color(theme.textPrimary()), false);
    }


    /**
     * Four equipment icons stacked 19 pixels apart; in the editor empty slots show example armour
     * so the layout can be seen.
     */
    private static void renderArmor(GuiGraphicsExtractor graphics, HudBounds bounds, boolean editorMode) {
        Minecraft client = Minecraft.getInstance();
        int x = bounds.x();
        int y = bounds.y();

        renderItemIcon(
                graphics,
                playerStack(client, EquipmentSlot.HEAD),
                new ItemStack(Items.DIAMOND_HELMET),
                x,
                y,
                editorMode
        );
        renderItemIcon(
                graphics,
                playerStack(client, EquipmentSlot.CHEST),
                new ItemStack(Items.NETHERITE_CHESTPLATE),
                x,
                y + ITEM_ICON_STEP,
                editorMode
        );
        renderItemIcon(
                graphics,
                playerStack(client, EquipmentSlot.LEGS),
                new ItemStack(Items.DIAMOND_LEGGINGS),
                x,
                y + ITEM_ICON_STEP * 2,
                editorMode
        );
        renderItemIcon(
                graphics,
                playerStack(client, EquipmentSlot.FEET),
                new ItemStack(Items.DIAMOND_BOOTS),
                x,
                y + ITEM_ICON_STEP * 3,
                editorMode
        );
    }

    /**
     * Main hand above offhand; the editor substitutes a sword and a shield for empty hands.
     */
    private static void renderHeldItems(GuiGraphicsExtractor graphics, HudBounds bounds, boolean editorMode) {
        Minecraft client = Minecraft.getInstance();
        int x = bounds.x();
        int y = bounds.y();

        ItemStack mainHand = heldStack(client, InteractionHand.MAIN_HAND);
        ItemStack offHand = heldStack(client, InteractionHand.OFF_HAND);

        renderItemIcon(graphics, mainHand, new ItemStack(Items.DIAMOND_SWORD), x, y, editorMode);
        renderItemIcon(graphics, offHand, new ItemStack(Items.SHIELD), x, y + ITEM_ICON_STEP, editorMode);
    }

    /**
     * The example stack is used only in editor mode and only when the real stack is null or empty;
     * outside the editor an empty slot draws nothing and leaves a gap.
     */
    private static void renderItemIcon(
            GuiGraphicsExtractor graphics,
            ItemStack actualStack,
            ItemStack editorExample,
            int x,
            int y,
            boolean editorMode
    ) {
        ItemStack displayedStack = editorMode && (actualStack == null || actualStack.isEmpty())
                ? editorExample
                : actualStack;

        if (displayedStack != null && !displayedStack.isEmpty()) {
            graphics.item(displayedStack, x, y);
        }
    }

    /**
     * Normalises a missing client, player, slot or null result to ItemStack.EMPTY so callers only
     * check isEmpty.
     */
    private static ItemStack playerStack(Minecraft client, EquipmentSlot slot) {
        if (client == null || client.player == null || slot == null) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = client.player.getItemBySlot(slot);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Same normalisation for held items.
     */
    private static ItemStack heldStack(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null || hand == null) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = client.player.getItemInHand(hand);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    private static void renderCoordinates(
            GuiGraphicsExtractor graphics,
            HudBounds bounds,
            boolean editorMode,
            HudTheme theme
    ) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        graphics.text(
                client.font,
                coordinatesText(),
                bounds.x() + 6,
                bounds.y() + 5,
                color(theme.textPrimary()),
                false
        );
    }

    private static void renderIpAddress(
            GuiGraphicsExtractor graphics,
            HudBounds bounds,
            boolean editorMode,
            HudTheme theme
    ) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        graphics.text(
                client.font,
                serverAddressText(),
                bounds.x() + 6,
                bounds.y() + 5,
                color(theme.textPrimary()),
                false
        );
    }

    private static void renderPing(
            GuiGraphicsExtractor graphics,
            HudBounds bounds,
            HudTheme theme
    ) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        graphics.text(
                client.font,
                pingText(),
                bounds.x() + 6,
                bounds.y() + 5,
                color(theme.textPrimary()),
                false
        );
    }


    private static void renderPlaytime(
            GuiGraphicsExtractor graphics,
            HudBounds bounds,
            HudTheme theme
    ) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        graphics.text(
                client.font,
                playtimeText(),
                bounds.x() + 6,
                bounds.y() + 5,
                color(theme.textPrimary()),
                false
        );
    }

    private static void renderMemoryUsage(
            GuiGraphicsExtractor graphics,
            HudBounds bounds,
            HudTheme theme
    ) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        graphics.text(
                client.font,
                memoryUsageText(),
                bounds.x() + 6,
                bounds.y() + 5,
                color(theme.textPrimary()),
                false
        );
    }

    /**
     * These modules delegate to renderMetricText, which uses the same text position and primary
     * colour.
     */
    private static void renderCpuUsage(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme) {
        renderMetricText(graphics, bounds, theme, cpuUsageText());
    }

    private static void renderGpuUsage(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme) {
        renderMetricText(graphics, bounds, theme, gpuUsageText());
    }

    private static void renderArrowCounter(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme) {
        renderMetricText(graphics, bounds, theme, arrowCounterText());
    }

    private static void renderComboCounter(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme) {
        renderMetricText(graphics, bounds, theme, comboCounterText());
    }

    private static void renderBiomeDisplay(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme) {
        renderMetricText(graphics, bounds, theme, biomeDisplayText());
    }

    /**
     * Like the health module, but adds distance from the player and the target's armour value on a
     * second line. The editor shows an example target at 16/20 health, 4.2 blocks and 12 armour;
     * otherwise a no-target label with an empty bar is shown.
     */
    private static void renderTargetHud(GuiGraphicsExtractor graphics, HudBounds bounds, boolean editorMode, HudTheme theme) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        LivingEntity target = currentLivingTarget(client);
        String name;
        float health;
        float maxHealth;
        float distance;
        int armor;

        if (target != null) {
            name = trim(target.getDisplayName().getString(), 24);
            health = Math.max(0.0F, target.getHealth());
            maxHealth = Math.max(1.0F, target.getMaxHealth());
            distance = client.player == null ? 0.0F : client.player.distanceTo(target);
            armor = Math.max(0, target.getArmorValue());
        } else if (editorMode) {
            name = ModTranslations.tr("hud.target_hud.example_target");
            health = 16.0F;
            maxHealth = 20.0F;
            distance = 4.2F;
            armor = 12;
        } else {
            name = ModTranslations.tr("hud.target_hud.no_target");
            health = 0.0F;
            maxHealth = 20.0F;
            distance = 0.0F;
            armor = 0;
        }

        Font font = client.font;
        int left = bounds.x() + 7;
        int right = bounds.x() + bounds.width() - 7;
        int top = bounds.y() + 5;
        graphics.text(font, name, left, top, color(theme.textPrimary()), false);

        String healthText = ModTranslations.tr("hud.target_hud.health", health, maxHealth);
        graphics.text(font, healthText, right - font.width(healthText), top, color(theme.textSecondary()), false);

        String details = ModTranslations.tr("hud.target_hud.details", distance, armor);
        graphics.text(font, details, left, top + 14, color(theme.textSecondary()), false);

        // The bar sits 12 pixels above the bottom edge: with the 52-tall default box it starts at
        // y + 40.
        int barY = bounds.y() + bounds.height() - 12;
        // Seven pixels of padding per side: a 200-wide box gives a 186-wide bar.
        int barWidth = Math.max(1, bounds.width() - 14);
        float progress = clamp01(health / maxHealth);
        graphics.fill(left, barY, left + barWidth, barY + 7, color(theme.track()));
        graphics.fill(left, barY, left + Math.round(barWidth * progress), barY + 7, color(healthColor(theme, progress)));
    }

    private static void renderDeathCoordinates(
            GuiGraphicsExtractor graphics,
            HudBounds bounds,
            boolean editorMode,
            HudTheme theme
    ) {
        renderMetricText(graphics, bounds, theme, deathCoordinatesText(editorMode));
    }

    /**
     * The editor always gets the sample position 125, 64, -343; outside the editor the none label
     * appears until the tracker has recorded a death, and recorded coordinates go through
     * displayCoordinates like the live ones.
     */
    private static String deathCoordinatesText(boolean editorMode) {
        if (editorMode) {
            ConfigManager.DisplayCoordinates displayed = ConfigManager.displayCoordinates(125, 64, -343);
            return ModTranslations.tr("hud.death_coordinates", displayed.x(), displayed.y(), displayed.z());
        }

        DeathCoordinatesTracker.Snapshot snapshot = DeathCoordinatesTracker.snapshot();
        if (!snapshot.recorded()) {
            return ModTranslations.tr("hud.death_coordinates.none");
        }

        ConfigManager.DisplayCoordinates displayed = ConfigManager.displayCoordinates(snapshot.x(), snapshot.y(), snapshot.z());
        return ModTranslations.tr("hud.death_coordinates", displayed.x(), displayed.y(), displayed.z());
    }

    /**
     * In the editor with no player it shows south at 0 degrees, which is also what
     * directionHudText yields for a yaw of 0.
     */
    private static void renderDirectionHud(GuiGraphicsExtractor graphics, HudBounds bounds, boolean editorMode, HudTheme theme) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        graphics.text(
                client.font,
                editorMode && client.player == null
                        ? ModTranslations.tr("hud.direction_hud", ModTranslations.tr("hud.direction.south"), 0)
                        : directionHudText(),
                bounds.x() + 6,
                bounds.y() + 5,
                color(theme.textPrimary()),
                false
        );
    }

    /**
     * Returns the living entity under the crosshair, or null when the hit is a block, a non-living
     * entity or nothing.
     */
    private static LivingEntity currentLivingTarget(Minecraft client) {
        if (client != null && client.hitResult instanceof EntityHitResult hitResult
                && hitResult.getEntity() instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        return null;
    }

    /**
     * Normalises the yaw into [0, 360) and picks one of eight 45-degree sectors, with yaw 0
     * meaning south. Example: -90 becomes 270, and round(270 / 45) = 6 selects east; 350 gives
     * round(7.78) = 8, which floorMod wraps to 0, south. The degree shown is the rounded
     * normalised yaw, so 359.6 displays as 360.
     */
    private static String directionHudText() {
        Minecraft client = Minecraft.getInstance();
        float yaw = client != null && client.player != null ? client.player.getYRot() : 0.0F;
        float normalized = (yaw % 360.0F + 360.0F) % 360.0F;
        int index = Math.floorMod(Math.round(normalized / 45.0F), 8);
        String directionKey = switch (index) {
            case 0 -> "hud.direction.south";
            case 1 -> "hud.direction.south_west";
            case 2 -> "hud.direction.west";
            case 3 -> "hud.direction.north_west";
            case 4 -> "hud.direction.north";
            case 5 -> "hud.direction.north_east";
            case 6 -> "hud.direction.east";
            default -> "hud.direction.south_east";
        };
        return ModTranslations.tr("hud.direction_hud", ModTranslations.tr(directionKey), Math.round(normalized));
    }

    private static void renderLightLevelOverlay(
            GuiGraphicsExtractor graphics,
            HudBounds bounds,
            HudTheme theme
    ) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        // The overlay recomputes its text here rather than calling lightLevelText, but uses the
        // same key and values.
        LightSnapshot light = currentLight();
        String text = ModTranslations.tr("hud.light_level_overlay", light.blockLight(), light.skyLight());
        graphics.text(client.font, text, bounds.x() + 6, bounds.y() + 4, color(theme.textPrimary()), false);
        int trackX = bounds.x() + 6;
        int trackY = bounds.y() + 19;
        int totalWidth = Math.max(16, bounds.width() - 12);
        int gap = 3;
        // Splits the width into two equal meters with a 3-pixel gap. Example: a 132-wide box gives
        // 120 in total and halves of (120 - 3) / 2 = 58, with the sky meter starting 61 pixels to
        // the right of the block meter.
        int half = Math.max(6, (totalWidth - gap) / 2);
        drawLightMeter(graphics, trackX, trackY, half, light.blockLight(), theme.accent(), theme.track());
        drawLightMeter(graphics, trackX + half + gap, trackY, half, light.skyLight(), theme.accentSecondary(), theme.track());
    }

    /**
     * Draws a 5-pixel track, then fills the fraction level / 15 of it. Example: level 7 in a
     * 58-wide meter fills round(58 × 0.467) = 27 pixels; level 0 skips the fill call.
     */
    private static void drawLightMeter(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int level,
            int fillColor,
            int trackColor
    ) {
        graphics.fill(x, y, x + width, y + 5, color(trackColor));
        int filled = Math.round(width * (clamp(level, 0, 15) / 15.0F));
        if (filled > 0) {
            graphics.fill(x, y, x + filled, y + 5, color(fillColor));
        }
    }

    private static void renderMetricText(GuiGraphicsExtractor graphics, HudBounds bounds, HudTheme theme, String text) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        graphics.text(client.font, text, bounds.x() + 6, bounds.y() + 5, color(theme.textPrimary()), false);
    }

    /**
     * Draws up to five effect rows in activeEffects order and a "+N" count in the bottom-right
     * corner for the rest. With no effects the editor shows two example rows and normal play shows
     * a none label. Name or colour lookups that throw fall back to a generic label and the theme
     * accent.
     */
    private static void renderStatusEffects(GuiGraphicsExtractor graphics, HudBounds bounds, boolean editorMode, HudTheme theme) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        List<MobEffectInstance> effects = activeEffects();
        if (effects.isEmpty()) {
            if (editorMode) {
                renderExampleEffect(graphics, bounds, theme, 0, ModTranslations.tr("hud.status_effects.speed"), 0.72F, "0:42", 0x7CAFC6);
                renderExampleEffect(graphics, bounds, theme, 1, ModTranslations.tr("hud.status_effects.strength"), 0.46F, "0:18", 0x932423);
            } else {
                graphics.text(
                        client.font,
                        ModTranslations.tr("hud.status_effects.none"),
                        bounds.x() + 6,
                        bounds.y() + 5,
                        color(theme.textSecondary()),
                        false
                );
            }
            return;
        }

        int shown = Math.min(5, effects.size());
        for (int index = 0; index < shown; index++) {
            MobEffectInstance effect = effects.get(index);
            String name;
            int iconColor;

            try {
                name = effect.getEffect().value().getDisplayName().getString();
                iconColor = effect.getEffect().value().getColor();
            } catch (RuntimeException exception) {
                name = ModTranslations.tr("hud.status_effects.effect");
                iconColor = theme.accent();
            }

            // Amplifier 0 shows no level number, amplifier 1 shows " 2", and so on.
            if (effect.getAmplifier() > 0) {
                name = name + " " + (effect.getAmplifier() + 1);
            }

            int duration = Math.max(0, effect.getDuration());
            String durationText = formatDuration(duration);
            // The bar measures remaining time against 1200 ticks, one minute at 20 ticks per
            // second: 600 ticks fills half, and anything of a minute or more fills it completely.
            float progress = clamp01(duration / 1200.0F);
            renderEffectRow(graphics, bounds, theme, index, name, progress, durationText, iconColor, effectIconTexture(effect));
        }

        if (effects.size() > shown) {
            String more = "+" + (effects.size() - shown);
            graphics.text(
                    client.font,
                    more,
                    bounds.x() + bounds.width() - 6 - client.font.width(more),
                    bounds.y() + bounds.height() - 11,
                    color(theme.textSecondary()),
                    false
            );
        }
    }

    /**
     * The vanilla speed and strength icons are picked by comparing the translated label; any other
     * name gets no texture and falls back to the lettered icon.
     */
    private static void renderExampleEffect(
            GuiGraphicsExtractor graphics,
            HudBounds bounds,
            HudTheme theme,
            int index,
            String name,
            float progress,
            String duration,
            int iconColor
    ) {
        Identifier exampleTexture = null;
        if (ModTranslations.tr("hud.status_effects.speed").equals(name)) {
            exampleTexture = Identifier.fromNamespaceAndPath("minecraft", "textures/mob_effect/speed.png");
        } else if (ModTranslations.tr("hud.status_effects.strength").equals(name)) {
            exampleTexture = Identifier.fromNamespaceAndPath("minecraft", "textures/mob_effect/strength.png");
        }

        renderEffectRow(graphics, bounds, theme, index, name, progress, duration, iconColor, exampleTexture);
    }

    /**
     * Each row is 13 pixels tall, starting 4 pixels below the box top: a 10×10 icon at x + 5, the
     * name starting 4 pixels after it, the duration right-aligned 6 pixels from the edge and a
     * 2-pixel progress bar 9 pixels below the text line.
     */
    private static void renderEffectRow(
            GuiGraphicsExtractor graphics,
            HudBounds bounds,
            HudTheme theme,
            int index,
            String name,
            float progress,
            String duration,
            int iconColor,
            Identifier iconTexture
    ) {
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        int rowY = bounds.y() + 4 + index * 13;
        int iconX = bounds.x() + 5;
        int iconY = rowY - 1;
        int iconSize = 10;

        drawEffectIcon(graphics, font, theme, iconX, iconY, iconSize, iconColor, name, iconTexture);
        int textX = iconX + iconSize + 4;
        int durationWidth = font.width(duration);
        // The name gets the space between the icon and the duration, but at least 12 pixels.
        // Example: a 164-wide box at x 0 with a 20-pixel duration gives 164 − 6 − 20 − 4 − 19 =
        // 115.
        int nameWidth = Math.max(12, bounds.x() + bounds.width() - 6 - durationWidth - 4 - textX);
        String fittedName = trimToWidth(font, name, nameWidth);
        graphics.text(font, fittedName, textX, rowY, color(theme.textPrimary()), false);

        graphics.text(
                font,
                duration,
                bounds.x() + bounds.width() - 6 - durationWidth,
                rowY,
                color(theme.textSecondary()),
                false
        );

        int barY = rowY + 9;
        int barWidth = Math.max(1, bounds.x() + bounds.width() - 6 - textX);
        graphics.fill(textX, barY, textX + barWidth, barY + 2, color(theme.track()));
        // Effect colours carry no alpha, so the top byte is forced to 0xFF before color() applies
        // the fade.
        graphics.fill(textX, barY, textX + Math.round(barWidth * clamp01(progress)), barY + 2, color(0xFF000000 | (iconColor & 0x00FFFFFF)));
    }

    /**
     * Draws the effect's texture when one is given, using 18 as the texture dimensions; if there
     * is none, or drawing it throws a RuntimeException or LinkageError, it draws a filled square
     * in the effect colour with the name's first letter.
     */
    private static void drawEffectIcon(
            GuiGraphicsExtractor graphics,
            Font font,
            HudTheme theme,
            int x,
            int y,
            int size,
            int effectColor,
            String effectName,
            Identifier iconTexture
    ) {
        if (iconTexture != null) {
            try {
                graphics.blit(RenderPipelines.GUI_TEXTURED, iconTexture, x, y, 0.0F, 0.0F, size, size, 18, 18, 18, 18);
                return;
            } catch (RuntimeException | LinkageError ignored) {
                // Fall back to the color/letter icon.
            }
        }

        int rgb = effectColor & 0x00FFFFFF;
        int fill = 0xFF000000 | rgb;
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, color(fill));
        theme.outline(graphics, x, y, size, size, color(theme.border()));

        String glyph = firstVisibleCharacter(effectName);
        int red = (rgb >>> 16) & 0xFF;
        int green = (rgb >>> 8) & 0xFF;
        int blue = rgb & 0xFF;
        // Perceived brightness with 299/587/114 weights picks the letter colour. Example: 0x932423
        // gives (147×299 + 36×587 + 35×114) / 1000 = 69, so the letter is white; pure yellow gives
        // 225, at or above 150, so it is dark.
        int luminance = (red * 299 + green * 587 + blue * 114) / 1000;
        int textColor = luminance >= 150 ? 0xFF101318 : 0xFFFFFFFF;
        graphics.text(font, glyph, x + (size - font.width(glyph)) / 2, y + 1, color(textColor), false);
    }

    /**
     * Builds namespace:textures/mob_effect/<path>.png from the effect's registry id, so
     * minecraft:speed becomes minecraft:textures/mob_effect/speed.png. A missing id or any lookup
     * failure returns null, which makes drawEffectIcon use the lettered square.
     */
    private static Identifier effectIconTexture(MobEffectInstance effect) {
        if (effect == null || effect.getEffect() == null) {
            return null;
        }

        try {
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
            if (id == null) {
                return null;
            }
            return Identifier.fromNamespaceAndPath(
                    id.getNamespace(),
                    "textures/mob_effect/" + id.getPath() + ".png"
            );
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Works on code points, so a character outside the basic plane is kept whole; blank or null
     * text shows "?".
     */
    private static String firstVisibleCharacter(String text) {
        if (text == null || text.isBlank()) {
            return "?";
        }
        int codePoint = text.codePointAt(0);
        return new String(Character.toChars(Character.toUpperCase(codePoint)));
    }

    /**
     * Converts ticks at 20 per second into minutes and zero-padded seconds: 845 ticks is 42
     * seconds, "0:42"; 1500 ticks is 75 seconds, "1:15". Minutes are not capped.
     */
    private static String formatDuration(int ticks) {
        int seconds = Math.max(0, ticks / 20);
        int minutes = seconds / 60;
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * The easing factor is the elapsed time times 15, capped at 1, with the elapsed time itself
     * capped at 0.1 seconds. At 60 frames per second the factor is about 0.25, so a pressed key
     * goes 0, 0.25, 0.44, … and passes 0.9 after about eight frames. A missing key binding counts
     * as released.
     */
    private static void updateKeyAnimations(Minecraft client) {
        if (client == null || client.options == null) {
            return;
        }

        long now = System.nanoTime();
        float elapsedSeconds = Math.min(0.1F, (now - lastAnimationNanos) / 1_000_000_000.0F);
        lastAnimationNanos = now;
        float speed = Math.min(1.0F, elapsedSeconds * 15.0F);

        updateKey(KeyVisual.W, client.options.keyUp != null && client.options.keyUp.isDown(), speed);
        updateKey(KeyVisual.A, client.options.keyLeft != null && client.options.keyLeft.isDown(), speed);
        updateKey(KeyVisual.S, client.options.keyDown != null && client.options.keyDown.isDown(), speed);
        updateKey(KeyVisual.D, client.options.keyRight != null && client.options.keyRight.isDown(), speed);
        updateKey(KeyVisual.SPACE, client.options.keyJump != null && client.options.keyJump.isDown(), speed);
        updateKey(KeyVisual.LEFT_MOUSE, client.options.keyAttack != null && client.options.keyAttack.isDown(), speed);
        updateKey(KeyVisual.RIGHT_MOUSE, client.options.keyUse != null && client.options.keyUse.isDown(), speed);
    }

    /**
     * Moves the value a fraction of the way toward 1 or 0 each call, so it approaches the target
     * without overshooting while the factor stays at or below 1.
     */
    private static void updateKey(KeyVisual key, boolean down, float speed) {
        float current = KEY_ANIMATIONS.getOrDefault(key, 0.0F);
        float target = down ? 1.0F : 0.0F;
        KEY_ANIMATIONS.put(key, current + (target - current) * speed);
    }

    /**
     * Counts calls and, once at least a second has passed, divides by the real elapsed time: 120
     * calls in 1.02 s give round(117.6) = 118, and the window then restarts.
     */
    private static void sampleFps() {
        long now = System.nanoTime();
        framesInWindow++;

        long elapsed = now - fpsWindowStarted;
        if (elapsed >= 1_000_000_000L) {
            measuredFps = Math.round(framesInWindow * 1_000_000_000.0F / elapsed);
            framesInWindow = 0;
            fpsWindowStarted = now;
        }
    }

    /**
     * Logs at most one failure per interval; failures inside the quiet period are dropped without
     * a trace.
     */
    private static void logRenderFailure(String phase, RuntimeException exception) {
        long now = System.nanoTime();
        if (now - lastRenderErrorNanos < ERROR_LOG_INTERVAL_NANOS) {
            return;
        }

        lastRenderErrorNanos = now;
        RenreViaClient.LOGGER.error("RenreVia Client skipped {} after a safe render failure.", phase, exception);
    }

    /**
     * Scales only the alpha byte by activeOpacity and keeps RGB. Example: alpha 0x90 (144) at
     * opacity 0.5 becomes 72 (0x48). A colour passed without an alpha byte stays fully transparent
     * at any opacity.
     */
    private static int color(int argb) {
        int originalAlpha = argb >>> 24 & 0xFF;
        int fadedAlpha = Math.round(originalAlpha * activeOpacity);
        return fadedAlpha << 24 | argb & 0x00FFFFFF;
    }

    /**
     * Above 0.66 uses success, above 0.33 warning, and anything else, including exactly 0.33,
     * danger.
     */
    private static int healthColor(HudTheme theme, float progress) {
        if (progress > 0.66F) {
            return theme.success();
        }
        if (progress > 0.33F) {
            return theme.warning();
        }
        return theme.danger();
    }

    /**
     * Interpolates each ARGB channel separately with amount clamped to 0..1. Example: 0xFF000000
     * to 0xFFFFFFFF at 0.5 gives round(127.5) = 128 per colour channel, 0xFF808080.
     */
    private static int blendColor(int from, int to, float amount) {
        float t = clamp01(amount);
        int a = lerpChannel(from >>> 24 & 0xFF, to >>> 24 & 0xFF, t);
        int r = lerpChannel(from >>> 16 & 0xFF, to >>> 16 & 0xFF, t);
        int g = lerpChannel(from >>> 8 & 0xFF, to >>> 8 & 0xFF, t);
        int b = lerpChannel(from & 0xFF, to & 0xFF, t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int lerpChannel(int from, int to, float amount) {
        return Math.round(from + (to - from) * amount);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Counts chars, not pixels: a string longer than the limit keeps maximumLength − 1 chars plus
     * an ellipsis, so a 30-char name with limit 22 becomes 21 chars and "…". Null becomes "".
     */
    private static String trim(String value, int maximumLength) {
        if (value == null || value.length() <= maximumLength) {
            return value == null ? "" : value;
        }

        return value.substring(0, Math.max(0, maximumLength - 1)) + "…";
    }

    /**
     * Drops characters from the end, measuring each shorter prefix, until it fits within the width
     * left after the ellipsis; if none fits the result is the ellipsis alone. A width of 0 or
     * less, a missing font, or text that already fits returns the text unchanged.
     */
    private static String trimToWidth(Font font, String value, int maximumWidth) {
        if (font == null || value == null || maximumWidth <= 0 || font.width(value) <= maximumWidth) {
            return value == null ? "" : value;
        }

        String ellipsis = "…";
        int allowed = Math.max(0, maximumWidth - font.width(ellipsis));
        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end)) > allowed) {
            end--;
        }
        return value.substring(0, end) + ellipsis;
    }

    /**
     * Keys shown by the keystrokes module; each also keys an entry in KEY_ANIMATIONS.
     */
    private enum KeyVisual {
        W,
        A,
        S,
        D,
        SPACE,
        LEFT_MOUSE,
        RIGHT_MOUSE
    }

    /**
     * The compact constructor raises any width or height below 1 to 1, so the scale divisions and
     * box sizes built from it never see zero or negative dimensions.
     */
    private record ModuleSize(int width, int height) {
        private ModuleSize {
            width = Math.max(1, width);
            height = Math.max(1, height);
        }
    }

    /**
     * Light values that currentLight always clamps to 0..15.
     */
    private record LightSnapshot(int blockLight, int skyLight) {
    }
}
