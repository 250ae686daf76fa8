/*
 * Maps ShulkerTooltipData to its client renderer through the Fabric callback and returns null for
 * any other tooltip data. It also logs once at registration when the shulkerboxtooltip mod is
 * loaded.
 */
package com.renrevia.ybthebrosclient.tooltip;

import com.renrevia.ybthebrosclient.RenreViaClient;

import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.fabricmc.loader.api.FabricLoader;

public final class ShulkerTooltipFeature {

    private ShulkerTooltipFeature() {
    }

    public static void register() {
        ClientTooltipComponentCallback.EVENT.register(component ->
                component instanceof ShulkerTooltipData data
                        ? new ShulkerClientTooltipComponent(data)
                        : null
        );

        // Only logs here; the preview itself is held back by ShulkerTooltipData.isEnabled.
        if (FabricLoader.getInstance().isModLoaded("shulkerboxtooltip")) {
            RenreViaClient.LOGGER.info(
                    "Standalone ShulkerBoxTooltip detected; the built-in Shulker preview will stay disabled to avoid duplicates."
            );
        }
    }
}
