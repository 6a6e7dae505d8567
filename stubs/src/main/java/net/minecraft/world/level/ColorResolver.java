// Stand-in for Minecraft's ColorResolver (net.minecraft.world.level): only the members Hoarfrost and the host use.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
