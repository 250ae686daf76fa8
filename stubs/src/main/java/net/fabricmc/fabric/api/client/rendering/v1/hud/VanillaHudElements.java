package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

/** Stand-in for the loader API's VanillaHudElements: the ids of the game's own HUD layers, in drawing order. */
public final class VanillaHudElements {
    /**
     * Only five of the game's layer ids are defined here; the real class also names layers such as
     * the crosshair and the health bar.
     */
    public static final Identifier MISC_OVERLAYS = Identifier.fromNamespaceAndPath("minecraft", "misc_overlays");
    public static final Identifier HOTBAR = Identifier.fromNamespaceAndPath("minecraft", "hotbar");
    public static final Identifier OVERLAY_MESSAGE = Identifier.fromNamespaceAndPath("minecraft", "overlay_message");
    public static final Identifier SCOREBOARD = Identifier.fromNamespaceAndPath("minecraft", "scoreboard");
    public static final Identifier CHAT = Identifier.fromNamespaceAndPath("minecraft", "chat");

    private VanillaHudElements() {
    }
}
