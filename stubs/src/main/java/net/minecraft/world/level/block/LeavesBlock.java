// Stand-in for Minecraft's LeavesBlock (net.minecraft.world.level.block): only the members Hoarfrost and the host use.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) { super(properties.noOcclusion()); }
}
