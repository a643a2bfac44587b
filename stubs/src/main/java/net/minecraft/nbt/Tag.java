// Stand-in for Minecraft: a value in a named binary tree (NBT).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_STRING = 8, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;

    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    default String getAsString() { return toString(); }

    static Tag read(byte id, DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(8);
        return switch (id) {
            case TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case TAG_INT -> IntTag.valueOf(in.readInt());
            case TAG_LONG -> LongTag.valueOf(in.readLong());
            case TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case TAG_STRING -> { String s = in.readUTF(); accounter.accountBytes(2L * s.length()); yield StringTag.valueOf(s); }
            case TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                accounter.accountBytes(4L * a.length);
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield new IntArrayTag(a);
            }
            case TAG_COMPOUND -> CompoundTag.readBody(in, accounter);
            // Short, byte array, list and long array tags fail here, though Minecraft reads them.
            default -> throw new IOException("Unknown tag type " + id);
        };
    }
}
