// Stand-in for Minecraft's LightningBolt (net.minecraft.world.entity): only the members Hoarfrost and the host use.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** A lightning strike: {@code new LightningBolt(level)} at setPos, added with addFreshEntity/addEntity; lights the client sky and goes. */
public class LightningBolt extends Entity {
    private int life = 2;
    @Nullable private ServerPlayer cause;

    public LightningBolt(Level level) { super(level, 0F, 0F); }

    @Nullable public ServerPlayer getCause() { return cause; }

    @Override public void tick() {
        if (level().isClientSide()) level().setSkyFlashTime(2);
        if (--life < 0) discard();
    }
}
