package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** Stand-in for the game's Entity: a position, a name and a level, ticked by that level. */
public abstract class Entity {
    protected final Level level;
    private final UUID uuid;
    private final String name;
    private final float bbHeight;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    private int remainingFireTicks;
    private int ticksFrozen;

    protected Entity(Level level, UUID uuid, String name, float bbHeight) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
        this.bbHeight = bbHeight;
    }

    public void tick() {
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Component getDisplayName() {
        // The bare name here; the game adds team formatting and a hover event.
        return getName();
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public float getBbHeight() {
        return bbHeight;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float distanceTo(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isOnFire() {
        // Only the fire timer counts here, and tick never burns; the game also skips fire-immune
        // entities and reads the synced on-fire flag on the client.
        return remainingFireTicks > 0;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        ticksFrozen = ticks;
    }

    public float getPercentFrozen() {
        return Math.min(1.0F, ticksFrozen / 140.0F);
    }
}
