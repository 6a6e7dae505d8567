// Stand-in for Minecraft's ServerData (net.minecraft.client.multiplayer): only the members Hoarfrost and the host use.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;
}
