package com.obrolio.jamiebingo.bingo;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.NbtUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * A card seed: the game settings and the cards of a game packed into one text ("JBC1-" and the
 * URL-safe Base64 of the gzip-compressed tag), so another server can start the very same game.
 */
public final class CardSeedCodec {
    private static final String PREFIX = "JBC1-";

    private CardSeedCodec() {
    }

    /** The settings tag (see SettingsSeedCodec.createSettingsTag) and the cards; null cards are left out. */
    public static String encode(CompoundTag settings, List<BingoCard> cards) {
        CompoundTag root = new CompoundTag();
        NbtUtil.putTag(root, "Settings", settings == null ? new CompoundTag() : settings.copy());
        ListTag list = new ListTag();
        if (cards != null) {
            for (BingoCard card : cards) {
                if (card != null) {
                    list.add(BingoGameData.writeCard(card));
                }
            }
        }
        NbtUtil.putTag(root, "Cards", list);
        return PREFIX + toText(root);
    }

    /** The settings and cards of a seed, or null when the text is not a card seed or holds no card. */
    public static SeedData decode(String seed) {
        if (seed == null || !seed.trim().startsWith(PREFIX)) {
            return null;
        }
        CompoundTag root = fromText(seed.trim().substring(PREFIX.length()));
        if (root == null) {
            return null;
        }
        List<BingoCard> cards = new ArrayList<>();
        ListTag list = root.getListOrEmpty("Cards");
        for (int i = 0; i < list.size(); i++) {
            BingoCard card = BingoGameData.readCard(list.getCompoundOrEmpty(i));
            if (card != null) {
                cards.add(card);
            }
        }
        if (cards.isEmpty()) {
            return null;
        }
        return new SeedData(root.getCompoundOrEmpty("Settings"), List.copyOf(cards));
    }

    static String toText(CompoundTag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.writeCompressed(tag, bytes);
        } catch (IOException e) {
            throw new IllegalStateException("Could not pack a seed", e);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
    }

    /** The tag packed by toText, or null when the text is not such a tag. */
    static CompoundTag fromText(String text) {
        try {
            return NbtIo.readCompressed(new ByteArrayInputStream(Base64.getUrlDecoder().decode(text)), NbtAccounter.unlimitedHeap());
        } catch (IOException | RuntimeException malformed) {
            return null;
        }
    }

    /** The settings tag of a seed and its cards (at least one). */
    public record SeedData(CompoundTag settings, List<BingoCard> cards) {
    }
}
