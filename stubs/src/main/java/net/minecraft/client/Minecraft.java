package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's client. One game tick runs the loader's start-of-tick listeners, the GUI, the
 * player's key bindings, the level and its particles, tasks queued with execute, then the end-of-tick
 * listeners. One frame extracts the world and then the GUI, and returns what was drawn as lines.
 */
public class Minecraft {
    public static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;

    public final Options options;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final Gui gui;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public final LevelRenderer levelExtractor = new LevelRenderer(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;

    private final Window window = new Window();
    private final ModelManager modelManager = new ModelManager();
    private final User user;
    private final PackRepository resourcePackRepository;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final List<String> activePacks = new ArrayList<>();
    private ClientPacketListener connection;
    private boolean singleplayer;
    private long lastFrameStart;
    private double gpuUtilization = -1.0D;

    public Minecraft(Path gameDirectory, User user) {
        instance = this;
        this.user = user;
        this.options = new Options(gameDirectory);
        this.gui = new Gui(this);
        this.resourcePackRepository = new PackRepository(gameDirectory.resolve("resourcepacks"));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Puts the player into a level: a local world when serverAddress is null, otherwise that server. */
    public void joinWorld(String serverAddress) {
        singleplayer = serverAddress == null;
        ServerData serverData = singleplayer ? null : new ServerData("Server", serverAddress);
        level = new ClientLevel(this);
        player = new LocalPlayer(this, level, getGameProfile());
        player.setPos(0.5D, 64.0D, 0.5D);
        level.addEntity(player);
        connection = new ClientPacketListener(this, serverData);
        connection.addPlayer(new PlayerInfo(getGameProfile(), 0));
        gui.setScreen(null);
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayer;
    }

    public ServerData getCurrentServer() {
        return connection == null ? null : connection.getServerData();
    }

    /** The share of the time between the last two frames that was spent drawing, or -1 before the second frame. */
    public double getGpuUtilization() {
        return gpuUtilization;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    /** Reloads resources from the selected packs. */
    public CompletableFuture<Void> reloadResourcePacks() {
        activePacks.clear();
        activePacks.addAll(resourcePackRepository.getSelectedIds());
        modelManager.bake(LevelRenderer.WORLD_BLOCKS);
        levelExtractor.allChanged();
        LOGGER.info("Reloaded resources from packs {}", activePacks);
        // The future is already complete when returned here; the game's reload runs in the
        // background and completes later.
        return CompletableFuture.completedFuture(null);
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public List<String> activePacks() {
        return List.copyOf(activePacks);
    }

    /** Runs the task at once on the game thread, or queues it for the next tick or frame. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else synchronized (tasks) {
            tasks.add(task);
        }
    }

    private void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    public void tick() {
        runTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        gui.tick();
        if (player != null) handleKeybinds();
        if (level != null) {
            level.tick();
            particleEngine.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** The game's own bindings act only with no screen open; presses made in a screen are dropped. */
    private void handleKeybinds() {
        boolean inGame = gui.screen() == null;
        while (options.keyInventory.consumeClick()) if (inGame) gui.setScreen(new InventoryScreen(player));
        while (options.keyChat.consumeClick()) if (inGame) gui.setScreen(new ChatScreen(""));
        for (int slot = 0; slot < options.keyHotbarSlots.length; slot++) {
            while (options.keyHotbarSlots[slot].consumeClick()) if (inGame) player.getInventory().setSelectedSlot(slot);
        }
        while (options.keyDrop.consumeClick()) {
            if (inGame) player.drop(GLFW.glfwGetKey(window.handle(), GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS);
        }
        while (options.keyAttack.consumeClick()) if (inGame) startAttack();
    }

    /** Hits the entity under the crosshair, unless a loader attack listener answers something other than PASS. */
    private void startAttack() {
        if (!(hitResult instanceof EntityHitResult entityHit)) return;
        InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, entityHit.getEntity(), entityHit);
        if (result != InteractionResult.PASS) return;
        // Damage is a fixed 7 with a diamond sword in the main hand and 1 otherwise, in place of
        // the game's attack with attribute-based damage.
        if (entityHit.getEntity() instanceof LivingEntity target) target.hurt(player.getMainHandItem().is(Items.DIAMOND_SWORD) ? 7.0F : 1.0F);
    }

    public List<String> frame() {
        runTasks();
        long start = System.nanoTime();
        List<String> lines = new ArrayList<>();
        // DeltaTracker.ONE makes every frame draw at a full tick, with no partial-tick
        // interpolation as in the game.
        if (level != null && player != null) lines.addAll(gameRenderer.renderLevel(DeltaTracker.ONE));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        gui.extractRenderState(graphics, DeltaTracker.ONE);
        lines.addAll(graphics.lines());
        long end = System.nanoTime();
        // Instead of timing the GPU as the game does, this takes the wall-clock time spent
        // extracting this frame as a percentage of the time since the previous frame began, capped
        // at 100: 4 ms of work 20 ms after the last start gives 20. Math.max keeps a zero interval
        // from dividing by zero.
        if (lastFrameStart != 0L) gpuUtilization = Math.min(100.0D, (end - start) * 100.0D / Math.max(1L, end - lastFrameStart));
        lastFrameStart = start;
        return lines;
    }
}
