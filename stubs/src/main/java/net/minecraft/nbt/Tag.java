// Stand-in for Minecraft's Tag (net.minecraft.nbt): only the members Hoarfrost and the host use.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_STRING = 8, TAG_COMPOUND = 10, TAG_ANY_NUMERIC = 99;
}
