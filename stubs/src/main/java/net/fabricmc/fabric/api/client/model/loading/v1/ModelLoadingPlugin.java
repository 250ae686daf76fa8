package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.block.model.BlockStateModel;

/**
 * Stand-in for the loader API's ModelLoadingPlugin: registered plugins are asked on every model bake (each
 * resource reload) for modifiers, which the game applies to each block model it bakes.
 */
@FunctionalInterface
public interface ModelLoadingPlugin {
    /**
     * The registered plugins sit in a public, mutable list here; the real interface has no such
     * field and keeps its registrations internal.
     */
    List<ModelLoadingPlugin> PLUGINS = new CopyOnWriteArrayList<>();

    void initialize(Context pluginContext);

    static void register(ModelLoadingPlugin plugin) {
        PLUGINS.add(plugin);
    }

    /** Used by the stand-in game's model bake: the block modifiers of every registered plugin, chained. */
    static ModelModifier.AfterBakeBlock blockModifiers() {
        Event<ModelModifier.AfterBakeBlock> event = new Event<>(listeners -> (model, context) -> {
            BlockStateModel result = model;
            for (ModelModifier.AfterBakeBlock listener : listeners) result = listener.modifyModelAfterBake(result, context);
            return result;
        });
        for (ModelLoadingPlugin plugin : PLUGINS) plugin.initialize(() -> event);
        return event.invoker();
    }

    @FunctionalInterface
    interface Context {
        Event<ModelModifier.AfterBakeBlock> modifyBlockModelAfterBake();
    }
}
