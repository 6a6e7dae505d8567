// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries): only the members Hoarfrost and the host use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        try { // the blocks register themselves; make sure they have before anyone iterates
            Class.forName("net.minecraft.world.level.block.Blocks", true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private BuiltInRegistries() {}
}
