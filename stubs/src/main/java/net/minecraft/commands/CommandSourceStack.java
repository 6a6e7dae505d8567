// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands): who runs a command, where, with what rights;
// replies go to an output sink set by whoever creates it (the host prints or records them).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final Entity entity;
    private Consumer<Component> output;

    /** entity may be null (console, command block); permissionLevel 0 = player, 2 = gamemaster, 4 = owner/console. */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel,
                              String textName, Entity entity, Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.entity = entity;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** allowLogging would also tell other operators; here the reply just goes to the sink. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
