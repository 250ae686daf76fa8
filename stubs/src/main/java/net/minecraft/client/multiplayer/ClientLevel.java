package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for the game's ClientLevel: the entities the client knows, ticked with the weather each game tick. */
public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> entitiesForRendering() {
        return List.copyOf(entities);
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof AbstractClientPlayer player) players.add(player);
        return players;
    }

    public void tick() {
        for (Entity entity : List.copyOf(entities)) if (!entity.isRemoved()) entity.tick();
        entities.removeIf(Entity::isRemoved);
        tickWeatherEffects();
        if (getSkyFlashTime() > 0) setSkyFlashTime(getSkyFlashTime() - 1);
    }

    /** Rain splashes around the player while it rains. */
    public void tickWeatherEffects() {
        if (minecraft.player == null || getRainLevel(1.0F) <= 0.0F) return;
        minecraft.particleEngine.createParticle(ParticleTypes.RAIN, minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ(), 0.0D, 0.0D, 0.0D);
    }
}
