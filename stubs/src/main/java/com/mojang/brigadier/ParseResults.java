// Stand-in for Brigadier's ParseResults: how far a typed line was read into the command tree.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/** path: the nodes matched in order with their text ranges; cursor: where reading stopped. */
public record ParseResults<S>(String input, S source, List<Step<S>> path, Map<String, Object> arguments, int cursor,
                              Map<CommandNode<S>, CommandSyntaxException> getExceptions) {
    public record Step<S>(CommandNode<S> node, int start, int end) {
    }
}
