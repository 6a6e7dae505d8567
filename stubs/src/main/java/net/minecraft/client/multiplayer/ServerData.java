// Stand-in for Minecraft's ServerData (net.minecraft.client.multiplayer): only the members Hoarfrost and the host use.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isLan() { return type == Type.LAN; }

    public enum Type { LAN, REALM, OTHER }
}
