/*
 * Adds a rarity line with its point value to item tooltips while rarity scoring is active. That
 * holds in card-swap mode with rarity enabled, or in unique mode with rarity integration.
 * Client-synced flags are checked first, then, in singleplayer, the integrated server's game data.
 * The slot id comes from the stack's custom tag or else its registry id. Rarity is looked up from
 * the resolved slot, then the raw item database, then a card-swap default for "minecraft:" ids. An
 * "impossible" result suppresses the line.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.ItemDefinition;
import com.obrolio.jamiebingo.bingo.BingoRarityValues;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.SlotResolver;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.ItemDatabase;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.ItemStackComponentUtil;
import com.obrolio.jamiebingo.util.NbtUtil;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClientCardSwapTooltipEvents {

    private ClientCardSwapTooltipEvents() {}

    /**
     * Any early return leaves the tooltip unchanged. Points come from BingoRarityValues.baseValue
     * for the trimmed rarity.
     */
    public static void onItemTooltip(ItemTooltipEvent event) {
        if (event == null) return;
        if (!isRarityTooltipActive()) return;
        
        ItemStack stack = event.getItemStack();
        if (stack == null || stack.isEmpty()) return;
        
        String slotId = slotIdFromStack(stack);
        if (slotId == null || slotId.isBlank()) return;
        
        String rarity = rarityForSlotId(slotId);
        if (rarity == null || rarity.isBlank() || "impossible".equalsIgnoreCase(rarity)) return;

        rarity = rarity.trim();
        int points = BingoRarityValues.baseValue(rarity);
        event.getToolTip().add(ComponentUtil.literal("Rarity: " + displayRarity(rarity) + " (" + points + " pts)")
            .withStyle(rarityStyle(rarity)));
    }

    /**
     * Checks only the card-swap flags; rarityForSlotId also uses this to decide on the "common"
     * default.
     */
    private static boolean isCardSwapRarityTooltipActive() {
        return ClientGameState.winCondition == WinCondition.CARD_SWAP
            && ClientGameState.cardSwapRarityModeEnabled;
    }

    private static boolean isRarityTooltipActive() {
        // Check client-synced states first
        if (isCardSwapRarityTooltipActive()) return true;
        if (ClientGameState.winCondition == WinCondition.UNIQUE
            && ClientGameState.uniqueRarityIntegrationEnabled) return true;
        
        // In singleplayer, fall back to the integrated server's game data
        Minecraft mc = Minecraft.getInstance();
        // The server fallback is reached only when neither client-synced mode is on and a
        // singleplayer server exists; otherwise no tooltip line is added.
        IntegratedServer server = (mc == null) ? null : mc.getSingleplayerServer();
        if (server != null) {
            BingoGameData data = BingoGameData.get(server);
            if (data != null) {
                return (data.winCondition == WinCondition.CARD_SWAP && data.cardSwapRarityModeEnabled)
                    || (data.winCondition == WinCondition.UNIQUE && data.uniqueRarityIntegrationEnabled);
            }
        }
        
        return false;
    }

    private static String slotIdFromStack(ItemStack stack) {
        CompoundTag tag = ItemStackComponentUtil.getCustomDataTag(stack);
        // A slot id stored in this custom-data key takes priority over the item's own registry id.
        String slotId = NbtUtil.getString(tag, "JamieBingoCardSwapSlotId", "");
        if (slotId != null && !slotId.isBlank()) return slotId;
        Identifier key = ForgeRegistries.ITEMS.getKey(stack.getItem());
        return key == null ? "" : key.toString();
    }

    private static String rarityForSlotId(String slotId) {
        // A blank or "impossible" slot rarity falls through. The value returned here is untrimmed,
        // and onItemTooltip trims it.
        BingoSlot slot = SlotResolver.resolveSlot(slotId);
        String rarity = slot == null ? "" : slot.getRarity();
        String normalized = rarity == null ? "" : rarity.trim().toLowerCase(Locale.ROOT);
        if (!normalized.isBlank() && !"impossible".equals(normalized)) {
            return rarity;
        }

        // The database is loaded before the raw lookup by the same slot id.
        ItemDatabase.load();
        ItemDefinition raw = ItemDatabase.getRawById(slotId);
        if (raw != null && raw.rarity() != null && !raw.rarity().isBlank()) {
            String rawRarity = raw.rarity().trim();
            if (!rawRarity.equalsIgnoreCase("impossible")) {
                return rawRarity;
            }
        }

        // Only in card-swap mode, vanilla ids that still have no rarity count as common. Otherwise
        // "impossible" makes the caller skip the line.
        if (isCardSwapRarityTooltipActive() && slotId != null && slotId.startsWith("minecraft:")) {
            return "common";
        }

        return "impossible";
    }

    /**
     * Lowercases and capitalises the first letter, so " LEGENDARY " becomes "Legendary". Blank
     * input gives "Unknown".
     */
    private static String displayRarity(String rarity) {
        String safe = rarity == null ? "" : rarity.trim().toLowerCase(Locale.ROOT);
        if (safe.isBlank()) return "Unknown";
        return Character.toUpperCase(safe.charAt(0)) + safe.substring(1);
    }

    /**
     * Unrecognised rarities are shown in white.
     */
    private static ChatFormatting rarityStyle(String rarity) {
        String safe = rarity == null ? "" : rarity.trim().toLowerCase(Locale.ROOT);
        return switch (safe) {
            case "common" -> ChatFormatting.GRAY;
            case "uncommon" -> ChatFormatting.GREEN;
            case "rare" -> ChatFormatting.AQUA;
            case "epic" -> ChatFormatting.LIGHT_PURPLE;
            case "legendary" -> ChatFormatting.GOLD;
            case "mythic" -> ChatFormatting.RED;
            default -> ChatFormatting.WHITE;
        };
    }
}
