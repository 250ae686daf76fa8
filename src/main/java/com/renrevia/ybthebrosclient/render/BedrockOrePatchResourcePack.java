/*
 * Keeps a resource pack bundled with the mod selected or deselected in the client's pack list to
 * match a wanted on/off state, doing the work on client ticks rather than when it is requested.
 * register adds the pack once through Fabric, and requestSync records the wanted state and marks a
 * sync as pending. tick then rescans the repository, finds the pack's id and rebuilds the selected
 * list, saving options and starting a resource reload when the order changed. Static flags shared
 * by tick and the reload callback keep at most one reload running and schedule 20-tick retries
 * after failures.
 */
package com.renrevia.ybthebrosclient.render;

import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.config.ConfigManager;
import com.renrevia.ybthebrosclient.utility.UtilityModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;

public final class BedrockOrePatchResourcePack {
    public static final Identifier PACK_ID = Identifier.fromNamespaceAndPath("ybthebrosclient", "bedrock_ore_patch");
    private static final String PACK_PATH_TOKEN = "bedrock_ore_patch";
    /**
     * Bare namespace/path form, compared after normalization so ids listed with a "fabric/" or
     * "fabric:" prefix also count as this pack.
     */
    private static final String PACK_NAMESPACE_PATH = "ybthebrosclient/bedrock_ore_patch";

    /**
     * Set before the container lookup, so a call that throws still leaves it true and a later
     * register call does nothing.
     */
    private static boolean registered;
    private static boolean desiredEnabled;
    private static boolean syncPending;
    /**
     * Set after a failed reload so the next sync reloads even when the selection is already
     * correct.
     */
    private static boolean forceReload;
    /**
     * While true, tick returns at once; it is cleared only by the reload callback on the client
     * thread or by a failed start.
     */
    private static boolean reloadInFlight;
    /**
     * Counted down by one on each tick while a sync is pending; tick does no other work until it
     * reaches zero.
     */
    private static int retryDelayTicks;
    /**
     * Limits the "not available" warning to once per stretch in which the pack is missing; it
     * resets once the pack is found.
     */
    private static boolean unavailableLogged;

    private BedrockOrePatchResourcePack() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        ModContainer container = FabricLoader.getInstance()
                .getModContainer("ybthebrosclient")
                .orElseThrow(() -> new IllegalStateException("RenreVia Client mod container is unavailable"));

