package com.obrolio.jamiebingo.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** JSON lists shipped on the mod's classpath. */
public final class JsonResourceUtil {
    private JsonResourceUtil() {}

    /**
     * The list in the resource; empty for a JSON null. Throws when the resource (named by what in
     * the message, e.g. "item list") is missing or cannot be read.
     */
    public static <T> List<T> readList(String resource, TypeToken<List<T>> type, String what) {
        try (InputStream in = JsonResourceUtil.class.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("Missing " + what + " " + resource);
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                List<T> items = new Gson().fromJson(reader, type.getType());
                return items == null ? List.of() : items;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + what + " " + resource, e);
        }
    }
}
