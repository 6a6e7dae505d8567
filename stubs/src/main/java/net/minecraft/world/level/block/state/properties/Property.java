// Stand-in for Minecraft's Property (net.minecraft.world.level.block.state.properties): only the members Hoarfrost and the host use.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) { this.name = name; this.type = type; }

    public String getName() { return name; }
    public Class<T> getValueClass() { return type; }
    public abstract List<T> getPossibleValues();
    public String getName(T value) { return String.valueOf(value); }
    @Override public String toString() { return name; }
}
