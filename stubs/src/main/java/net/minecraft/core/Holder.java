// Stand-in for Minecraft's Holder (net.minecraft.core): only the members Hoarfrost and the host use.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean is(TagKey<T> tag) { return false; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}

    /** A registered value with the tags it belongs to. */
    final class Reference<T> implements Holder<T> {
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(T value) { this.value = value; }

        @Override public T value() { return value; }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        public Stream<TagKey<T>> tags() { return tags.stream(); }
        /** Adds this value to the given tags. */
        public void bindTags(Collection<TagKey<T>> more) { tags.addAll(more); }
    }
}
