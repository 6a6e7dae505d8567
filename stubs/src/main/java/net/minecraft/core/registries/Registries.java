// Stand-in for Minecraft's Registries (net.minecraft.core.registries): only the members Hoarfrost and the host use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class Registries {
    public static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.createRegistryKey(net.minecraft.resources.ResourceLocation.withDefaultNamespace("block"));
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(net.minecraft.resources.ResourceLocation.withDefaultNamespace("dimension"));

    private Registries() {}
}
