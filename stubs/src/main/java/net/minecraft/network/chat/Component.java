// Stand-in for the host interface net.minecraft.network.chat.Component, not the real one: text with
// siblings and chat formatting, no rendering.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();

    List<Component> getSiblings();

    List<ChatFormatting> getFormatting();

    default String getString() {
        StringBuilder text = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    /**
     * The copy takes over the formatting list but not a Style set through
     * withStyle(UnaryOperator), which the host's copy keeps.
     */
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        for (ChatFormatting f : getFormatting()) copy.withStyle(f);
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text == null ? "null" : text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
