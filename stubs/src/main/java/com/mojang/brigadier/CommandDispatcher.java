// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses and runs typed lines, completes partial ones.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    // Worded as Minecraft shows Brigadier's built-in errors to players.
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Brigadier also follows redirects and forks and adds up their results; nodes here have
     * neither, so at most one command runs.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.input();
        if (parse.cursor() < input.length()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (parse.path().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(at(input, parse.cursor()));
        }
        Command<S> command = parse.path().isEmpty() ? null : parse.path().getLast().node().getCommand();
        if (command == null) throw UNKNOWN_COMMAND.createWithContext(at(input, parse.cursor()));
        return command.run(new CommandContext<>(parse.source(), input, parse.arguments()));
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), source, List.of(), Map.of());
    }

    /**
     * Brigadier collects every child that parses and sorts them, putting first those that read to
     * the end and then those without errors; here the first child that reaches the end without
     * errors returns at once, and otherwise the one that read furthest wins.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
                                       List<ParseResults.Step<S>> path, Map<String, Object> args) {
        int start = reader.getCursor();
        String input = reader.getString();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevantNodes(node, reader)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
                if (value == null) continue;
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            int end = reader.getCursor();
            List<ParseResults.Step<S>> childPath = new ArrayList<>(path);
            childPath.add(new ParseResults.Step<>(child, start, end));
            Map<String, Object> childArgs = args;
            if (child instanceof ArgumentCommandNode<S, ?>) {
                childArgs = new LinkedHashMap<>(args);
                childArgs.put(child.getName(), value);
            }
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, source, childPath, childArgs);
            } else {
                result = new ParseResults<>(input, source, childPath, childArgs, end, Map.of());
            }
            if (result.getExceptions().isEmpty() && result.cursor() == input.length()) return result;
            if (best == null || result.cursor() > best.cursor()) best = result;
        }
        if (best != null && (best.cursor() > start || errors.isEmpty())) return best;
        return new ParseResults<>(input, source, path, args, start, errors);
    }

    /** A literal matching the next word wins over every argument at the same level, as in Brigadier. */
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode<S>) return List.of(literal);
        return node.getChildren().stream().filter(c -> c instanceof ArgumentCommandNode<S, ?>).toList();
    }

    /** Completions for the word under the end of the parsed line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        // Brigadier also offers an overload that takes a cursor; here completion always happens at
        // the end of the input.
        String input = parse.input();
        int cursor = input.length();
        CommandNode<S> parent = root;
        int start = -1;
        for (ParseResults.Step<S> step : parse.path()) {
            if (step.start() <= cursor && cursor <= step.end()) {
                start = step.start();
                break;
            }
            parent = step.node();
        }
        if (start < 0) start = parse.path().isEmpty() ? 0 : Math.min(cursor, parse.path().getLast().end() + 1);
        CommandContext<S> context = new CommandContext<>(parse.source(), input, parse.arguments());
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source())) continue;
            try {
                // Each provider's future is joined here in turn, whereas Brigadier waits on all of
                // them together and merges their results.
                all.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
            } catch (CommandSyntaxException ignored) {
                // A failing provider offers nothing, as in Brigadier.
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(all));
    }

    private static StringReader at(String input, int cursor) {
        StringReader reader = new StringReader(input);
        reader.setCursor(cursor);
        return reader;
    }
}
