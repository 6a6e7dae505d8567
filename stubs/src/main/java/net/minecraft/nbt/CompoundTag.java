// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt): only the members Hoarfrost and the host use.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    /** Values are String, Integer, Long, Float, Double, Boolean (kept as a byte in vanilla) or CompoundTag. */
    final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public Tag put(String key, Tag tag) { Object old = values.put(key, tag); return old instanceof Tag t ? t : null; }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public long getLong(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public boolean contains(String key) { return values.containsKey(key); }
    public boolean contains(String key, int type) {
        Object v = values.get(key);
        return switch (type) {
            case TAG_STRING -> v instanceof String;
            case TAG_COMPOUND -> v instanceof CompoundTag;
            case TAG_ANY_NUMERIC -> v instanceof Number;
            case TAG_INT -> v instanceof Integer;
            case TAG_LONG -> v instanceof Long;
            case TAG_FLOAT -> v instanceof Float;
            case TAG_DOUBLE -> v instanceof Double;
            // Any other type id, such as a byte or list, counts here whenever the key exists,
            // whereas Minecraft requires the stored tag to have exactly that type.
            default -> v != null;
        };
    }
    public void remove(String key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
