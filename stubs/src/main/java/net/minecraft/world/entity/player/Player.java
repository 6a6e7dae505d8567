// Stand-in for Minecraft's Player (net.minecraft.world.entity.player): only the members Hoarfrost and the host use.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** A player: 0.6 x 1.8, eyes at 1.62, steps up 0.6. */
public abstract class Player extends Entity {
    private final Abilities abilities = new Abilities();

    protected Player(Level level) { super(level, 0.6F, 1.8F); }

    public Abilities getAbilities() { return abilities; }
    @Override public float getEyeHeight() { return 1.62F; }
    @Override public float maxUpStep() { return 0.6F; }
}
