// Stand-in for the host class net.minecraft.network.chat.MutableComponent, not the real one.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formatting = new ArrayList<>();

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    private Style style = Style.EMPTY;

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /**
     * Formatting codes go to their own list and leave style unchanged, while the host folds them
     * into the Style.
     */
    public MutableComponent withStyle(ChatFormatting... styles) {
        formatting.addAll(List.of(styles));
        return this;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public List<ChatFormatting> getFormatting() {
        return formatting;
    }

    @Override
    public String toString() {
        return getString();
    }
}
