package net.minecraft.client.renderer.state.level;

/** Stand-in for the game's WeatherRenderState: the rain to draw this frame, kept between frames. */
public class WeatherRenderState {
    public int rainColumns;
    public float intensity;

    public void reset() {
        rainColumns = 0;
        intensity = 0.0F;
    }
}
