// Stand-in for Minecraft's SharedSuggestionProvider (net.minecraft.commands): only the static suggest helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> strings, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        for (String s : strings) {
            if (matchesSubStr(remaining, s.toLowerCase(Locale.ROOT))) builder.suggest(s);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> strings, SuggestionsBuilder builder) {
        return suggest(strings::iterator, builder);
    }

    /** True when input starts the text or starts one of its '_'-separated parts, as in Minecraft. */
    static boolean matchesSubStr(String input, String text) {
        for (int i = 0; !text.startsWith(input, i); i++) {
            i = text.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }
}
