/*
 * Registers this client mod's key mappings, resource-pack and render hooks, HUD and tooltip
 * features, and two client tick handlers. The config is loaded before the two resource packs are
 * synced, so their saved enabled state is known. The start-of-tick handler turns a drop press into
 * a confirmation prompt. The end-of-tick handler runs each tracker and drains the menu and module
 * shortcut clicks. It then reconciles Fullbright, Freelook, toggle sneak/sprint and blindness
 * removal against the config. Static fields carry the state those steps share across ticks: the
 * Night Vision instance and gamma value this code wrote, the camera to restore, and the latched
 * sneak and sprint toggles.
 */
package com.renrevia.ybthebrosclient;

import com.mojang.blaze3d.platform.InputConstants;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.effect.MotionBlurOverlay;
import com.renrevia.ybthebrosclient.hud.ClientMetrics;
import com.renrevia.ybthebrosclient.hud.ComboCounterTracker;
import com.renrevia.ybthebrosclient.hud.DeathCoordinatesTracker;
import com.renrevia.ybthebrosclient.hud.HudModule;
import com.renrevia.ybthebrosclient.hud.HudRenderer;
import com.renrevia.ybthebrosclient.hud.VanillaHudCustomizer;
import com.renrevia.ybthebrosclient.lang.ModTranslations;
import com.renrevia.ybthebrosclient.render.BedrockOrePatchResourcePack;
import com.renrevia.ybthebrosclient.render.ClearGlassModels;
import com.renrevia.ybthebrosclient.render.CustomTotemResourcePack;
import com.renrevia.ybthebrosclient.screen.ClientMenuScreen;
import com.renrevia.ybthebrosclient.screen.CustomThemeScreen;
import com.renrevia.ybthebrosclient.screen.CustomTotemScreen;
import com.renrevia.ybthebrosclient.screen.HudEditorScreen;
import com.renrevia.ybthebrosclient.screen.ModuleManagerScreen;
import com.renrevia.ybthebrosclient.screen.ModuleSettingsScreen;
import com.renrevia.ybthebrosclient.screen.SettingsScreen;
import com.renrevia.ybthebrosclient.tooltip.DurabilityTooltipFeature;
import com.renrevia.ybthebrosclient.tooltip.ShulkerTooltipFeature;
import com.renrevia.ybthebrosclient.utility.AutoGgFeature;
import com.renrevia.ybthebrosclient.utility.HypixelLevelService;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader calls onInitializeClient through ClientModInitializer; all state lives in static
 * fields, so the instance itself holds nothing.
 */
public final class RenreViaClient implements ClientModInitializer {
    public static final String MOD_ID = "ybthebrosclient";
    public static final Logger LOGGER = LoggerFactory.getLogger("RenreViaClient");

