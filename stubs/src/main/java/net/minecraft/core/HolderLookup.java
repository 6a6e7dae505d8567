// Stand-in for Minecraft's HolderLookup (net.minecraft.core): only the members Hoarfrost and the host use.
package net.minecraft.core;

public interface HolderLookup {
    /** The registries handed to saved data; the stand-in world has no data-driven registries to offer. */
    interface Provider {}
}
