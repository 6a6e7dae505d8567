// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player): only the members Hoarfrost and the host use.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
