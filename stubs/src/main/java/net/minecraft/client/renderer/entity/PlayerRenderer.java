package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;

/** Stand-in for the game's player renderer. */
public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer, PlayerRenderState> {
    /**
     * Draws no body, only name tags.
     */
    @Override
    public PlayerRenderState createRenderState() {
        return new PlayerRenderState();
    }
}
