package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.scores.Scoreboard;

/**
 * Stand-in for the game's Level: weather (rain and thunder levels, the lightning sky flash), the scoreboard,
 * and one biome and one block and sky light level everywhere (plains in full daylight until set).
 */
public abstract class Level {
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(), "minecraft:plains");

    private final Scoreboard scoreboard = new Scoreboard();
    private float rainLevel;
    private float thunderLevel;
    private int skyFlashTime;
    private Holder<Biome> biome = PLAINS;
    private int blockLight;
    private int skyLight = 15;

    public abstract boolean isClientSide();

    public float getRainLevel(float partialTick) {
        // The partial tick is ignored here; the game blends the previous and current level by it.
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    public void setSkyFlashTime(int skyFlashTime) {
        this.skyFlashTime = skyFlashTime;
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Holder<Biome> getBiome(BlockPos position) {
        return biome;
    }

    public void setBiome(String registeredName) {
        biome = Holder.direct(new Biome(), registeredName);
    }

    public int getBrightness(LightLayer layer, BlockPos position) {
        return layer == LightLayer.SKY ? skyLight : blockLight;
    }

    public void setLight(int blockLight, int skyLight) {
        this.blockLight = blockLight;
        this.skyLight = skyLight;
    }
}
