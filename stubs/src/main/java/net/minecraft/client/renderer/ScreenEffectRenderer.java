package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** Stand-in for the game's ScreenEffectRenderer: the first-person fire overlay while the player burns. */
public class ScreenEffectRenderer {
    private static final TextureAtlasSprite FIRE = new TextureAtlasSprite(Identifier.fromNamespaceAndPath("minecraft", "block/fire_1"));

    public void submitScreenEffects(LocalPlayer player, PoseStack poseStack, SubmitNodeCollector collector) {
        // Only the fire overlay is submitted here; the game also draws the in-wall and underwater
        // overlays.
        if (player.isOnFire()) submitFire(poseStack, collector, FIRE);
    }

    private static void submitFire(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, TextureAtlasSprite sprite) {
        poseStack.pushPose();
        poseStack.translate(0.0F, -0.3F, 0.0F);
        submitNodeCollector.submit(poseStack, "fire overlay " + sprite.name());
        poseStack.popPose();
    }
}
