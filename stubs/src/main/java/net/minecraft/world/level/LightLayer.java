// Stand-in for Minecraft's LightLayer (net.minecraft.world.level): only the members Hoarfrost and the host use.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
