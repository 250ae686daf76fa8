package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's connection to a server: the tab list, game messages from the server, and the
 * chat the player sends, which the stand-in server repeats back as "&lt;name&gt; message".
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerData serverData;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft minecraft, ServerData serverData) {
        this.minecraft = minecraft;
        this.serverData = serverData;
    }

    public ServerData getServerData() {
        return serverData;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }

    public void sendChat(String message) {
        minecraft.gui.addChatMessage(Component.literal("<" + minecraft.getUser().getName() + "> " + message));
    }

    /** A game message from the server; the loader's listeners may hold it back. */
    public void handleSystemChat(Component message, boolean overlay) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
        if (overlay) minecraft.gui.setOverlayMessage(message);
        else minecraft.gui.addChatMessage(message);
    }
}
