package net.minecraft.client.multiplayer;

/** Stand-in for the game's ServerData: the server entry the client joined. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
