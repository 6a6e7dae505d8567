// Stand-in for Minecraft's FogType (net.minecraft.world.level.material): only the members Hoarfrost and the host use.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
