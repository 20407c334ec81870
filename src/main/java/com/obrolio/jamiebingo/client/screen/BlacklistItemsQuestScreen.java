/*
 * Lists the ids in the Ban Manager's latest blacklist set, with quests first and then by name,
 * eight rows per page. Each visible row has a Remove button, and the box below sends a typed id to
 * add. Neither changes the list locally: a row appears or disappears only when the set held by
 * BanManagerScreen changes. The frame code compares that set with the one last loaded and, when it
 * differs, rebuilds the rows, clamps the page and rebuilds the widgets.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.ban.DefaultContentBanManager;
import com.obrolio.jamiebingo.ban.DefaultContentBanManager.BanInfo;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketSetPlayerBlacklisted;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * The items and quests on the players' active blacklists (as the Ban Manager last received them),
 * with their icons, a page at a time. Remove takes a row off this player's blacklist and Add puts
 * the typed id on it, through the server, whose reply refreshes the list. Closing returns to the
 * Ban Manager.
 */
public class BlacklistItemsQuestScreen extends Screen {
    /**
     * The eight-row area ends at 40 + 8 * 22 = 216, and the id box starts 8 below it, at 224.
     */
    private static final int ROW_HEIGHT = 22, ROWS = 8, ROW_WIDTH = 320;

    private final List<BanInfo> rows = new ArrayList<>();
    /**
     * Kept so each frame can tell whether the latest set has changed since the rows were built.
     */
    private Set<String> shownIds;
    private EditBox idBox;
    private int page;

    public BlacklistItemsQuestScreen() {
        super(ComponentUtil.literal("Blacklisted Items & Quests"));
        loadRows();
    }

    private void loadRows() {
        shownIds = BanManagerScreen.latestPlayerBlacklistedIds();
        rows.clear();
        for (String id : shownIds) rows.add(DefaultContentBanManager.describe(id, List.of()));
        // A quest row sorts before an item row; rows of the same kind sort by name, ignoring case.
        rows.sort((a, b) -> a.quest() != b.quest() ? (a.quest() ? -1 : 1) : a.name().compareToIgnoreCase(b.name()));
    }

    @Override
    protected void init() {
        // changePage and the refresh check call init directly, so the old widgets are removed
        // first.
        clearWidgets();
        int x = (width - ROW_WIDTH) / 2, bottom = 40 + ROWS * ROW_HEIGHT + 8;
        int start = page * ROWS, end = Math.min(rows.size(), start + ROWS);
        for (int i = start; i < end; i++) {
            String id = rows.get(i).id();
            // Each Remove captures its row's id; the row stays until the server's reply changes
            // the set.
            addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Remove"), b -> NetworkHandler.sendToServer(new PacketSetPlayerBlacklisted(id, false)))
                    .pos(x + ROW_WIDTH - 62, 40 + (i - start) * ROW_HEIGHT).size(60, 20).build());
        }
        // Carries the typed text across rebuilds, so paging or a refresh does not wipe the id box.
        String typed = idBox == null ? "" : idBox.getValue();
        idBox = addRenderableWidget(new EditBox(font, x, bottom, 210, 20, ComponentUtil.literal("Item or quest id")));
        idBox.setMaxLength(256);
        idBox.setValue(typed);
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Add"), b -> {
            // Sends the box text untrimmed, then empties the box.
            NetworkHandler.sendToServer(new PacketSetPlayerBlacklisted(idBox.getValue(), true));
            idBox.setValue("");
        }).pos(x + ROW_WIDTH - 100, bottom).size(100, 20).build());
        bottom += 24;
        Button previous = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Previous"), b -> changePage(-1)).pos(x, bottom).size(100, 20).build());
        Button next = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Next"), b -> changePage(1)).pos(x + 110, bottom).size(100, 20).build());
        previous.active = page > 0;
        next.active = page + 1 < pageCount();
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Close"), b -> onClose()).pos(x + ROW_WIDTH - 100, bottom).size(100, 20).build());
    }

    private void changePage(int delta) {
        // Clamped to 0 .. pageCount - 1.
        page = Math.max(0, Math.min(pageCount() - 1, page + delta));
        init();
    }

    private int pageCount() {
        // Rounds up and never returns less than 1. Example: 17 rows gives (17 + 7) / 8 = 3 pages;
        // 0 rows gives 1.
        return Math.max(1, (rows.size() + ROWS - 1) / ROWS);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Equality of the two sets is checked every frame; a change in the contents triggers the
        // rebuild.
        if (!shownIds.equals(BanManagerScreen.latestPlayerBlacklistedIds())) {
            loadRows();
            // Keeps the page in range after a shrink. Example: on page 3 of 17 rows, one removal
            // leaves 16 rows, 2 pages, so the page becomes the second.
            page = Math.min(page, pageCount() - 1);
            init();
        }
        graphics.fill(0, 0, width, height, 0xC0101620);
        graphics.centeredText(font, "Blacklisted Items & Quests", width / 2, 12, 0xFFFFFFFF);
        graphics.centeredText(font, rows.isEmpty() ? "No active blacklist" : rows.size() + " blacklisted (page " + (page + 1) + "/" + pageCount() + ")",
                width / 2, 26, 0xFFB8C7DE);
        int x = (width - ROW_WIDTH) / 2, y = 40;
        int start = page * ROWS, end = Math.min(rows.size(), start + ROWS);
        for (int i = start; i < end; i++) {
            BanInfo row = rows.get(i);
            int rowY = y + (i - start) * ROW_HEIGHT;
            graphics.fill(x, rowY, x + ROW_WIDTH, rowY + 20, 0xFF201417);
            BanManagerScreen.renderEntryIcon(graphics, row, x + 2, rowY, 20);
            graphics.text(font, row.name() + (row.quest() ? " (quest)" : " (item)"), x + 28, rowY + 6, 0xFFFFFFFF);
        }
        // Drawn last, so the Remove buttons sit on top of the row fills.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Closing reopens the Ban Manager rather than returning to the game.
        BanManagerScreen.requestOpen(null);
    }
}
