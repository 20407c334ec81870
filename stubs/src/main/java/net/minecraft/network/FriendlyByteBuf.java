// Stand-in for the host class net.minecraft.network.FriendlyByteBuf, not the real one: a growable byte
// buffer with a read index, using the host's encodings (VarInt-prefixed UTF-8 strings with length limits).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private byte[] bytes = new byte[64];
    private int writeIndex;
    private int readIndex;

    public int readableBytes() {
        return writeIndex - readIndex;
    }

    private void put(int b) {
        if (writeIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writeIndex++] = (byte) b;
    }

    private int get() {
        if (readIndex >= writeIndex) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return bytes[readIndex++] & 0xFF;
    }

    public FriendlyByteBuf writeByte(int value) {
        put(value);
        return this;
    }

    public byte readByte() {
        return (byte) get();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        put(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return get() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) put(value >>> shift);
        return this;
    }

    /**
     * With fewer than four bytes left this throws after consuming them, while the host's Netty
     * buffer checks first and leaves the read index where it was; readLong, readFloat and
     * readDouble share this.
     */
    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) value = (value << 8) | get();
        return value;
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
        return this;
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            put((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        put(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, DEFAULT_MAX_STRING_LENGTH);
    }

    /**
     * A string that is too long throws IllegalArgumentException here, where the host throws
     * Netty's EncoderException; readUtf likewise throws IllegalStateException where the host
     * throws DecoderException.
     */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] utf = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(utf.length);
        for (byte b : utf) put(b);
        return this;
    }

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > (long) maxLength * 3 || length > readableBytes()) {
            throw new IllegalStateException("The received encoded string buffer length is not valid: " + length);
        }
        String value = new String(bytes, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string is longer than the maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

}
