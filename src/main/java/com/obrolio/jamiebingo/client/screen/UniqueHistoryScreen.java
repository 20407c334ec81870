/*
 * Shows a client-side screen with a paged grid of discovery history entries, filtered by a text
 * search and a player selector and sorted by recency or rarity. The constructor copies the entries
 * and builds the player roster. `init` lays out the widgets and runs `applyFilter`, which rebuilds
 * `filteredEntries`, clamps `page` and refreshes the button labels. `extractRenderState` then
 * draws only the current page's slice of `filteredEntries`. Screen size and mouse input are
 * converted to a virtual fixed-scale space through `FixedGuiScaleUtil`, so layout, drawing and hit
 * tests all share one coordinate system.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.bingo.BingoRarityValues;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.SlotResolver;
import com.obrolio.jamiebingo.client.ClientKeybinds;
import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.render.QuestIconRenderer;
import com.obrolio.jamiebingo.network.packet.PacketUniqueHistory;
import com.obrolio.jamiebingo.quest.icon.QuestIconData;
import com.obrolio.jamiebingo.quest.icon.QuestIconProvider;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.ItemLookupUtil;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class UniqueHistoryScreen extends Screen {
    /**
     * Side length of a square grid cell in pixels; with `GAP` each cell occupies a 31-pixel stride
     * in both directions.
     */
    private static final int CELL = 28;
    private static final int GAP = 3;

    /**
     * Fixed after construction; `filteredEntries` is the view derived from it and is rebuilt on
     * every `applyFilter`.
     */
    private final List<PacketUniqueHistory.HistoryEntry> allEntries;
    private final List<PacketUniqueHistory.PlayerEntry> playerOptions = new ArrayList<>();
    private final List<PacketUniqueHistory.HistoryEntry> filteredEntries = new ArrayList<>();

    private EditBox searchBox;
    private Button sortLabel;
    private Button playerLabel;
    private Button previousPage;
    private Button nextPage;
    private SortOrder sortOrder = SortOrder.RECENT;
    /**
     * Zero selects all players, and a value k above zero selects `playerOptions.get(k - 1)`, so
     * the valid range is 0 to `playerOptions.size()`.
     */
    private int playerIndex;
    private int page;
    /**
     * The search text used by the last filter run; `tick` compares against it to catch edits the
     * responder did not report.
     */
    private String lastSearch = "";

    public UniqueHistoryScreen(List<PacketUniqueHistory.HistoryEntry> entries,
                               List<PacketUniqueHistory.PlayerEntry> players) {
        super(ComponentUtil.literal("Unique Team History"));
        this.allEntries = entries == null ? new ArrayList<>() : new ArrayList<>(entries);

        // Keying by player UUID removes duplicates while keeping insertion order; players from the
        // explicit list are added first, and history entries only add ids not already present.
        Map<UUID, PacketUniqueHistory.PlayerEntry> roster = new LinkedHashMap<>();
        if (players != null) {
            for (PacketUniqueHistory.PlayerEntry player : players) {
                if (player != null && player.playerId() != null) {
                    roster.put(player.playerId(), player);
                }
            }
        }
        for (PacketUniqueHistory.HistoryEntry entry : allEntries) {
            if (entry == null || entry.playerId() == null) {
                continue;
            }
            roster.putIfAbsent(entry.playerId(),
                    new PacketUniqueHistory.PlayerEntry(entry.playerId(), entry.playerName()));
        }
        playerOptions.addAll(roster.values());
        playerOptions.sort(Comparator.comparing(PacketUniqueHistory.PlayerEntry::playerName, String.CASE_INSENSITIVE_ORDER));
    }

    @Override
    protected void init() {
        // Must run before any panel geometry is read, because `panelX`, `panelWidth` and the
        // others derive from the virtual `width` and `height`.
        applyFixedScreenSize();
        int x = panelX();
        int y = panelY();
        int innerWidth = Math.max(1, panelWidth() - 24);
        // Example: a 560-wide panel gives an inner width of 536, a search width of 148, a controls
        // width of 376 and sort and player groups of 188 each, so each label is 148 wide; a
        // 300-wide panel gives 92, 172, 86 and labels of 46.
        int searchWidth = Math.max(84, Math.min(148, innerWidth / 3));
        int controlsWidth = Math.max(88, innerWidth - searchWidth - 12);
        int sortWidth = controlsWidth / 2;
        int playerWidth = controlsWidth - sortWidth;
        int sortLabelWidth = Math.max(42, sortWidth - 40);
        int playerLabelWidth = Math.max(42, playerWidth - 40);

        searchBox = new EditBox(font, x + 12, y + 28, searchWidth, 18, ComponentUtil.literal("Search"));
        searchBox.setCanLoseFocus(true);
        // Every edit to the search text re-filters immediately.
        searchBox.setResponder(value -> applyFilter());
        addRenderableWidget(searchBox);

        // Each selector group is an 18-pixel "<" button, the label at +20 and an 18-pixel ">"
        // button after it, so the group spans label width + 40, which equals the group width
        // unless the 42-pixel minimum applies.
        int sortX = x + 12 + searchWidth + 6;
        addRenderableWidget(cycleButton(sortX, y + 28, "<", () -> cycleSort(-1)));
        sortLabel = addRenderableWidget(labelButton(sortX + 20, y + 28, sortLabelWidth, sortLabel()));
        addRenderableWidget(cycleButton(sortX + 22 + sortLabelWidth, y + 28, ">", () -> cycleSort(1)));

        int playerX = sortX + sortWidth + 6;
        addRenderableWidget(cycleButton(playerX, y + 28, "<", () -> cyclePlayer(-1)));
        playerLabel = addRenderableWidget(labelButton(playerX + 20, y + 28, playerLabelWidth, playerLabel()));
        addRenderableWidget(cycleButton(playerX + 22 + playerLabelWidth, y + 28, ">", () -> cyclePlayer(1)));

        int bottomY = y + panelHeight() - 24;
        previousPage = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Previous"), button -> changePage(-1))
                .pos(x + 12, bottomY)
                .size(76, 18)
                .build());
        nextPage = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Next"), button -> changePage(1))
                .pos(x + 94, bottomY)
                .size(76, 18)
                .build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Close"), button -> onClose())
                .pos(x + panelWidth() - 68, bottomY)
                .size(56, 18)
                .build());

        // Runs after all widgets exist so `updateButtons` can set the label text and the page
        // button states.
        applyFilter();
    }

    private void applyFilter() {
        // Filtering needs the search box, so calls made before `init` do nothing.
        if (searchBox == null) {
            return;
        }
        String query = normalize(searchBox.getValue());
        UUID selectedPlayer = selectedPlayerId();
        filteredEntries.clear();
        for (PacketUniqueHistory.HistoryEntry entry : allEntries) {
            if (entry == null) {
                continue;
            }
            if (selectedPlayer != null && !selectedPlayer.equals(entry.playerId())) {
                continue;
            }
            BingoSlot slot = SlotResolver.resolveSlot(entry.slotId());
            String name = slot == null ? entry.slotId() : slot.getName();
            // The query is matched against the resolved name, raw id, player name and rarity, all
            // normalized, so "Diamond_Sword" becomes "diamond sword" and matches an id ending in
            // "diamond_sword".
            String haystack = normalize(name + " " + entry.slotId() + " " + entry.playerName() + " " + entry.rarity());
            if (!query.isBlank() && !haystack.contains(query)) {
                continue;
            }
            filteredEntries.add(entry);
        }
        // Recent order sorts by `sequence` descending; rarity order sorts by base rarity value
        // descending and breaks ties by newest `sequence`.
        Comparator<PacketUniqueHistory.HistoryEntry> comparator = sortOrder == SortOrder.RECENT
                ? Comparator.comparingInt(PacketUniqueHistory.HistoryEntry::sequence).reversed()
                : Comparator.comparingInt((PacketUniqueHistory.HistoryEntry entry) -> BingoRarityValues.baseValue(entry.rarity())).reversed()
                .thenComparing(Comparator.comparingInt(PacketUniqueHistory.HistoryEntry::sequence).reversed());
        filteredEntries.sort(comparator);
        // The filtered list may have shrunk, so `page` is clamped back into 0 to `pageCount() -
        // 1`.
        page = Math.max(0, Math.min(page, pageCount() - 1));
        lastSearch = searchBox.getValue();
        updateButtons();
    }

    private void cycleSort(int delta) {
        SortOrder[] values = SortOrder.values();
        // Only the sign of `delta` is used, and `floorMod` wraps around; with two orders, either
        // direction toggles.
        sortOrder = values[Math.floorMod(sortOrder.ordinal() + (delta < 0 ? -1 : 1), values.length)];
        page = 0;
        applyFilter();
    }

    private void cyclePlayer(int delta) {
        // One extra option stands for "All"; with 3 players and `playerIndex` 0, stepping back
        // gives floorMod(-1, 4) = 3, the last player.
        int optionCount = playerOptions.size() + 1;
        playerIndex = Math.floorMod(playerIndex + (delta < 0 ? -1 : 1), optionCount);
        page = 0;
        applyFilter();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        applyFixedScreenSize();
        // The returned scale must be handed to `endScaledRender`, so the `finally` block restores
        // graphics state even if drawing throws; the mouse coordinates are converted so hover
        // tests match the virtual grid positions.
        float appliedScale = FixedGuiScaleUtil.beginScaledRender(graphics, minecraft);
        mouseX = FixedGuiScaleUtil.virtualMouseX(mouseX, minecraft);
        mouseY = FixedGuiScaleUtil.virtualMouseY(mouseY, minecraft);
        try {
        int panelX = panelX();
        int panelY = panelY();
        graphics.fill(0, 0, width, height, 0xB0101620);
        graphics.fill(panelX, panelY, panelX + panelWidth(), panelY + panelHeight(), 0xF0181E2A);
        graphics.centeredText(font, "Unique Team History", panelX + panelWidth() / 2, panelY + 8, 0xFFFFFFFF);

        int gridX = panelX + 12;
        int gridY = panelY + 56;
        int columns = gridColumns();
        // Only entries from `page * pageSize()` up to the end of that page, or of the list, are
        // drawn.
        int start = page * pageSize();
        int end = Math.min(filteredEntries.size(), start + pageSize());
        PacketUniqueHistory.HistoryEntry hovered = null;
        for (int index = start; index < end; index++) {
            int local = index - start;
            // Example with 10 columns: local index 13 lands in column 3, row 1, at gridX + 93,
            // gridY + 31.
            int x = gridX + (local % columns) * (CELL + GAP);
            int y = gridY + (local / columns) * (CELL + GAP);
            PacketUniqueHistory.HistoryEntry entry = filteredEntries.get(index);
            int border = rarityColor(entry.rarity());
            graphics.fill(x, y, x + CELL, y + CELL, 0xFF10141D);
            // Four one-pixel fills draw the cell border in the rarity colour.
            graphics.fill(x, y, x + CELL, y + 1, border);
            graphics.fill(x, y + CELL - 1, x + CELL, y + CELL, border);
            graphics.fill(x, y, x + 1, y + CELL, border);
            graphics.fill(x + CELL - 1, y, x + CELL, y + CELL, border);

            BingoSlot slot = SlotResolver.resolveSlot(entry.slotId());
            // Quest ids draw the icon of their resolved slot, inset 2 pixels and scaled to CELL -
            // 4; other ids are drawn as item stacks inset 6 pixels, which centres a 16-pixel item
            // in the 28-pixel cell.
            if (isQuest(entry.slotId())) {
                QuestIconData icon = slot == null ? null : QuestIconProvider.iconFor(slot);
                if (icon != null) {
                    QuestIconRenderer.renderQuestIcon(graphics, x + 2, y + 2, icon, CELL - 4);
                }
            } else {
                ItemStack stack = ItemLookupUtil.stack(entry.slotId());
                if (stack != null && !stack.isEmpty()) {
                    graphics.item(stack, x + 6, y + 6);
                }
            }

            // Half-open bounds keep the gap pixels from counting as a hit on any cell.
            if (mouseX >= x && mouseX < x + CELL && mouseY >= y && mouseY < y + CELL) {
                hovered = entry;
            }
        }

        int summaryY = panelY + 18;
        // The discovery count and point total cover the whole filtered list, not just the visible
        // page.
        String summary = filteredEntries.size() + " discoveries | " + totalPoints() + " points | Page " + (page + 1) + "/" + pageCount();
        graphics.centeredText(font, summary, panelX + panelWidth() / 2, summaryY, 0xFFB8C7DE);
        if (filteredEntries.isEmpty()) {
            graphics.centeredText(font, "No discoveries match", panelX + panelWidth() / 2, gridY + 40, 0xFFFF7777);
        }
        // Widgets are drawn after the grid and before the tooltip, so the tooltip appears on top
        // of everything.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (hovered != null) {
            BingoSlot slot = SlotResolver.resolveSlot(hovered.slotId());
            // Falls back to the raw slot id when the slot does not resolve or its name is null or
            // blank.
            String name = slot == null || slot.getName() == null || slot.getName().isBlank() ? hovered.slotId() : slot.getName();
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(ComponentUtil.literal(name));
            tooltip.add(ComponentUtil.literal("Found by: " + safe(hovered.playerName())));
            tooltip.add(ComponentUtil.literal("Rarity: " + display(hovered.rarity())));
            tooltip.add(ComponentUtil.literal("Awarded: " + hovered.points() + (hovered.points() == 1 ? " point" : " points")));
            tooltip.add(ComponentUtil.literal("ID: " + hovered.slotId()));
            ScreenTooltipUtil.drawComponentTooltip(graphics, font, tooltip, mouseX, mouseY, width, height, 260);
        }
        } finally {
            FixedGuiScaleUtil.endScaledRender(graphics, appliedScale);
        }
    }

    /**
     * Left empty so the default background is not drawn over the backdrop filled during rendering.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn in extractRenderState.
    }

    @Override
    public void tick() {
        // Re-filters when the text differs from `lastSearch`.
        if (searchBox != null && !searchBox.getValue().equals(lastSearch)) {
            applyFilter();
        }
        super.tick();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters go to the search box first and reach the screen only if the box does
        // not consume them.
        return (searchBox != null && searchBox.charTyped(event)) || super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The inventory key and the fullscreen-card keybind close the screen only when the search
        // box is unfocused, so those letters can still be typed into the search.
        boolean searchFocused = searchBox != null && searchBox.isFocused();
        if (!searchFocused && (event.key() == inventoryKeyCode()
                || ClientKeybinds.TOGGLE_FULLSCREEN_CARD.isActiveAndMatches(InputConstants.getKey(event)))) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Click coordinates are converted to virtual space so they line up with widgets laid out
        // in virtual coordinates; the drag and release handlers convert the same way.
        return super.mouseClicked(FixedGuiScaleUtil.virtualEvent(event, minecraft), doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(FixedGuiScaleUtil.virtualEvent(event, minecraft),
                FixedGuiScaleUtil.virtualDelta(dragX, minecraft), FixedGuiScaleUtil.virtualDelta(dragY, minecraft));
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(FixedGuiScaleUtil.virtualEvent(event, minecraft));
    }

    @Override
    public void onClose() {
        // Setting the screen to null closes the UI outright rather than returning to a previous
        // screen.
        ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(), null);
    }

    private void changePage(int delta) {
        // Clamping keeps the page within range, so pressing a button at a boundary changes
        // nothing.
        page = Math.max(0, Math.min(pageCount() - 1, page + delta));
        updateButtons();
    }

    private int totalPoints() {
        int total = 0;
        for (PacketUniqueHistory.HistoryEntry entry : filteredEntries) {
            // Each entry counts at least one point, so an entry with 0 points adds 1 to the total.
            total += Math.max(1, entry.points());
        }
        return total;
    }

    private UUID selectedPlayerId() {
        // Returns null, meaning no player filter, for "All" or for an index past the end of the
        // roster.
        return playerIndex <= 0 || playerIndex - 1 >= playerOptions.size()
                ? null
                : playerOptions.get(playerIndex - 1).playerId();
    }

    private int pageCount() {
        // Ceiling division with a floor of one page: 0 entries give 1 page, and 61 entries with a
        // page size of 60 give 2.
        return Math.max(1, (filteredEntries.size() + pageSize() - 1) / pageSize());
    }

    private int gridColumns() {
        // A 560-wide panel fits (536 + 3) / 31 = 17 columns, capped at 10; a 300-wide panel gives
        // (276 + 3) / 31 = 9.
        return Math.max(1, Math.min(10, (Math.max(CELL, panelWidth() - 24) + GAP) / (CELL + GAP)));
    }

    private int gridRows() {
        // 86 pixels are reserved for the header and footer; a 272-tall panel gives (186 + 3) / 31
        // = 6 rows, and a 180-tall panel gives 3.
        return Math.max(1, (Math.max(CELL, panelHeight() - 86) + GAP) / (CELL + GAP));
    }

    private int pageSize() {
        return Math.max(1, gridColumns() * gridRows());
    }

    private void updateButtons() {
        if (sortLabel != null) {
            sortLabel.setMessage(ComponentUtil.literal(sortLabel()));
        }
        if (playerLabel != null) {
            playerLabel.setMessage(ComponentUtil.literal(playerLabel()));
        }
        if (previousPage != null) {
            // Page buttons are disabled at the first and last pages.
            previousPage.active = page > 0;
        }
        if (nextPage != null) {
            nextPage.active = page + 1 < pageCount();
        }
    }

    private String sortLabel() {
        return "Sort: " + (sortOrder == SortOrder.RECENT ? "Recent" : "Rarity");
    }

    private String playerLabel() {
        if (playerIndex <= 0 || playerIndex - 1 >= playerOptions.size()) {
            return "Player: All";
        }
        String name = safe(playerOptions.get(playerIndex - 1).playerName());
        // Names longer than 13 characters are cut so they fit in the label button.
        return "Player: " + (name.length() > 13 ? name.substring(0, 13) : name);
    }

    private Button cycleButton(int x, int y, String label, Runnable action) {
        return ButtonUtil.builder(ComponentUtil.literal(label), button -> action.run())
                .pos(x, y)
                .size(18, 18)
                .build();
    }

    private Button labelButton(int x, int y, int width, String label) {
        Button button = ButtonUtil.builder(ComponentUtil.literal(label), ignored -> {})
                .pos(x, y)
                .size(width, 18)
                .build();
        // Label buttons only display text; being inactive, they ignore clicks.
        button.active = false;
        return button;
    }

    private int inventoryKeyCode() {
        // Returns -1 when options are unavailable or the key lookup throws.
        if (minecraft == null || minecraft.options == null) {
            return -1;
        }
        try {
            return minecraft.options.keyInventory.getKey().getValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private int panelWidth() {
        // The panel is clamped to 300–560 pixels wide and 180–272 tall, leaving a 6-pixel margin
        // on each side when the screen is large enough.
        return Math.max(300, Math.min(560, width - 12));
    }

    private int panelHeight() {
        return Math.max(180, Math.min(272, height - 12));
    }

    private int panelX() {
        // Centres the panel; with a screen narrower than 300 this goes negative and the panel
        // overflows both edges equally.
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    private void applyFixedScreenSize() {
        if (minecraft == null) {
            return;
        }
        width = FixedGuiScaleUtil.virtualWidth(minecraft, width);
        height = FixedGuiScaleUtil.virtualHeight(minecraft, height);
    }

    private static boolean isQuest(String id) {
        return id != null && id.startsWith("quest.");
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String normalize(String value) {
        // Lowercases with the root locale, turns underscores into spaces, collapses whitespace
        // runs and trims, so "  EPIC__Item " becomes "epic item".
        return safe(value).toLowerCase(Locale.ROOT).replace('_', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String display(String value) {
        // After normalizing, words are separated by single spaces, so splitting never yields an
        // empty word and `charAt(0)` is always valid; "very_rare" displays as "Very Rare".
        String clean = normalize(value);
        if (clean.isBlank()) {
            return "Unknown";
        }
        StringBuilder out = new StringBuilder();
        for (String word : clean.split(" ")) {
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    private static int rarityColor(String rarity) {
        // Rarity matching is case- and underscore-insensitive through `normalize`; an unknown or
        // null rarity gets a white border.
        return switch (normalize(rarity)) {
            case "common" -> 0xFFB8B8B8;
            case "uncommon" -> 0xFF55FF55;
            case "rare" -> 0xFF55AAFF;
            case "epic" -> 0xFFCC66FF;
            case "legendary" -> 0xFFFFAA00;
            case "mythic" -> 0xFFFF5555;
            default -> 0xFFFFFFFF;
        };
    }

    /**
     * Declaration order sets the cycle order used by `cycleSort`.
     */
    private enum SortOrder {
        RECENT,
        RARITY
    }
}
