package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.CardMilestones;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.render.QuestIconRenderer;
import com.obrolio.jamiebingo.dropslots.ClientDropSlots;
import com.obrolio.jamiebingo.quest.icon.QuestIconProvider;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The in-game HUD: the card at the top left with its completion effects (CardPresentation), the
 * live standings at the top right (ScoreboardPresentation), and the card announcements. Both
 * areas are reserved in ClientHudCollisionLayout for the frame. The game timer shows at the top
 * centre while the server keeps it visible.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo", value = Dist.CLIENT)
public final class ClientHudEvents {
    private static final int MARGIN = 4;

    private ClientHudEvents() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = ClientMinecraftUtil.getMinecraft();
        if (mc == null || mc.player == null) return;
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int width = g.guiWidth(), height = g.guiHeight();
        ClientHudCollisionLayout.beginFrame(width, height);
        BingoCard card = ClientCardData.getCard();
        List<ClientTeamScoreData.TeamEntry> entries = ClientTeamScoreData.getTeamsSorted();
        if (ClientGameState.winCondition == WinCondition.DROP_SLOTS) {
            // Drop Slots plays on its falling board instead of the card.
            ClientDropSlots.draw(g, width, height, false);
        } else if (card != null && card.getSize() > 0) drawCard(g, card, localTeam(entries, mc.player.getUUID()));
        if (!entries.isEmpty()) {
            int boxWidth = ScoreboardPresentation.contentWidth(mc.font, entries);
            int boxHeight = ScoreboardPresentation.contentHeight(entries);
            int left = width - boxWidth - MARGIN;
            g.fill(left, MARGIN, left + boxWidth, MARGIN + boxHeight, 0x90101A27);
            ScoreboardPresentation.draw(g, mc.font, entries, left, MARGIN, boxWidth, true);
            ClientHudCollisionLayout.reserve(left, MARGIN, boxWidth, boxHeight);
        }
        if (ClientGameState.timerVisible) {
            int seconds = Math.max(0, ClientGameState.timerSeconds);
            g.centeredText(mc.font, String.format("%d:%02d", seconds / 60, seconds % 60), width / 2, MARGIN, 0xFFFFFFFF);
        }
        CardPresentation.notice(g, width, height);
    }

    /** The team whose members include the local player, or null. */
    private static UUID localTeam(List<ClientTeamScoreData.TeamEntry> teams, UUID player) {
        for (ClientTeamScoreData.TeamEntry entry : teams) {
            if (entry.memberScores.containsKey(player)) return entry.teamId;
        }
        return null;
    }

    private static void drawCard(GuiGraphicsExtractor g, BingoCard card, UUID team) {
        int size = card.getSize();
        // 20 px cells up to a 5x5 card, smaller for bigger cards, never under 10 px.
        int cell = Math.max(10, Math.min(20, 100 / size));
        int advance = cell + 1;
        int total = size * advance - 1;
        Set<String> done = ClientProgressData.getCompleted();
        // The slots one completion away from a line (LINE) or the full card get the gold winning frame;
        // the client holds no per-slot contributor.
        CardPresentation.sync(team, done, Map.of(), CardMilestones.oneAway(CardPresentation.grid(card), done, ClientGameState.winCondition == WinCondition.LINE));
        DyeColor viewed = CardPresentation.viewedTeamColor(DyeColor.WHITE);
        g.fill(MARGIN - 2, MARGIN - 2, MARGIN + total + 2, MARGIN + total + 2, 0xC0101A27);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                BingoSlot slot = card.getSlot(x, y);
                if (slot == null) continue;
                int cx = MARGIN + x * advance, cy = MARGIN + y * advance;
                CardPresentation.panel(g, cx, cy, cell, 0x638498, 0x101A27);
                drawIcon(g, slot, cx, cy, cell);
                String id = slot.getId();
                CardPresentation.slot(g, id, cx, cy, cell,
                        ClientProgressData.isCompleted(id) ? null : ClientProgressData.getOwnerColor(id), false, false);
            }
        }
        CardPresentation.lines(g, card, Map.of(viewed, done), viewed, false, MARGIN, MARGIN, cell, advance, advance);
        ClientHudCollisionLayout.reserve(MARGIN - 2, MARGIN - 2, total + 4, total + 4);
    }

    /** The slot's icon inside a cell (also on the fullscreen card): the quest icon, or the item scaled to fit. */
    static void drawIcon(GuiGraphicsExtractor g, BingoSlot slot, int x, int y, int cell) {
        if (slot.getId().startsWith("quest.")) {
            QuestIconRenderer.renderQuestIcon(g, x + 1, y + 1, QuestIconProvider.iconFor(slot), cell - 2);
        } else {
            QuestIconRenderer.drawItem(g, ItemLookupUtil.stack(slot.getId()), x + 1, y + 1, cell - 2);
        }
    }
}
