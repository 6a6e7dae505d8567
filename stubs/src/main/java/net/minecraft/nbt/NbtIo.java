// Stand-in for Minecraft's NbtIo (net.minecraft.nbt): only the members Hoarfrost and the host use.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Writes compound tags as a small typed binary format (not vanilla's NBT layout). */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(tmp))) {
            write(tag, out);
        }
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return read(in);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeInt(tag.values.size());
        for (Map.Entry<String, Object> e : tag.values.entrySet()) {
            out.writeUTF(e.getKey());
            switch (e.getValue()) {
                case String s -> { out.writeByte(Tag.TAG_STRING); out.writeUTF(s); }
                case Integer i -> { out.writeByte(Tag.TAG_INT); out.writeInt(i); }
                case Long l -> { out.writeByte(Tag.TAG_LONG); out.writeLong(l); }
                case Float f -> { out.writeByte(Tag.TAG_FLOAT); out.writeFloat(f); }
                case Double d -> { out.writeByte(Tag.TAG_DOUBLE); out.writeDouble(d); }
                // Booleans keep their own type here, written under id 1 and read back as Boolean,
                // where Minecraft would hold a byte tag.
                case Boolean b -> { out.writeByte(1); out.writeBoolean(b); }
                case CompoundTag c -> { out.writeByte(Tag.TAG_COMPOUND); write(c, out); }
                default -> throw new IOException("Cannot write " + e.getValue());
            }
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            byte type = in.readByte();
            tag.values.put(key, switch (type) {
                case Tag.TAG_STRING -> in.readUTF();
                case Tag.TAG_INT -> in.readInt();
                case Tag.TAG_LONG -> in.readLong();
                case Tag.TAG_FLOAT -> in.readFloat();
                case Tag.TAG_DOUBLE -> in.readDouble();
                case 1 -> in.readBoolean();
                case Tag.TAG_COMPOUND -> read(in);
                default -> throw new IOException("Unknown tag type " + type);
            });
        }
        return tag;
    }
}