        // A false result is only logged; tick then keeps retrying every 20 ticks because the id
        // never appears.
        boolean ok = ResourceManagerHelper.registerBuiltinResourcePack(
                PACK_ID,
                container,
                ResourcePackActivationType.NORMAL
        );
        if (!ok) {
            RenreViaClient.LOGGER.warn("Could not register the built-in Bedrock/Ore Patch resource pack.");
        }
    }

    /**
     * The last call before a tick wins, and the delay is zeroed so a pending retry wait is
     * skipped.
     */
    public static void requestSync(boolean enabled) {
        desiredEnabled = enabled;
        syncPending = true;
        retryDelayTicks = 0;
    }

    public static void tick(Minecraft client) {
        if (!syncPending || client == null || client.options == null || reloadInFlight) {
            return;
        }
        if (retryDelayTicks > 0) {
            retryDelayTicks--;
            return;
        }

        try {
            PackRepository repository = client.getResourcePackRepository();
            if (repository == null) {
                retryLater();
                return;
            }

            // Rescan so the built-in pack is listed before it is selected.
            repository.reload();
            String packRepositoryId = findPackRepositoryId(repository.getAvailableIds());
            if (packRepositoryId == null) {
                if (!unavailableLogged) {
                    unavailableLogged = true;
                    RenreViaClient.LOGGER.warn("Bedrock/Ore Patch resource pack is not available yet; retrying shortly.");
                }
                retryLater();
                return;
            }
            unavailableLogged = false;

            // All copies of the pack are removed and then re-added once at the end, so [a, ours,
            // b] becomes [a, b, ours] when enabled and [a, b] when disabled.
            List<String> selected = new ArrayList<>(repository.getSelectedIds());
            removeOurPackIds(selected);
            if (desiredEnabled) {
                selected.add(packRepositoryId);
            }

            Collection<String> current = repository.getSelectedIds();
            // The comparison is order-sensitive, so moving the pack to the end counts as a change
            // and triggers a save and reload.
            boolean selectionChanged = !sameOrder(current, selected);
            if (selectionChanged) {
                repository.setSelected(selected);
                client.options.updateResourcePacks(repository);
                client.options.save();
            }

            // Both flags are cleared before the reload starts, because a failed start sets them
            // again through scheduleForcedReloadRetry.
            boolean shouldReload = selectionChanged || forceReload;
            forceReload = false;
            syncPending = false;

            if (shouldReload) {
                startResourceReload(client);
            }
        } catch (RuntimeException | LinkageError exception) {
            RenreViaClient.LOGGER.warn("Could not synchronize Bedrock/Ore Patch resource pack.", exception);
            // A transient repository/reload failure must not disable the feature for the rest of the session.
            retryLater();
        }
    }

    private static void retryLater() {
        retryDelayTicks = 20;
    }

    private static void startResourceReload(Minecraft client) {
        reloadInFlight = true;
        try {
            // The completion may run off the client thread, so client.execute moves
            // finishResourceReload back onto it before the flags are touched.
            client.reloadResourcePacks().whenComplete((ignored, throwable) ->
                    client.execute(() -> finishResourceReload(throwable)));
        } catch (RuntimeException | LinkageError exception) {
            reloadInFlight = false;
            RenreViaClient.LOGGER.error("Could not start the Bedrock/Ore Patch texture reload.", exception);
            scheduleForcedReloadRetry();
        }
    }

    private static void finishResourceReload(Throwable throwable) {
        reloadInFlight = false;
        if (throwable == null) {
            return;
        }

        // A failed reload re-reads the config instead of keeping the last requested state, and
        // then forces another attempt 20 ticks later.
        RenreViaClient.LOGGER.error("Could not reload Bedrock/Ore Patch textures.", throwable);
        // Re-read the desired state from the config before retrying.
        desiredEnabled = ConfigManager.isUtilityEnabled(UtilityModule.BEDROCK_ORE_PATCH);
        scheduleForcedReloadRetry();
    }

    private static void scheduleForcedReloadRetry() {
        forceReload = true;
        syncPending = true;
        retryDelayTicks = 20;
    }

    /**
     * An exact match on PACK_ID is preferred; only if none exists is the first looser match in
     * repository order used.
     */
    private static String findPackRepositoryId(Collection<String> availableIds) {
        if (availableIds == null || availableIds.isEmpty()) {
            return null;
        }
        String exact = PACK_ID.toString();
        for (String id : availableIds) {
            if (exact.equals(id)) {
                return id;
            }
        }
        for (String id : availableIds) {
            if (isOurPackId(id)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Iterates backwards so that removing an entry does not shift indices not yet visited; returns
     * whether anything was removed.
     */
    private static boolean removeOurPackIds(List<String> selected) {
        boolean hadOurPack = false;
        for (int index = selected.size() - 1; index >= 0; index--) {
            if (isOurPackId(selected.get(index))) {
                selected.remove(index);
                hadOurPack = true;
            }
        }
        return hadOurPack;
    }

    private static boolean isOurPackId(String id) {
        if (id == null) {
            return false;
        }
        // For example "Fabric\ybthebrosclient\Bedrock_Ore_Patch" normalizes to
        // "fabric/ybthebrosclient/bedrock_ore_patch" and matches.
        String normalized = id.replace('\\', '/').toLowerCase(Locale.ROOT);
        String exact = PACK_ID.toString().toLowerCase(Locale.ROOT);
        return normalized.equals(exact)
                || normalized.equals(PACK_NAMESPACE_PATH)
                || normalized.equals("fabric/" + PACK_NAMESPACE_PATH)
                || normalized.equals("fabric:" + PACK_NAMESPACE_PATH);
    }

    private static boolean sameOrder(Collection<String> left, Collection<String> right) {
        // A null collection or a size mismatch counts as different, so the selection is rewritten
        // in those cases.
        if (left == null || right == null || left.size() != right.size()) {
            return false;
        }
        return new ArrayList<>(left).equals(new ArrayList<>(right));
    }
}