    /** Duration of the hidden Night Vision effect applied by Fullbright. */
    private static final int FULLBRIGHT_DURATION_TICKS = 12_000;
    /** The owned effect is reapplied once its remaining duration drops below this. */
    private static final int FULLBRIGHT_REFRESH_AT_TICKS = 600;
    /**
     * Registered once when the class initializes, under this mod's namespace; every mapping below
     * is created in this category so they are listed together in the controls screen.
     */
    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "controls"));

    /**
     * EnumMap iterates in enum declaration order, so per tick the shortcut toggles run in that
     * order; both maps are filled only by registerKeyMappings.
     */
    private static final Map<HudModule, KeyMapping> HUD_KEYS = new EnumMap<>(HudModule.class);
    private static final Map<UtilityModule, KeyMapping> UTILITY_KEYS = new EnumMap<>(UtilityModule.class);
    /**
     * Stays null until registerKeyMappings runs; editableKeybinds and the end-tick handler check
     * for that.
     */
    private static KeyMapping clientMenuKey;

    /**
     * Compared by reference, so a Night Vision instance from any other source that replaces this
     * one is recognised as not owned.
     */
    private static MobEffectInstance ownedFullbrightEffect;
    /**
     * A player with a different UUID than this one makes refreshFullbright drop ownership before
     * deciding anything.
     */
    private static UUID fullbrightPlayerId;
    /**
     * The option object whose gamma was raised; a different options object on a later tick
     * triggers a restore of the old one first.
     */
    private static OptionInstance<?> ownedFullbrightGammaOption;
    private static Object fullbrightPreviousGamma;
    /**
     * The gamma value this code last wrote; a current value that differs from it means the player
     * changed gamma meanwhile.
     */
    private static Object ownedFullbrightGammaValue;
    /**
     * Limits gamma warnings to one per run of failures; any successful apply or restore clears it.
     */
    private static boolean fullbrightGammaFailureLogged;
    /**
     * Null means Freelook is not holding the camera; otherwise it is the camera type to put back.
     */
    private static CameraType freelookPreviousCamera;
    private static boolean toggleSneakLatched;
    private static boolean toggleSprintLatched;
    /**
     * Lets the disabled branch release the movement keys once, on the tick the feature goes from
     * on to off.
     */
    private static boolean toggleSneakSprintWasEnabled;

    @Override
    public void onInitializeClient() {
        BedrockOrePatchResourcePack.register();
        CustomTotemResourcePack.initialize();
        // The config must be loaded before the requestSync calls below read the enabled flags.
        ConfigManager.load();
        BedrockOrePatchResourcePack.requestSync(ConfigManager.isUtilityEnabled(UtilityModule.BEDROCK_ORE_PATCH));
        CustomTotemResourcePack.requestSync(ConfigManager.isUtilityEnabled(UtilityModule.CUSTOM_TOTEM));
        ClearGlassModels.register();
        registerKeyMappings();

        HudRenderer.register();
        ComboCounterTracker.register();
        VanillaHudCustomizer.register();
        MotionBlurOverlay.register();
        ShulkerTooltipFeature.register();
        DurabilityTooltipFeature.register();
        AutoGgFeature.register();

        ClientTickEvents.START_CLIENT_TICK.register(RenreViaClient::onStartClientTick);
        ClientTickEvents.END_CLIENT_TICK.register(RenreViaClient::onEndClientTick);
        LOGGER.info("RenreVia Client 26.2 v1.9.31 initialized. Config: {}", ConfigManager.configPath());
    }

    /**
     * The menu key defaults to right shift; every module key starts unbound
     * (InputConstants.UNKNOWN), so no module shortcut fires until the player assigns one.
     */
    private static void registerKeyMappings() {
        clientMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.ybthebrosclient.hud_editor",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_RIGHT_SHIFT,
            KEY_CATEGORY
        ));
        for (HudModule module : HudModule.values()) {
            KeyMapping keybind = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                module.keyTranslationKey(),
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                KEY_CATEGORY
            ));
            HUD_KEYS.put(module, keybind);
        }
        for (UtilityModule module : UtilityModule.values()) {
            KeyMapping keybind = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                module.keyTranslationKey(),
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                KEY_CATEGORY
            ));
            UTILITY_KEYS.put(module, keybind);
        }
    }

    /**
     * The id is "client_menu", or "hud." or "utility." followed by the module id.
     */
    public record EditableKeybind(String id, String displayName, KeyMapping mapping) {}

    /**
     * Lists the menu key first, then HUD modules, then utilities, each in enum order, skipping any
     * mapping not registered; the returned list is an immutable copy.
     */
    public static List<EditableKeybind> editableKeybinds() {
        List<EditableKeybind> result = new ArrayList<>();
        if (clientMenuKey != null) {
            result.add(new EditableKeybind("client_menu", ModTranslations.tr("key.ybthebrosclient.hud_editor"), clientMenuKey));
        }
        for (HudModule module : HudModule.values()) {
            KeyMapping mapping = HUD_KEYS.get(module);
            if (mapping != null) result.add(new EditableKeybind("hud." + module.id(), module.displayName(), mapping));
        }
        for (UtilityModule module : UtilityModule.values()) {
            KeyMapping mapping = UTILITY_KEYS.get(module);
            if (mapping != null) result.add(new EditableKeybind("utility." + module.id(), module.displayName(), mapping));
        }
        return List.copyOf(result);
    }

    public static KeyMapping keybindFor(HudModule module) { return module == null ? null : HUD_KEYS.get(module); }
    public static KeyMapping keybindFor(UtilityModule module) { return module == null ? null : UTILITY_KEYS.get(module); }

    /**
     * A null mapping or key is ignored. resetMapping rebuilds the game's key-to-mapping lookup so
     * the new key takes effect, and saving the options persists it.
     */
    public static void setKeybind(KeyMapping mapping, InputConstants.Key key, Minecraft client) {
        if (mapping == null || key == null) return;
        mapping.setKey(key);
        KeyMapping.resetMapping();
        if (client != null && client.options != null) client.options.save();
    }

    /** Restores a single binding to Minecraft's default key. */
    public static void resetKeybindToDefault(KeyMapping mapping, Minecraft client) {
        if (mapping == null) return;
        setKeybind(mapping, mapping.getDefaultKey(), client);
    }

    /** Detects duplicate bindings using Minecraft's canonical persisted key string. */
    public static boolean hasKeybindConflict(KeyMapping mapping) {
        // An unbound mapping never conflicts. The loop also meets the mapping itself, so the first
        // match is expected and a second one means a clash; for example, with the menu key and a
        // HUD key both on right shift, matches reaches 2 and this returns true. Only this mod's
        // bindings are compared.
        if (mapping == null || mapping.isUnbound()) return false;
        String saved = mapping.saveString();
        int matches = 0;
        for (EditableKeybind entry : editableKeybinds()) {
            if (saved.equals(entry.mapping().saveString()) && ++matches > 1) return true;
        }
        return false;
    }

    /**
     * Restores the Client Menu and every registered HUD/utility shortcut to its
     * default key and saves the options.
     */
    public static void resetAllKeybindsToDefaults(Minecraft client) {
        // Each mapping is reset without rebuilding, then the lookup is rebuilt and the options
        // saved once at the end; null mappings are skipped.
        resetKeybind(clientMenuKey);
        for (KeyMapping mapping : HUD_KEYS.values()) resetKeybind(mapping);
        for (KeyMapping mapping : UTILITY_KEYS.values()) resetKeybind(mapping);
        KeyMapping.resetMapping();
        if (client != null && client.options != null) client.options.save();
        LOGGER.info("All RenreVia Client keybinds were reset to defaults.");
    }

    private static void resetKeybind(KeyMapping mapping) {
        if (mapping != null) mapping.setKey(mapping.getDefaultKey());
    }

    private static void onStartClientTick(Minecraft client) {
        // Runs at tick start so the drop press is consumed here before the rest of the tick's
        // input handling can use it.
        interceptDropConfirmation(client);
    }

    private static void onEndClientTick(Minecraft client) {
        ClientMetrics.tick(client);
        ComboCounterTracker.tick(client);
        DeathCoordinatesTracker.tick(client);
        AutoGgFeature.tick(client);
        HypixelLevelService.tick(client);
        BedrockOrePatchResourcePack.tick(client);
        CustomTotemResourcePack.tick(client);
        // The trackers above run every tick even without a client; everything below needs both the
        // client and the registered menu key.
        if (client == null || clientMenuKey == null) return;

        boolean clientMenuKeyHandled = false;
        // consumeClick returns true once per queued press, so two presses in one tick toggle the
        // menu twice.
        while (clientMenuKey.consumeClick()) {
            clientMenuKeyHandled = true;
            toggleClientMenu(client);
        }

        // Module shortcuts are always drained, but only act in gameplay on a tick the menu key was not used.
        boolean gameplayKeybindsAllowed = !clientMenuKeyHandled && (client.gui == null || client.gui.screen() == null);
        for (var entry : HUD_KEYS.entrySet()) {
            KeyMapping keyMapping = entry.getValue();
            if (keyMapping == null) continue;
            // Clicks are drained even when not allowed, so presses made while a screen is open do
            // not fire once it closes.
            while (keyMapping.consumeClick()) {
                if (gameplayKeybindsAllowed) ConfigManager.toggleModule(entry.getKey());
            }
        }
        for (var entry : UTILITY_KEYS.entrySet()) {
            KeyMapping keyMapping = entry.getValue();
            if (keyMapping == null) continue;
            while (keyMapping.consumeClick()) {
                if (gameplayKeybindsAllowed) ConfigManager.toggleUtility(entry.getKey());
            }
        }
        // These four run after the shortcuts, so a module toggled on this tick is reconciled on
        // the same tick.
        refreshFullbright(client);
        refreshFreelook(client);
        refreshToggleSneakSprint(client);
        refreshNoBlindness(client);
    }

    /**
     * Removes Blindness on every tick while enabled; turning the utility off leaves effects alone.
     */
    private static void refreshNoBlindness(Minecraft client) {
        if (client == null || client.player == null || client.level == null) return;
        if (!ConfigManager.isUtilityEnabled(UtilityModule.NO_BLINDNESS)) return;
        if (client.player.getEffect(MobEffects.BLINDNESS) != null) client.player.removeEffect(MobEffects.BLINDNESS);
    }

    private static void toggleClientMenu(Minecraft client) {
        if (client.gui == null) return;
        Screen currentScreen = client.gui.screen();
        if (currentScreen instanceof HudEditorScreen editor) {
            // The editor is asked to close rather than replaced, which leaves the close handling
            // to the editor itself.
            editor.requestClose();
            return;
        }
        if (currentScreen instanceof CustomThemeScreen || currentScreen instanceof CustomTotemScreen) {
            // If onClose moved to another screen, that screen is cleared too, so one press leaves
            // these screens completely; if onClose left the screen in place, it stays open.
            currentScreen.onClose();
            if (client.gui.screen() != currentScreen) client.gui.setScreen(null);
            return;
        }
        // The menu's own screens close straight to gameplay.
        if (currentScreen instanceof ClientMenuScreen
            || currentScreen instanceof ModuleManagerScreen
            || currentScreen instanceof SettingsScreen
            || currentScreen instanceof ModuleSettingsScreen) {
            client.gui.setScreen(null);
            return;
        }
        // Do not open the client menu when another screen is open.
        if (currentScreen != null) return;
        client.gui.setScreen(new ClientMenuScreen());
    }

    /**
     * Disabling restores gamma and removes only the Night Vision instance this code added. A
     * missing player, level or options drops ownership without touching any effect.
     */
    private static void refreshFullbright(Minecraft client) {
        boolean enabled = ConfigManager.isUtilityEnabled(UtilityModule.FULLBRIGHT);
        if (!enabled) {
            if (client != null) removeOwnedFullbright(client);
            else clearFullbrightOwnership();
            restoreVoxyCompatibleBrightness();
            return;
        }
        if (client == null || client.options == null || client.player == null || client.level == null) {
            clearFullbrightOwnership();
            restoreVoxyCompatibleBrightness();
            return;
        }
        applyVoxyCompatibleBrightness(client);
        UUID currentPlayerId = client.player.getUUID();
        // A different player means the stored instance belongs to someone else, so it is forgotten
        // rather than removed.
        if (fullbrightPlayerId != null && !fullbrightPlayerId.equals(currentPlayerId)) clearFullbrightOwnership();
        MobEffectInstance current = client.player.getEffect(MobEffects.NIGHT_VISION);
        // Forgets ownership when the held effect is no longer the exact owned instance, because it
        // was replaced or has expired.
        if (ownedFullbrightEffect != null && current != ownedFullbrightEffect) clearFullbrightOwnership();
        // Leave a Night Vision effect that this feature did not apply untouched.
        if (ownedFullbrightEffect == null && current != null) return;
        // Applies when there is no effect, or when the owned one is about to run out; for example,
        // an owned effect counting down from 12,000 ticks is reapplied once 599 ticks remain.
        if (current == null || current.getDuration() < FULLBRIGHT_REFRESH_AT_TICKS) applyOwnedFullbright(client, currentPlayerId);
    }

    /**
     * Raises the gamma option to its maximum, remembering the previous value so
     * it can be restored when Fullbright is turned off.
     */
    private static void applyVoxyCompatibleBrightness(Minecraft client) {
        // The gamma option's API is wrapped because reading or setting it may throw; on failure
        // only the Night Vision effect stays active.
        try {
            OptionInstance<?> gammaOption = client.options.gamma();
            Object current = gammaOption.get();
            // On the first apply, or after the options object changes, any earlier option is
            // restored first and the current value is captured as the one to restore.
            if (ownedFullbrightGammaOption != gammaOption) {
                restoreVoxyCompatibleBrightness();
                ownedFullbrightGammaOption = gammaOption;
                fullbrightPreviousGamma = current;
            }
            // An unsupported value type yields null, and gamma is then left as it is.
            Object maximum = maximumGammaValue(current);
            if (maximum != null) {
                // Remember a deliberate player change; otherwise remember the
                // value just written by this feature for safe restoration.
                if (ownedFullbrightGammaValue != null && !ownedFullbrightGammaValue.equals(current)) {
                    fullbrightPreviousGamma = current;
                }
                if (!maximum.equals(current)) {
                    // The wildcard type cannot accept an Object, so the option is cast through a
                    // raw type to call set.
                    @SuppressWarnings({"rawtypes", "unchecked"})
                    OptionInstance raw = gammaOption;
                    @SuppressWarnings("unchecked")
                    OptionInstance<Object> typed = raw;
                    typed.set(maximum);
                }
                // Reads the value back after set, so later comparisons use what the option
                // actually holds.
                ownedFullbrightGammaValue = gammaOption.get();
            }
            fullbrightGammaFailureLogged = false;
        } catch (RuntimeException | LinkageError exception) {
            if (!fullbrightGammaFailureLogged) {
                LOGGER.warn("Could not apply Voxy-compatible Fullbright brightness; hidden Night Vision remains active.", exception);
                fullbrightGammaFailureLogged = true;
            }
        }
    }

    /**
     * The maximum is chosen by value type: Integer 100, Double 1.0, Float 1.0 and Long 100; any
     * other type gives null.
     */
    private static Object maximumGammaValue(Object current) {
        if (current instanceof Integer) return 100;
        if (current instanceof Double) return 1.0D;
        if (current instanceof Float) return 1.0F;
        if (current instanceof Long) return 100L;
        return null;
    }

    private static void restoreVoxyCompatibleBrightness() {
        OptionInstance<?> gammaOption = ownedFullbrightGammaOption;
        Object previous = fullbrightPreviousGamma;
        Object ownedValue = ownedFullbrightGammaValue;
        // The fields are cleared before the restore is tried, so a failure is not retried on every
        // tick.
        ownedFullbrightGammaOption = null;
        fullbrightPreviousGamma = null;
        ownedFullbrightGammaValue = null;
        // If any of the three values is missing, no write by this code is known, so gamma is left
        // unchanged.
        if (gammaOption == null || previous == null || ownedValue == null) return;
        try {
            Object current = gammaOption.get();
            // Do not overwrite a gamma preference changed while Fullbright was active.
            if (ownedValue.equals(current)) {
                @SuppressWarnings({"rawtypes", "unchecked"})
                OptionInstance raw = gammaOption;
                @SuppressWarnings("unchecked")
                OptionInstance<Object> typed = raw;
                typed.set(previous);
            }
            fullbrightGammaFailureLogged = false;
        } catch (RuntimeException | LinkageError exception) {
            if (!fullbrightGammaFailureLogged) {
                LOGGER.warn("Could not restore the brightness value used before Fullbright.", exception);
                fullbrightGammaFailureLogged = true;
            }
        }
    }

    private static void applyOwnedFullbright(Minecraft client, UUID playerId) {
        if (client.player == null) {
            clearFullbrightOwnership();
            return;
        }
        // Amplifier 0, and not ambient, with no particles and no icon.
        MobEffectInstance effect = new MobEffectInstance(MobEffects.NIGHT_VISION, FULLBRIGHT_DURATION_TICKS, 0, false, false, false);
        client.player.addEffect(effect);
        // Reads back the instance the player actually holds, since addEffect can merge into an
        // existing effect. The owned reference must be that held instance for the identity checks
        // to work.
        MobEffectInstance applied = client.player.getEffect(MobEffects.NIGHT_VISION);
        if (applied == null) {
            clearFullbrightOwnership();
            return;
        }
        ownedFullbrightEffect = applied;
        fullbrightPlayerId = playerId;
    }

    private static void removeOwnedFullbright(Minecraft client) {
        // Removes the effect only for the same player and the exact owned instance; ownership is
        // cleared in every case.
        if (client.player != null && fullbrightPlayerId != null && fullbrightPlayerId.equals(client.player.getUUID())) {
            MobEffectInstance current = client.player.getEffect(MobEffects.NIGHT_VISION);
            if (current != null && current == ownedFullbrightEffect) client.player.removeEffect(MobEffects.NIGHT_VISION);
        }
        clearFullbrightOwnership();
    }

    private static void clearFullbrightOwnership() {
        ownedFullbrightEffect = null;
        fullbrightPlayerId = null;
    }

    public static boolean isOwnedFullbrightEffect(MobEffectInstance effect) {
        // Identity comparison; null is never owned.
        return effect != null && effect == ownedFullbrightEffect;
    }

    private static void interceptDropConfirmation(Minecraft client) {
        // Acts only in a world with no screen open and the utility enabled.
        if (client == null || client.options == null || client.player == null || client.level == null) return;
        if (client.gui == null || client.gui.screen() != null) return;
        if (!ConfigManager.isUtilityEnabled(UtilityModule.DROP_CONFIRMATION)) return;

        // The first drop press is consumed here; with an empty hand it is simply discarded.
        if (!client.options.keyDrop.consumeClick()) return;
        ItemStack held = client.player.getMainHandItem();
        if (held == null || held.isEmpty()) return;
        // The slot is kept so the confirm callback can refuse a drop after the player scrolls to
        // another slot.
        int expectedHotbarSlot = client.player.getInventory().getSelectedSlot();
        // Drain any further queued drop presses so only one prompt is shown.
        while (client.options.keyDrop.consumeClick()) {}

        // Ctrl held at this moment means the whole stack is dropped on confirm, otherwise one
        // item.
        boolean entireStack = isControlModifierDown(client);
        // A copy keeps the reference stack fixed while the live stack changes during the prompt.
        ItemStack expectedStack = held.copy();
        String itemName = expectedStack.getHoverName().getString();
        String messageKey = entireStack ? "screen.drop_confirmation.stack" : "screen.drop_confirmation.single";
        ConfirmScreen confirmation = new ConfirmScreen(
            confirmed -> {
                // The prompt is closed whichever answer is given.
                if (client.gui != null) client.gui.setScreen(null);
                if (!confirmed || client.player == null || client.level == null) return;

                // The held stack may have changed while the prompt was open;
                // drop only if the same slot still holds the same stack.
                ItemStack current = client.player.getMainHandItem();
                int currentHotbarSlot = client.player.getInventory().getSelectedSlot();
                if (currentHotbarSlot != expectedHotbarSlot || !matchesConfirmedStack(current, expectedStack)) return;
                client.player.drop(entireStack);
            },
            Component.literal(ModTranslations.tr("screen.drop_confirmation.title")),
            Component.literal(ModTranslations.tr(messageKey, itemName)),
            Component.literal(ModTranslations.tr("screen.drop_confirmation.drop")),
            Component.literal(ModTranslations.tr("screen.drop_confirmation.cancel"))
        );
        client.gui.setScreen(confirmation);
    }

    /**
     * Requires equal count and the same item and components; for example, 16 confirmed arrows of
     * which one is fired meanwhile leave 15, and nothing is dropped.
     */
    private static boolean matchesConfirmedStack(ItemStack current, ItemStack expected) {
        if (current == null || expected == null || current.isEmpty() || expected.isEmpty()) return false;
        return current.getCount() == expected.getCount() && ItemStack.isSameItemSameComponents(current, expected);
    }

    /**
     * Reads both control keys directly from the GLFW window; without a window it reports not
     * pressed.
     */
    private static boolean isControlModifierDown(Minecraft client) {
        if (client == null || client.getWindow() == null) return false;
        long windowHandle = client.getWindow().handle();
        return GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
    }

    private static void refreshToggleSneakSprint(Minecraft client) {
        boolean enabled = client != null && client.options != null && client.player != null && client.level != null
            && ConfigManager.isUtilityEnabled(UtilityModule.TOGGLE_SNEAK_SPRINT);
        if (!enabled) {
            // On turning off, the latches are cleared and setAll makes each mapping's down state
            // follow the physical keys again, so sneak and sprint are not left held.
            if (toggleSneakSprintWasEnabled || toggleSneakLatched || toggleSprintLatched) {
                toggleSneakLatched = false;
                toggleSprintLatched = false;
                KeyMapping.setAll();
            }
            toggleSneakSprintWasEnabled = false;
            // Presses made while it is off are not counted once it is on.
            if (client != null && client.options != null) {
                // When the client or its options are missing, this drain is skipped.
                while (client.options.keyShift.consumeClick()) { }
                while (client.options.keySprint.consumeClick()) { }
            }
            return;
        }

        toggleSneakSprintWasEnabled = true;
        // While a screen is open, leave queued presses to be handled once it closes.
        if (client.gui != null && client.gui.screen() != null) return;

        // Each queued press flips the latch, and sneak and sprint exclude each other; for example,
        // with sneak latched, a sprint press latches sprint and releases sneak.
        while (client.options.keyShift.consumeClick()) {
            toggleSneakLatched = !toggleSneakLatched;
            if (toggleSneakLatched) toggleSprintLatched = false;
        }
        while (client.options.keySprint.consumeClick()) {
            toggleSprintLatched = !toggleSprintLatched;
            if (toggleSprintLatched) toggleSneakLatched = false;
        }

        // Hold the movement keys down according to the latched toggles.
        client.options.keyShift.setDown(toggleSneakLatched);
        client.options.keySprint.setDown(toggleSprintLatched);
    }

    /**
     * Without options, the stored camera is dropped without being restored.
     */
    private static void refreshFreelook(Minecraft client) {
        if (client == null || client.options == null) {
            freelookPreviousCamera = null;
            return;
        }
        boolean active = client.player != null
            && client.level != null
            && ConfigManager.isUtilityEnabled(UtilityModule.FREELOOK);
        if (active) {
            // Captured only on the first active tick, so the forced third-person view is never
            // saved as the camera to restore.
            if (freelookPreviousCamera == null) freelookPreviousCamera = client.options.getCameraType();
            // Re-forced every active tick, so a camera change made by the player while Freelook is
            // on is undone on the next tick.
            if (client.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
                client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            return;
        }
        // When Freelook becomes inactive, the saved camera is put back once and the saved value is
        // cleared.
        if (freelookPreviousCamera != null) {
            client.options.setCameraType(freelookPreviousCamera);
            freelookPreviousCamera = null;
        }
    }
}
