package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's SubmitNodeCollector: instead of drawing, it keeps one line per submitted part of the world. */
public class SubmitNodeCollector {
    private final List<String> lines = new ArrayList<>();

    public void submit(PoseStack poseStack, String what) {
        lines.add(what + " " + poseStack.describe());
    }

    public void submit(String what) {
        lines.add(what);
    }

    public List<String> lines() {
        return lines;
    }
}
