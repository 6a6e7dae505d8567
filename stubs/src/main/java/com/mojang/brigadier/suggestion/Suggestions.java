// Stand-in for Brigadier's Suggestions: the sorted completions offered for a partial line.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> suggestions;

    /**
     * Unlike Brigadier's, no text range is kept; only the deduplicated, case-insensitively sorted
     * list is stored.
     */
    public Suggestions(Collection<Suggestion> suggestions) {
        this.suggestions = suggestions.stream().distinct()
                .sorted((a, b) -> a.getText().compareToIgnoreCase(b.getText())).toList();
    }

    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    @Override
    public String toString() {
        return suggestions.toString();
    }
}
