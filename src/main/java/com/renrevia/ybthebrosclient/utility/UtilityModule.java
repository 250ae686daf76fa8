/*
 * Lists the mod's toggleable client utilities as constants, each holding a translation key for its
 * displayed name and one for its key binding. Other code refers to a module by constant, for
 * example ConfigManager.isUtilityEnabled(UtilityModule.NICK_HIDER), and id() turns the constant
 * into a lowercase text form.
 */
package com.renrevia.ybthebrosclient.utility;

import com.renrevia.ybthebrosclient.lang.ModTranslations;

import java.util.Locale;

public enum UtilityModule {
    FULLBRIGHT("module.fullbright", "key.ybthebrosclient.fullbright"),
    DISABLE_LIGHTNING("module.disable_lightning", "key.ybthebrosclient.disable_lightning"),
    FREELOOK("module.freelook", "key.ybthebrosclient.freelook"),
    TOGGLE_SNEAK_SPRINT("module.toggle_sneak_sprint", "key.ybthebrosclient.toggle_sneak_sprint"),
    DROP_CONFIRMATION("module.drop_confirmation", "key.ybthebrosclient.drop_confirmation"),
    SHULKER_TOOLTIP("module.shulker_tooltip", "key.ybthebrosclient.shulker_tooltip"),
    DURABILITY_TOOLTIP("module.durability_tooltip", "key.ybthebrosclient.durability_tooltip"),
    MOTION_BLUR("module.motion_blur", "key.ybthebrosclient.motion_blur"),
    DAMAGE_TINT("module.damage_tint", "key.ybthebrosclient.damage_tint"),
    LOW_FIRE("module.low_fire", "key.ybthebrosclient.low_fire"),
    LOW_SHIELD("module.low_shield", "key.ybthebrosclient.low_shield"),
    TINY_ITEMS("module.tiny_items", "key.ybthebrosclient.tiny_items"),
    TINIER_ITEMS("module.tinier_items", "key.ybthebrosclient.tinier_items"),
    COORD_FAKER("module.coord_faker", "key.ybthebrosclient.coord_faker"),
    NO_VIGNETTE("module.no_vignette", "key.ybthebrosclient.no_vignette"),
    NO_HURT_CAM("module.no_hurt_cam", "key.ybthebrosclient.no_hurt_cam"),
    NO_PUMPKIN("module.no_pumpkin", "key.ybthebrosclient.no_pumpkin"),
    COPY_CHAT("module.copy_chat", "key.ybthebrosclient.copy_chat"),
    NO_SMOKE_PARTICLES("module.no_smoke_particles", "key.ybthebrosclient.no_smoke_particles"),
    NO_WEATHER("module.no_weather", "key.ybthebrosclient.no_weather"),
    NO_EXPLOSION("module.no_explosion", "key.ybthebrosclient.no_explosion"),
    AUTO_GG("module.auto_gg", "key.ybthebrosclient.auto_gg"),
    LEVEL_HEAD("module.level_head", "key.ybthebrosclient.level_head"),
    NO_BLINDNESS("module.no_blindness", "key.ybthebrosclient.no_blindness"),
    CLEAR_GLASS("module.clear_glass", "key.ybthebrosclient.clear_glass"),
    BEDROCK_ORE_PATCH("module.bedrock_ore_patch", "key.ybthebrosclient.bedrock_ore_patch"),
    CUSTOM_TOTEM("module.custom_totem", "key.ybthebrosclient.custom_totem"),
    NICK_HIDER("module.nick_hider", "key.ybthebrosclient.nick_hider"),
    MENU_BLUR("module.menu_blur", "key.ybthebrosclient.menu_blur");

    /**
     * Passed to ModTranslations.tr on every displayName() call, so a change of language takes
     * effect without reloading the enum.
     */
    private final String displayKey;
    /**
     * Returned as is, unlike displayKey, which is resolved into text.
     */
    private final String keyTranslationKey;

    UtilityModule(String displayKey, String keyTranslationKey) {
        this.displayKey = displayKey;
        this.keyTranslationKey = keyTranslationKey;
    }

    /**
     * Uses Locale.ROOT so the result does not depend on the default locale, e.g. DAMAGE_TINT gives
     * "damage_tint".
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String displayName() {
        return ModTranslations.tr(displayKey);
    }

    public String keyTranslationKey() {
        return keyTranslationKey;
    }
}
