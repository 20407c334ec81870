// Stand-in for the host class net.minecraft.nbt.NbtIo, not the real one: gzip-compressed tag files.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    /**
     * The accounter is ignored by both readers, so nothing limits input size, unlike the host,
     * which fails once the accounter's quota is used up.
     */
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            if (in.readByte() != 10) throw new IOException("root tag must be a compound");
            in.readUTF();
            return CompoundTag.read(in);
        }
    }

    public static CompoundTag readCompressed(java.io.InputStream stream, NbtAccounter accounter) throws IOException {
        DataInputStream in = new DataInputStream(new GZIPInputStream(stream));
        if (in.readByte() != 10) throw new IOException("root tag must be a compound");
        in.readUTF();
        return CompoundTag.read(in);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            out.writeByte(10);
            out.writeUTF("");
            tag.write(out);
        }
    }

    /** Writes the tag gzip-compressed to the stream (the layout of writeCompressed to a file) and closes it. */
    public static void writeCompressed(CompoundTag tag, java.io.OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(stream))) {
            out.writeByte(10);
            out.writeUTF("");
            tag.write(out);
        }
    }
}
