package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Stand-in for the game's GameRenderer: one frame of the world, as lines: the camera roll (the hurt
 * tilt), the brightness (gamma, night vision), whether the player sneaks or sprints, what the level
 * submits, the first-person items and fire, and the active post effect.
 */
public class GameRenderer {
    private final Minecraft minecraft;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final ScreenEffectRenderer screenEffectRenderer = new ScreenEffectRenderer();
    private Identifier postEffectId;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Applies a post effect, loaded from assets/&lt;namespace&gt;/post_effect/&lt;path&gt;.json; a missing one is not applied. */
    public void setPostEffect(Identifier id) {
        if (GameRenderer.class.getResource("/assets/" + id.getNamespace() + "/post_effect/" + id.getPath() + ".json") == null) {
            Minecraft.LOGGER.warn("Failed to load post effect {}", id);
            return;
        }
        postEffectId = id;
    }

    public void clearPostEffect() {
        postEffectId = null;
    }

    public Identifier currentPostEffect() {
        return postEffectId;
    }

    public List<String> renderLevel(DeltaTracker deltaTracker) {
        float partialTicks = deltaTracker.getGameTimeDeltaPartialTick(false);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        PoseStack poseStack = new PoseStack();
        bobHurt(poseStack, partialTicks);
        Matrix4f view = poseStack.last();
        collector.submit(String.format(Locale.ROOT, "camera roll %.1f", Math.toDegrees(Math.atan2(view.m01(), view.m00()))));
        boolean nightVision = minecraft.player.getEffect(MobEffects.NIGHT_VISION) != null;
        collector.submit(String.format(Locale.ROOT, "brightness gamma %.2f%s", minecraft.options.gamma().get(), nightVision ? " night vision" : ""));
        if (minecraft.options.keyShift.isDown()) collector.submit("player sneaking");
        if (minecraft.options.keySprint.isDown()) collector.submit("player sprinting");
        CameraRenderState camera = new CameraRenderState();
        camera.pos = new Vec3(minecraft.player.getX(), minecraft.player.getY() + 1.62D, minecraft.player.getZ());
        minecraft.levelExtractor.renderLevel(partialTicks, new PoseStack(), collector, camera);
        if (minecraft.options.getCameraType() == CameraType.FIRST_PERSON) {
            PoseStack handPose = new PoseStack();
            itemInHandRenderer.renderHandsWithItems(partialTicks, handPose, collector, minecraft.player, 0xF000F0);
            screenEffectRenderer.submitScreenEffects(minecraft.player, handPose, collector);
        } else {
            collector.submit("camera " + minecraft.options.getCameraType().name().toLowerCase(Locale.ROOT));
        }
        if (postEffectId != null) collector.submit("post effect " + postEffectId);
        List<String> lines = new ArrayList<>();
        for (String line : collector.lines()) lines.add("world " + line);
        return lines;
    }

    /** Tilts the camera while the player's hurt animation runs. */
    private void bobHurt(PoseStack poseStack, float partialTicks) {
        if (minecraft.player == null || minecraft.player.hurtTime <= 0) return;
        float progress = (minecraft.player.hurtTime - partialTicks) / minecraft.player.hurtDuration;
        float tilt = (float) Math.sin(progress * progress * progress * progress * Math.PI) * 14.0F;
        poseStack.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(-tilt)));
    }
}
