package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.ban.DefaultContentBanManager.RarityChangeInfo;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketSetRarityOverride;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/**
 * The rarity changes in effect (as the Ban Manager last received and merged them), one row each.
 * Pressing a row steps that goal to the next rarity in the game's overrides on the server; stepping
 * back to the default rarity drops the override. The rows show what the server sends back (the
 * player's own preset file, which the Ban Manager lays over it, only adds rows).
 * Closing returns to the Ban Manager.
 */
public class RarityChangerScreen extends Screen {
    private static final List<String> TIERS = List.of("common", "uncommon", "rare", "epic", "legendary", "mythic", "impossible");
    private static final int ROW_HEIGHT = 22, ROWS = 8, ROW_WIDTH = 320;

    private final List<RarityChangeInfo> rows = new ArrayList<>();
    /** The changes the row labels were last built from. */
    private List<RarityChangeInfo> shown;
    private int page;

    public RarityChangerScreen() {
        super(ComponentUtil.literal("Rarity Changer"));
        rows.addAll(BanManagerScreen.latestRarityChanges());
    }

    @Override
    protected void init() {
        clearWidgets();
        shown = BanManagerScreen.latestServerRarityChanges();
        int x = (width - ROW_WIDTH) / 2, y = 40;
        int start = page * ROWS, end = Math.min(rows.size(), start + ROWS);
        for (int i = start; i < end; i++) {
            RarityChangeInfo row = rows.get(i);
            addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(label(row)), b -> step(row))
                    .pos(x, y + (i - start) * ROW_HEIGHT).size(ROW_WIDTH, 20).build());
        }
        int bottom = y + ROWS * ROW_HEIGHT + 8;
        Button previous = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Previous"), b -> changePage(-1)).pos(x, bottom).size(100, 20).build());
        Button next = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Next"), b -> changePage(1)).pos(x + 110, bottom).size(100, 20).build());
        previous.active = page > 0;
        next.active = page + 1 < pageCount();
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Close"), b -> onClose()).pos(x + ROW_WIDTH - 100, bottom).size(100, 20).build());
    }

    private void step(RarityChangeInfo row) {
        String current = currentRarity(row);
        int index = TIERS.indexOf(current);
        String next = TIERS.get(Math.floorMod(index + 1, TIERS.size()));
        String override = next.equalsIgnoreCase(row.defaultRarity()) ? null : next;
        NetworkHandler.sendToServer(new PacketSetRarityOverride(row.id(), override));
    }

    /** The server's answer to a step (or another player's step) relabels the rows. */
    @Override
    public void tick() {
        if (!BanManagerScreen.latestServerRarityChanges().equals(shown)) init();
    }

    /** The rarity of the goal in the server's change list last received, else its default rarity. */
    private static String currentRarity(RarityChangeInfo row) {
        String rarity = row.defaultRarity();
        for (RarityChangeInfo change : BanManagerScreen.latestServerRarityChanges()) {
            if (change.id().equals(row.id())) rarity = change.changedRarity();
        }
        return rarity.toLowerCase(Locale.ROOT);
    }

    private static String label(RarityChangeInfo row) {
        return row.name() + ": " + row.defaultRarity() + " -> " + currentRarity(row);
    }

    private void changePage(int delta) {
        page = Math.max(0, Math.min(pageCount() - 1, page + delta));
        init();
    }

    private int pageCount() {
        return Math.max(1, (rows.size() + ROWS - 1) / ROWS);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101620);
        graphics.centeredText(font, "Rarity Changer", width / 2, 12, 0xFFFFFFFF);
        graphics.centeredText(font, rows.isEmpty() ? "No rarity changes" : "Click a goal to change its rarity (page " + (page + 1) + "/" + pageCount() + ")",
                width / 2, 26, 0xFFB8C7DE);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        BanManagerScreen.requestOpen(null);
    }
}
