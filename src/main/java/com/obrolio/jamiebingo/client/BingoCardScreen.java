/*
 * Draws the synced card full screen and lets a creative player complete a slot by clicking it. A
 * client tick listener opens the screen when the card key is pressed and no other screen is open,
 * and the same key closes it again. Drawing and hit-testing both call layout with the card size,
 * so the cells that are clicked are the cells that were drawn. In Drop Slots mode both go to
 * ClientDropSlots with the same width and height instead. Each frame reads cell state (completion,
 * owner, quest progress, highlight) from the client stores, so a sync shows up on the next frame
 * without rebuilding the screen.
 */
package com.obrolio.jamiebingo.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.screen.ScreenTooltipUtil;
import com.obrolio.jamiebingo.dropslots.ClientDropSlots;
import com.obrolio.jamiebingo.dropslots.DropSlotsState;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketCreativeCompleteSlot;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The fullscreen card, shown and hidden with ClientKeybinds.TOGGLE_FULLSCREEN_CARD: the synced card
 * as a grid (completed slots shaded, quest progress, tooltips), or the Drop Slots board in that mode.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo", value = Dist.CLIENT)
public final class BingoCardScreen extends Screen {
    /**
     * Pixels between cells: layout takes it off the fitted cell size, then adds it back between
     * cells when it works out the total extent.
     */
    private static final int GAP = 2;

    public BingoCardScreen() {
        super(Component.literal("Bingo Card"));
    }

