package com.obrolio.jamiebingo.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public final class FriendlyByteBufUtil {
    private FriendlyByteBufUtil() {}

    /**
     * Writes the string as a var-int byte length followed by its UTF-8 bytes (the layout of
     * writeUtf), without writeUtf's 32767-character cap. Null is written as "".
     */
    public static void writeString(FriendlyByteBuf buf, String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        buf.writeVarInt(bytes.length);
        for (byte b : bytes) {
            buf.writeByte(b);
        }
    }

    /**
     * Reads a string written by writeString. Throws when it is longer than maxLength characters
     * (or its byte length could not hold at most maxLength characters).
     */
    public static String readString(FriendlyByteBuf buf, int maxLength) {
        int max = Math.max(0, maxLength);
        int byteLength = buf.readVarInt();
        long maxBytes = (long) max * 3L;
        if (byteLength < 0 || byteLength > maxBytes) {
            throw new IllegalArgumentException("String too long: " + byteLength + " bytes (max " + max + " characters)");
        }
        if (byteLength > buf.readableBytes()) {
            throw new IllegalArgumentException("String length " + byteLength + " exceeds the remaining " + buf.readableBytes() + " bytes");
        }
        byte[] bytes = new byte[byteLength];
        for (int i = 0; i < byteLength; i++) {
            bytes[i] = buf.readByte();
        }
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > max) {
            throw new IllegalArgumentException("String too long: " + value.length() + " characters (max " + max + ")");
        }
        return value;
    }

    public static void writeUUID(FriendlyByteBuf buf, UUID id) {
        buf.writeUUID(id == null ? new UUID(0L, 0L) : id);
    }

    public static UUID readUUID(FriendlyByteBuf buf) {
        return buf.readUUID();
    }
}
