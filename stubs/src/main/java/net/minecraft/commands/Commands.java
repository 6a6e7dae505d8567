// Stand-in for Minecraft's Commands (net.minecraft.commands): the server's dispatcher, node helpers and line runner.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Runs a typed line (leading '/' optional) as the game does: failures go to the source as the player sees them,
     * the message and then the line up to the error with "<--[HERE]". Returns the command's result, 0 on failure.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent context = Component.literal(cursor > 10 ? "..." : "")
                        .append(e.getInput().substring(Math.max(0, cursor - 10)))
                        .append(Component.translatableWithFallback("command.context.here", "<--[HERE]"));
                source.sendFailure(context);
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.translatableWithFallback("command.failed",
                    "An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    /** The completions the game's chat box would offer for a partial line (leading '/' optional). */
    public List<String> complete(CommandSourceStack source, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, source)).join().getList().stream()
                .map(s -> s.getText()).toList();
    }
}
