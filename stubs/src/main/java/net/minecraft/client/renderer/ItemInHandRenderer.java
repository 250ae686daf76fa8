package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the game's ItemInHandRenderer: submits the first-person items, each hand in its own pose. */
public class ItemInHandRenderer {
    public void renderHandsWithItems(float frameInterp, PoseStack poseStack, SubmitNodeCollector collector, LocalPlayer player, int lightCoords) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            // An empty hand is skipped here, while the game still draws the bare main-hand arm.
            if (stack.isEmpty()) continue;
            poseStack.pushPose();
            // Swing and equip progress are fixed at 0, where the game passes the hand's real
            // values.
            submitArmWithItem(player, frameInterp, player.getXRot(), hand, 0.0F, stack, 0.0F, poseStack, collector, lightCoords);
            poseStack.popPose();
        }
    }

    private void submitArmWithItem(AbstractClientPlayer player, float frameInterp, float xRot, InteractionHand hand, float attack,
                                   ItemStack itemStack, float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                   int lightCoords) {
        poseStack.pushPose();
        poseStack.translate(hand == InteractionHand.MAIN_HAND ? 0.56F : -0.56F, -0.52F, -0.72F);
        submitNodeCollector.submit(poseStack, "hand " + hand.name().toLowerCase(java.util.Locale.ROOT) + " " + itemStack.getItem().id());
        poseStack.popPose();
    }
}
