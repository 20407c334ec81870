// Stand-in for the host class net.minecraft.network.chat.contents.TranslatableContents, not the real one.
// The stand-in has no language files: the text of a translatable component is its key and arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final List<Object> args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = Arrays.asList(args);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String text() {
        if (args.isEmpty()) return key;
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) text.append(' ').append(arg instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(arg));
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents other && other.key.equals(key) && other.args.equals(args);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
