package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for the game's PoseStack: a stack of 3D transforms. */
public class PoseStack {
    private final Deque<Matrix4f> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Matrix4f());
    }

    public void pushPose() {
        poses.push(new Matrix4f(poses.peek()));
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        poses.peek().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        poses.peek().scale(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        poses.peek().rotate(rotation);
    }

    /**
     * Gives the top Matrix4f itself, while the game's last() gives a PoseStack.Pose that also
     * holds a normal matrix.
     */
    public Matrix4f last() {
        return poses.peek();
    }

    public int depth() {
        return poses.size();
    }

    /** The current transform as its offset, scale and roll, as the stand-in game prints it. */
    public String describe() {
        Matrix4f pose = poses.peek();
        return String.format(Locale.ROOT, "at %.2f,%.2f,%.2f scale %.2f", pose.m30(), pose.m31(), pose.m32(), pose.getScale(new org.joml.Vector3f()).x);
    }
}
