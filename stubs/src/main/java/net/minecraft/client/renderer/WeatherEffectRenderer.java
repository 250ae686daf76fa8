package net.minecraft.client.renderer;

import java.util.Locale;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's WeatherEffectRenderer: rain columns around the camera, as many as the rain is strong. */
public class WeatherEffectRenderer {
    public void extractRenderState(ClientLevel level, float partialTicks, Vec3 cameraPos, WeatherRenderState renderState) {
        renderState.reset();
        float rain = level.getRainLevel(partialTicks);
        if (rain <= 0.0F) return;
        renderState.intensity = rain;
        // Here the column count is the rain level times 100, rounded, so a rain level of 0.5 gives
        // 50.
        renderState.rainColumns = Math.round(rain * 100.0F);
    }

    public void submit(WeatherRenderState renderState, SubmitNodeCollector collector) {
        if (renderState.rainColumns > 0) {
            collector.submit(String.format(Locale.ROOT, "rain columns %d intensity %.2f", renderState.rainColumns, renderState.intensity));
        }
    }
}