    /** Opens the card when the key was pressed in the world. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = ClientMinecraftUtil.getMinecraft();
        if (mc == null || mc.player == null) return;
        // consumeClick drains every press queued this tick, but only the first opens a screen,
        // because after it getScreen is no longer null.
        while (ClientKeybinds.TOGGLE_FULLSCREEN_CARD.consumeClick()) {
            if (ClientMinecraftUtil.getScreen(mc) == null) ClientMinecraftUtil.setScreen(mc, new BingoCardScreen());
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the card is open.
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The card key closes the screen from inside it, and all other keys go to Screen's own
        // handling.
        if (ClientKeybinds.TOGGLE_FULLSCREEN_CARD.isActiveAndMatches(InputConstants.getKey(event))) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    private static boolean dropSlots() {
        return ClientGameState.winCondition == WinCondition.DROP_SLOTS;
    }

    /** The card centred on the screen at the fullscreen layout's size and position. */
    private ClientCardLayoutSettings.LayoutResult layout(int size) {
        ClientCardLayoutSettings.load();
        ClientCardLayoutSettings.LayoutConfig config = ClientCardLayoutSettings.fullscreen.resolveLayout(size);
        // Worked example: a 400x300 screen with a 5x5 card gives min(380/5, 258/5) = min(76, 51) =
        // 51, less GAP = 49 as the largest cell that fits.
        int fit = Math.max(1, Math.min((width - 20) / size, (height - 42) / size) - GAP);
        // The cell is at most 48 times the scale (the scale floored at 0.1) and never more than
        // fit. With scale 1 and fit 49 that is 48, so total = 5*50-2 = 248, centred at (76, 26).
        int box = Math.max(1, Math.min(fit, (int) (Math.min(48, fit) * Math.max(0.1F, config.scale))));
        int total = size * (box + GAP) - GAP;
        // A custom position is used exactly as stored, with no clamping to the screen.
        int x = config.customPosition ? config.x : (width - total) / 2;
        int y = config.customPosition ? config.y : (height - total) / 2;
        return new ClientCardLayoutSettings.LayoutResult(x, y, box, GAP, total, total);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The dim backdrop is filled before super so the screen's widgets render on top of it.
        g.fill(0, 0, width, height, 0xC0101A27);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (dropSlots()) {
            ClientDropSlots.draw(g, width, height, true);
            ClientDropSlots.tooltip(g, width, height, mouseX, mouseY);
            return;
        }
        BingoCard card = ClientCardData.getCard();
        // A missing or zero-size card shows only the centred message, with no title and no
        // tooltip.
        if (card == null || card.getSize() <= 0) {
            String text = "No card yet";
            g.text(font, text, (width - font.width(text)) / 2, height / 2 - 4, 0xFFE2EDF7, true);
            return;
        }
        int size = card.getSize();
        ClientCardLayoutSettings.LayoutResult l = layout(size);
        g.text(font, getTitle().getString(), l.startX, l.startY - 12, 0xFFE2EDF7, true);
        BingoSlot hovered = null;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                BingoSlot slot = card.getSlot(x, y);
                int cx = l.startX + x * (l.boxSize + l.gap), cy = l.startY + y * (l.boxSize + l.gap);
                g.fill(cx, cy, cx + l.boxSize, cy + l.boxSize, 0xFF172B3C);
                // An empty cell still gets its dark background but cannot be hovered or clicked.
                if (slot == null) continue;
                drawSlot(g, slot, cx, cy, l.boxSize);
                if (mouseX >= cx && mouseX < cx + l.boxSize && mouseY >= cy && mouseY < cy + l.boxSize) hovered = slot;
            }
        }
        if (hovered == null) return;
        List<Component> lines = new ArrayList<>();
        // "Completed" goes in first: quest tooltips append it after their own text, and item
        // tooltips push the name above it with addFirst.
        if (ClientProgressData.isCompleted(hovered.getId())) lines.add(Component.literal("Completed"));
        if (hovered.getId().startsWith("quest.")) {
            renderQuestTooltip(g, font, hovered, lines, mouseX, mouseY, width, height);
        } else {
            // An item with no name falls back to its id.
            lines.addFirst(Component.literal(hovered.getName() == null ? hovered.getId() : hovered.getName()));
            ScreenTooltipUtil.drawComponentTooltip(g, font, lines, mouseX, mouseY, width, height, Math.min(280, width - 24));
        }
    }

    /** A click of a player in creative completes the slot under the mouse (a card test). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Minecraft mc = ClientMinecraftUtil.getMinecraft();
        String id = slotAt(event.x(), event.y());
        // Without a player, outside creative, or off every slot, the click falls through to the
        // default handling.
        if (mc == null || mc.player == null || !mc.player.isCreative() || id == null) return super.mouseClicked(event, doubleClick);
        // Only a request is sent; the cell turns completed once the server syncs progress back.
        NetworkHandler.sendToServer(new PacketCreativeCompleteSlot(id));
        return true;
    }

    /** The id of the slot (in Drop Slots the tile) at the point, or null. */
    private String slotAt(double mouseX, double mouseY) {
        if (dropSlots()) {
            DropSlotsState.Tile tile = ClientDropSlots.hit(width, height, mouseX, mouseY);
            return tile == null ? null : tile.id;
        }
        BingoCard card = ClientCardData.getCard();
        if (card == null || card.getSize() <= 0) return null;
        // Uses the same layout call as drawing, so a click maps to the cell drawn at that point.
        ClientCardLayoutSettings.LayoutResult l = layout(card.getSize());
        for (int y = 0; y < card.getSize(); y++) {
            for (int x = 0; x < card.getSize(); x++) {
                BingoSlot slot = card.getSlot(x, y);
                int cx = l.startX + x * (l.boxSize + l.gap), cy = l.startY + y * (l.boxSize + l.gap);
                if (slot != null && mouseX >= cx && mouseX < cx + l.boxSize && mouseY >= cy && mouseY < cy + l.boxSize) return slot.getId();
            }
        }
        return null;
    }

    private static void drawSlot(GuiGraphicsExtractor g, BingoSlot slot, int x, int y, int box) {
        String id = slot.getId();
        ClientHudEvents.drawIcon(g, slot, x, y, box);
        int max = ClientQuestProgressData.getMax(id);
        // The bar shows only for unfinished quests whose maximum is known. For example, progress 3
        // of 4 gives a fraction of 0.75, clamped into 0..1.
        if (id.startsWith("quest.") && max > 0 && !ClientProgressData.isCompleted(id)) {
            renderQuestProgress(g, x, y, box, Math.clamp(ClientQuestProgressData.getProgress(id) / (float) max, 0, 1), 0x71DCE8);
        }
        // The translucent green shade goes over the icon and the progress bar, so a completed slot
        // still shows through it.
        if (ClientProgressData.isCompleted(id)) g.fill(x, y, x + box, y + box, 0x7040C060);
        DyeColor owner = ClientProgressData.getOwnerColor(id);
        // The owner stripe is the bottom 2 px, drawn in the dye's text colour made fully opaque.
        if (owner != null) g.fill(x, y + box - 2, x + box, y + box, 0xFF000000 | owner.getTextColor());
        if (ClientHighlightedSlots.isHighlighted(id)) {
            // The highlight is a 1 px frame made of four edge fills, so the cell inside stays
            // visible.
            int c = 0xFFFFDF65;
            g.fill(x, y, x + box, y + 1, c);
            g.fill(x, y + box - 1, x + box, y + box, c);
            g.fill(x, y, x + 1, y + box, c);
            g.fill(x + box - 1, y, x + box, y + box, c);
        }
    }

    /** A progress bar across the top of a quest cell; rgb is the bar colour without alpha. */
    public static void renderQuestProgress(GuiGraphicsExtractor g, int x, int y, int cell, float progress, int rgb) {
        // The bar height is a twelfth of the cell, at least 2 px; a 48 px cell gives a 4 px bar
        // with a 46 px inner width.
        int barHeight = Math.max(2, cell / 12);
        int inner = Math.max(1, cell - 2);
        g.fill(x + 1, y + 1, x + 1 + inner, y + 1 + barHeight, 0xA0000000);
        // For a 46 px bar at 0.75, round(34.5) = 35 px are filled; at 0 only the dark track is
        // drawn.
        int filled = Math.round(inner * Math.clamp(progress, 0F, 1F));
        // rgb is masked to 24 bits and given full alpha, so any alpha bits passed in are ignored.
        if (filled > 0) g.fill(x + 1, y + 1, x + 1 + filled, y + 1 + barHeight, 0xFF000000 | (rgb & 0xFFFFFF));
    }

    /** A quest's tooltip: its name, description and hint, then the given lines. */
    public static void renderQuestTooltip(GuiGraphicsExtractor g, Font font, BingoSlot slot, List<Component> extraLines,
                                          int mouseX, int mouseY, int screenWidth, int screenHeight) {
        QuestDefinition quest = QuestDatabase.getQuestById(slot.getId());
        List<Component> lines = new ArrayList<>();
        // The name comes from the quest, else from the slot, and a blank result falls back to the
        // slot id.
        String name = quest != null && quest.name != null ? quest.name : slot.getName();
        lines.add(Component.literal(name == null || name.isBlank() ? slot.getId() : name));
        if (quest != null && quest.description != null && !quest.description.isBlank()) lines.add(Component.literal(quest.description));
        if (quest != null && quest.extra != null && !quest.extra.isBlank()) lines.add(Component.literal(quest.extra));
        if (extraLines != null) lines.addAll(extraLines);
        // Tooltip text wraps at 280 px, or at the screen width less 24 on narrow screens.
        ScreenTooltipUtil.drawComponentTooltip(g, font, lines, mouseX, mouseY, screenWidth, screenHeight, Math.min(280, screenWidth - 24));
    }
}
