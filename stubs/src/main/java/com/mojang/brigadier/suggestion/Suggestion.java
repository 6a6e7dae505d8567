// Stand-in for Brigadier's Suggestion: one completion replacing the input from a start position.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String getText) {
    @Override
    public String toString() {
        return getText;
    }
}
