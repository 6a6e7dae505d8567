// Stand-in for Minecraft's WallBlock (net.minecraft.world.level.block): only the members Hoarfrost and the host use.
package net.minecraft.world.level.block;

/** A lone wall post (no connections). */
public class WallBlock extends FenceBlock {
    public WallBlock(Properties properties) { super(properties, 4, 12); }
}
