/*
 * Builds a paged browser over every allowed item, plus quests when card-swap quests are on,
 * leaving out goals whose rarity is "impossible". init loads and sorts the entries, derives the
 * focus, rarity and category choices from them, and creates the widgets. It then calls
 * applyFilter, which rebuilds filteredEntries from the search text and the three selected choices.
 * Each render pass draws the current page of filteredEntries as a 10 by 6 grid with rarity-colored
 * borders and a tooltip for the hovered cell. Screen size, drawing and mouse events are all
 * converted to one fixed virtual GUI scale, so layout and hit tests use the same coordinates.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.ItemDefinition;
import com.obrolio.jamiebingo.bingo.BingoRarityValues;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.SlotResolver;
import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.render.QuestIconRenderer;
import com.obrolio.jamiebingo.data.ItemDatabase;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.quest.icon.QuestIconData;
import com.obrolio.jamiebingo.quest.icon.QuestIconProvider;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class RarityCatalogueScreen extends Screen {
    /**
     * A page is 10 columns by 6 rows, so 60 entries, and each cell step is CELL + GAP = 31 pixels,
     * which makes the grid 310 pixels wide.
     */
    private static final int COLUMNS = 10;
    private static final int ROWS = 6;
    private static final int CELL = 28;
    private static final int GAP = 3;
    private static final int PAGE_SIZE = COLUMNS * ROWS;

    private final Screen parent;
    /**
     * allEntries holds every loaded goal sorted by normalized name, and filteredEntries is the
     * visible subset that applyFilter rebuilds.
     */
    private final List<Entry> allEntries = new ArrayList<>();
    private final List<Entry> filteredEntries = new ArrayList<>();
    /**
     * After rebuildFilterOptions runs, each option list starts with "all" and holds only
     * normalized strings, so they compare directly against normalize(entry value).
     */
    private final List<String> focusOptions = new ArrayList<>();
    private final List<String> rarityOptions = new ArrayList<>();
    private final List<String> categoryOptions = new ArrayList<>();

    private EditBox searchBox;
    private Button focusLabel;
    private Button rarityLabel;
    private Button categoryLabel;
    private Button previousPage;
    private Button nextPage;

    /**
     * These indexes point into the option lists above and are kept in range by the clamp in
     * rebuildFilterOptions and by cycleToMatches.
     */
    private int focusIndex;
    private int rarityIndex;
    private int categoryIndex;
    private int page;
    /**
     * Holds the search text from the last filter pass, and tick compares against it to refilter
     * when the box changed without the responder firing.
     */
    private String lastSearch = "";

    public RarityCatalogueScreen(Screen parent) {
        super(ComponentUtil.literal("Rarity Catalogue"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The virtual size is applied before any layout so panelX and panelY are in virtual
        // coordinates, and entries load first because the label buttons read the option lists.
        applyFixedScreenSize();
        loadEntries();

        int x = panelX();
        int y = panelY();

        searchBox = new EditBox(font, x + 12, y + 28, 148, 18, ComponentUtil.literal("Search"));
        searchBox.setCanLoseFocus(true);
        searchBox.setResponder(value -> applyFilter());
        addRenderableWidget(searchBox);

        int focusX = x + 170;
        addRenderableWidget(cycleButton(focusX, y + 28, "<", () -> cycleFocus(-1)));
        // The label button only shows the current choice, and updateButtons rewrites its text
        // after every filter pass.
        focusLabel = addRenderableWidget(labelButton(focusX + 20, y + 28, 116, focusLabel()));
        addRenderableWidget(cycleButton(focusX + 138, y + 28, ">", () -> cycleFocus(1)));

        int rarityX = x + 330;
        addRenderableWidget(cycleButton(rarityX, y + 28, "<", () -> cycleRarity(-1)));
        rarityLabel = addRenderableWidget(labelButton(rarityX + 20, y + 28, 126, rarityLabel()));
        addRenderableWidget(cycleButton(rarityX + 148, y + 28, ">", () -> cycleRarity(1)));

        int categoryX = x + 12;
        addRenderableWidget(cycleButton(categoryX, y + 50, "<", () -> cycleCategory(-1)));
        categoryLabel = addRenderableWidget(labelButton(categoryX + 20, y + 50, 176, categoryLabel()));
        addRenderableWidget(cycleButton(categoryX + 198, y + 50, ">", () -> cycleCategory(1)));

        // The page and Back buttons sit on a row 24 pixels above the panel's bottom edge.
        int bottomY = y + panelHeight() - 24;
        previousPage = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Previous"), button -> changePage(-1))
                .pos(x + 12, bottomY).size(76, 18).build());
        nextPage = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Next"), button -> changePage(1))
                .pos(x + 94, bottomY).size(76, 18).build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Back"), button -> onClose())
                .pos(x + panelWidth() - 68, bottomY).size(56, 18).build());

        // The first pass fills filteredEntries and sets which page buttons are enabled, clamping
        // any page value kept from an earlier init.
        applyFilter();
    }

    private void loadEntries() {
        allEntries.clear();
        ItemDatabase.load();
        for (ItemDefinition item : ItemDatabase.getAllowedItems()) {
            if (item == null || item.id() == null || item.id().isBlank()) {
                continue;
            }
            // When the item resolves to a slot, the slot's rarity and name override the item
            // definition's values, and with no slot the definition's values are used.
            BingoSlot slot = SlotResolver.resolveSlot(item.id());
            String rarity = slot == null ? item.rarity() : slot.getRarity();
            if ("impossible".equalsIgnoreCase(rarity)) {
                continue;
            }
            String name = slot == null ? item.name() : slot.getName();
            // Items get an empty description, so search matches them only by name and id.
            allEntries.add(new Entry(item.id(), name, "", rarity, item.category(), false));
        }

        // When this flag is on, quests are added after the items, skipping the "compete" category,
        // and only their rarity comes from the resolved slot while their name and description come
        // from the definition.
        if (ClientGameState.cardSwapQuestsEnabled) {
            QuestDatabase.load();
            for (QuestDefinition quest : QuestDatabase.getQuests()) {
                if (quest == null || quest.id == null || quest.id.isBlank()) {
                    continue;
                }
                if ("compete".equalsIgnoreCase(quest.category)) {
                    continue;
                }
                BingoSlot slot = SlotResolver.resolveSlot(quest.id);
                String rarity = slot == null ? quest.rarity : slot.getRarity();
                if ("impossible".equalsIgnoreCase(rarity)) {
                    continue;
                }
                allEntries.add(new Entry(quest.id, quest.name, quest.description, rarity, quest.category, true));
            }
        }

        // Sorting on normalized names ignores case and underscores, and because List.sort is
        // stable an item and a quest with equal names keep items first.
        allEntries.sort(Comparator.comparing(entry -> normalize(entry.name)));
        // The options are rebuilt on every load so they only offer values present in the current
        // entries.
        rebuildFilterOptions();
    }

    private void rebuildFilterOptions() {
        focusOptions.clear();
        focusOptions.add("all");
        focusOptions.add("items");
        // "quests" is offered only when at least one quest entry was loaded.
        if (allEntries.stream().anyMatch(Entry::quest)) {
            focusOptions.add("quests");
        }

        // LinkedHashSet removes duplicates after normalization, so "Rare" and "rare" become one
        // choice.
        Set<String> rarities = new LinkedHashSet<>();
        Set<String> categories = new LinkedHashSet<>();
        for (Entry entry : allEntries) {
            if (!safe(entry.rarity).isBlank()) {
                rarities.add(normalize(entry.rarity));
            }
            if (!safe(entry.category).isBlank()) {
                categories.add(normalize(entry.category));
            }
        }

        rarityOptions.clear();
        rarityOptions.add("all");
        // Known rarities are taken out of the set in a fixed ascending order, and any leftovers
        // follow alphabetically, so {"rare", "special", "common"} becomes all, common, rare,
        // special.
        for (String rarity : List.of("common", "uncommon", "rare", "epic", "legendary", "mythic")) {
            if (rarities.remove(rarity)) {
                rarityOptions.add(rarity);
            }
        }
        rarities.stream().sorted().forEach(rarityOptions::add);

        categoryOptions.clear();
        categoryOptions.add("all");
        categories.stream().sorted().forEach(categoryOptions::add);

        // The option lists can shrink when init runs again, so the kept indexes are clamped, and
        // since each list contains "all" the upper bound is never below 0.
        focusIndex = Math.min(focusIndex, focusOptions.size() - 1);
        rarityIndex = Math.min(rarityIndex, rarityOptions.size() - 1);
        categoryIndex = Math.min(categoryIndex, categoryOptions.size() - 1);
    }

    /**
     * An entry is kept only if it passes the focus, rarity, category and search tests, using the
     * same rules that hasMatches repeats.
     */
    private void applyFilter() {
        if (searchBox == null) {
            return;
        }

        String query = normalize(searchBox.getValue());
        String focus = focusOptions.get(focusIndex);
        String rarity = rarityOptions.get(rarityIndex);
        String category = categoryOptions.get(categoryIndex);

        filteredEntries.clear();
        for (Entry entry : allEntries) {
            // Because && binds tighter than ||, an entry is skipped when the focus is "items" and
            // it is a quest, or the focus is "quests" and it is an item, while "all" lets both
            // through.
            if ("items".equals(focus) && entry.quest() || "quests".equals(focus) && !entry.quest()) {
                continue;
            }
            if (!"all".equals(rarity) && !rarity.equals(normalize(entry.rarity()))) {
                continue;
            }
            if (!"all".equals(category) && !category.equals(normalize(entry.category()))) {
                continue;
            }
            // The name, description and id are joined and normalized like the query, so typing
            // "diamond_sword" matches a name of "Diamond Sword". A blank query matches everything.
            String haystack = normalize(entry.name() + " " + entry.description() + " " + entry.id());
            if (!query.isBlank() && !haystack.contains(query)) {
                continue;
            }
            filteredEntries.add(entry);
        }

        // pageCount is at least 1, so the page always ends in range, for example page 3 with 70
        // results (2 pages) becomes page 1.
        page = Math.max(0, Math.min(page, pageCount() - 1));
        lastSearch = searchBox.getValue();
        updateButtons();
    }

    /**
     * Every cycle jumps back to the first page because the result set changes.
     */
    private void cycleFocus(int delta) {
        focusIndex = cycleToMatches(focusOptions, focusIndex, delta, 0);
        page = 0;
        applyFilter();
    }

    private void cycleRarity(int delta) {
        rarityIndex = cycleToMatches(rarityOptions, rarityIndex, delta, 1);
        page = 0;
        applyFilter();
    }

    private void cycleCategory(int delta) {
        categoryIndex = cycleToMatches(categoryOptions, categoryIndex, delta, 2);
        page = 0;
        applyFilter();
    }

    /**
     * This steps from current in the direction of delta, wrapping with floorMod, and returns the
     * first option that would still show results. changedFilter picks which filter the candidate
     * replaces: 0 for focus, 1 for rarity, 2 for category. With 4 options, current 0 and delta -1,
     * it tries 3, 2, 1 and then 0. If no option matches, current is returned unchanged.
     */
    private int cycleToMatches(List<String> options, int current, int delta, int changedFilter) {
        if (options.isEmpty()) {
            return 0;
        }
        // Only the sign of delta matters, so each press moves at most one matching option.
        int direction = delta < 0 ? -1 : 1;
        for (int step = 1; step <= options.size(); step++) {
            int candidate = Math.floorMod(current + direction * step, options.size());
            if (hasMatches(options.get(candidate), changedFilter)) {
                return candidate;
            }
        }
        return current;
    }

    /**
     * Runs the same test as applyFilter with one filter swapped for the candidate, and returns as
     * soon as one entry passes instead of building a list.
     */
    private boolean hasMatches(String candidate, int changedFilter) {
        String focus = changedFilter == 0 ? candidate : focusOptions.get(focusIndex);
        String rarity = changedFilter == 1 ? candidate : rarityOptions.get(rarityIndex);
        String category = changedFilter == 2 ? candidate : categoryOptions.get(categoryIndex);
        String query = searchBox == null ? "" : normalize(searchBox.getValue());
        for (Entry entry : allEntries) {
            if ("items".equals(focus) && entry.quest() || "quests".equals(focus) && !entry.quest()) {
                continue;
            }
            if (!"all".equals(rarity) && !rarity.equals(normalize(entry.rarity()))) {
                continue;
            }
            if (!"all".equals(category) && !category.equals(normalize(entry.category()))) {
                continue;
            }
            if (!query.isBlank()) {
                String haystack = normalize(entry.name() + " " + entry.description() + " " + entry.id());
                if (!haystack.contains(query)) {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The virtual size is reapplied every frame so layout follows the current scale, and the
        // scale returned here is handed to endScaledRender in the finally block so the transform
        // is undone even if drawing throws.
        applyFixedScreenSize();
        float appliedScale = FixedGuiScaleUtil.beginScaledRender(graphics, minecraft);
        // The mouse is converted to virtual coordinates so the cell hover test uses the same space
        // as the drawn grid.
        mouseX = FixedGuiScaleUtil.virtualMouseX(mouseX, minecraft);
        mouseY = FixedGuiScaleUtil.virtualMouseY(mouseY, minecraft);
        try {
            int x = panelX();
            int y = panelY();
            graphics.fill(0, 0, width, height, 0xB0101620);
            graphics.fill(x, y, x + panelWidth(), y + panelHeight(), 0xF0181E2A);
            graphics.centeredText(font, "Rarity Catalogue", x + panelWidth() / 2, y + 8, 0xFFFFFFFF);

            int gridX = x + 12;
            int gridY = y + 76;
            // Each page is a 60-entry slice, so page 1 of 75 entries draws indexes 60 to 74, which
            // fill one full row and half of the next.
            int start = page * PAGE_SIZE;
            int end = Math.min(filteredEntries.size(), start + PAGE_SIZE);
            Entry hovered = null;
            for (int index = start; index < end; index++) {
                int local = index - start;
                // local % COLUMNS gives the column and local / COLUMNS the row, so local 13 lands
                // at column 3, row 1, offset (93, 31).
                int slotX = gridX + (local % COLUMNS) * (CELL + GAP);
                int slotY = gridY + (local / COLUMNS) * (CELL + GAP);
                Entry entry = filteredEntries.get(index);
                int border = rarityColor(entry.rarity());
                // A dark fill comes first, then four 1-pixel strips in the rarity color form the
                // border.
                graphics.fill(slotX, slotY, slotX + CELL, slotY + CELL, 0xFF10141D);
                graphics.fill(slotX, slotY, slotX + CELL, slotY + 1, border);
                graphics.fill(slotX, slotY + CELL - 1, slotX + CELL, slotY + CELL, border);
                graphics.fill(slotX, slotY, slotX + 1, slotY + CELL, border);
                graphics.fill(slotX + CELL - 1, slotY, slotX + CELL, slotY + CELL, border);

                // Quest icons are drawn 24 pixels wide with a 2-pixel inset, while items are drawn
                // at a 6-pixel offset, which centers a standard 16-pixel item in the 28-pixel
                // cell.
                if (entry.quest()) {
                    BingoSlot slot = SlotResolver.resolveSlot(entry.id());
                    QuestIconData icon = slot == null ? null : QuestIconProvider.iconFor(slot);
                    if (icon != null) {
                        QuestIconRenderer.renderQuestIcon(graphics, slotX + 2, slotY + 2, icon, 24);
                    }
                } else {
                    ItemStack stack = ItemLookupUtil.stack(entry.id());
                    if (stack != null && !stack.isEmpty()) {
                        graphics.item(stack, slotX + 6, slotY + 6);
                    }
                }

                // The hover test uses half-open bounds, and the 3-pixel gap means at most one cell
                // can match.
                if (mouseX >= slotX && mouseX < slotX + CELL && mouseY >= slotY && mouseY < slotY + CELL) {
                    hovered = entry;
                }
            }

            // The side column starts 8 pixels to the right of the 310-pixel grid.
            int sideX = gridX + COLUMNS * (CELL + GAP) + 8;
            graphics.text(font, filteredEntries.size() + " goals", sideX, gridY + 2, 0xFFFFFFFF);
            graphics.text(font, "Page " + (page + 1) + "/" + pageCount(), sideX, gridY + 16, 0xFFB8C7DE);
            graphics.text(font, "Unique mode", sideX, gridY + 42, 0xFFB8C7DE);
            graphics.text(font, "awards each goal", sideX, gridY + 54, 0xFFB8C7DE);
            graphics.text(font, "only once.", sideX, gridY + 66, 0xFFB8C7DE);

            if (filteredEntries.isEmpty()) {
                // gridX + 155 is the horizontal center of the 310-pixel grid.
                graphics.centeredText(font, "No goals match these filters", gridX + 155, gridY + 86, 0xFFFF7777);
            }

            // Widgets are drawn after the grid and before the tooltip, so the tooltip lies over
            // the buttons.
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            if (hovered != null) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(ComponentUtil.literal(safe(hovered.name())));
                if (!safe(hovered.description()).isBlank()) {
                    tooltip.add(ComponentUtil.literal(hovered.description()));
                }
                // A blank rarity is scored as "common" for points, but its label still shows
                // "Unknown" because display is given the raw value.
                String rarity = safe(hovered.rarity()).isBlank() ? "common" : hovered.rarity();
                int points = BingoRarityValues.baseValue(rarity);
                // The singular "point" is used only when the value is exactly 1.
                tooltip.add(ComponentUtil.literal("Rarity: " + display(hovered.rarity()) + " (" + points + (points == 1 ? " point)" : " points)")));
                tooltip.add(ComponentUtil.literal("Category: " + display(hovered.category())));
                tooltip.add(ComponentUtil.literal("ID: " + hovered.id()));
                ScreenTooltipUtil.drawComponentTooltip(graphics, font, tooltip, mouseX, mouseY, width, height, 260);
            }
        } finally {
            FixedGuiScaleUtil.endScaledRender(graphics, appliedScale);
        }
    }

    /**
     * This draws nothing, because the dim overlay and the panel are filled inside
     * extractRenderState.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    public void tick() {
        // Refiltering happens only when the text differs from lastSearch, so an unchanged box
        // costs nothing per tick.
        if (searchBox != null && !searchBox.getValue().equals(lastSearch)) {
            applyFilter();
        }
        super.tick();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The search box gets the character first, and the default handling runs only if it
        // declines.
        return searchBox != null && searchBox.charTyped(event) || super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The inventory key closes the screen entirely rather than going back to the parent, but
        // not while the search box has focus, so that letter can still be typed.
        if (event.key() == inventoryKeyCode() && (searchBox == null || !searchBox.isFocused())) {
            ClientMinecraftUtil.setScreen(null);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks are moved into virtual coordinates before the default dispatch so they land on
        // widgets placed in virtual space, and drag deltas are scaled the same way.
        return super.mouseClicked(FixedGuiScaleUtil.virtualEvent(event, minecraft), doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(
                FixedGuiScaleUtil.virtualEvent(event, minecraft),
                FixedGuiScaleUtil.virtualDelta(dragX, minecraft),
                FixedGuiScaleUtil.virtualDelta(dragY, minecraft));
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(FixedGuiScaleUtil.virtualEvent(event, minecraft));
    }

    @Override
    public void onClose() {
        // Closing returns to the screen this one was opened from.
        ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(), parent);
    }

    private void changePage(int delta) {
        // The new page is clamped to the range 0 to pageCount - 1, so pressing at either end
        // changes nothing.
        page = Math.max(0, Math.min(pageCount() - 1, page + delta));
        updateButtons();
    }

    private int pageCount() {
        // Ceiling division with a floor of 1: 0 entries give 1 page, 60 give 1 and 61 give 2.
        return Math.max(1, (filteredEntries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * The null checks allow this to run before the widgets have been assigned.
     */
    private void updateButtons() {
        if (focusLabel != null) {
            focusLabel.setMessage(ComponentUtil.literal(focusLabel()));
        }
        if (rarityLabel != null) {
            rarityLabel.setMessage(ComponentUtil.literal(rarityLabel()));
        }
        if (categoryLabel != null) {
            categoryLabel.setMessage(ComponentUtil.literal(categoryLabel()));
        }
        if (previousPage != null) {
            // The page buttons are disabled at each end of the range.
            previousPage.active = page > 0;
        }
        if (nextPage != null) {
            nextPage.active = page + 1 < pageCount();
        }
    }

    private String focusLabel() {
        return "Focus: " + display(focusOptions.get(focusIndex));
    }

    private String rarityLabel() {
        return "Rarity: " + display(rarityOptions.get(rarityIndex));
    }

    private String categoryLabel() {
        return "Category: " + display(categoryOptions.get(categoryIndex));
    }

    /**
     * Builds a square 18 by 18 button that runs the given action.
     */
    private Button cycleButton(int x, int y, String label, Runnable action) {
        return ButtonUtil.builder(ComponentUtil.literal(label), button -> action.run()).pos(x, y).size(18, 18).build();
    }

    /**
     * The button is made inactive with an empty handler, so it shows text but ignores clicks.
     */
    private Button labelButton(int x, int y, int width, String label) {
        Button button = ButtonUtil.builder(ComponentUtil.literal(label), ignored -> { }).pos(x, y).size(width, 18).build();
        button.active = false;
        return button;
    }

    /**
     * Returns -1 when the options are not available or reading the key binding throws.
     */
    private int inventoryKeyCode() {
        if (minecraft == null || minecraft.options == null) {
            return -1;
        }
        try {
            return minecraft.options.keyInventory.getKey().getValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The screen width minus a 12-pixel margin is clamped to 530 to 560, so a width of 600 gives
     * 560 and 550 gives 538.
     */
    private int panelWidth() {
        return Math.min(560, Math.max(530, width - 12));
    }

    /**
     * The same clamp is applied to height with a range of 280 to 292, so a height of 300 gives
     * 288.
     */
    private int panelHeight() {
        return Math.min(292, Math.max(280, height - 12));
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    /**
     * The framework's width and height are replaced with the virtual size that FixedGuiScaleUtil
     * computes from the current values.
     */
    private void applyFixedScreenSize() {
        if (minecraft == null) {
            return;
        }
        width = FixedGuiScaleUtil.virtualWidth(minecraft, width);
        height = FixedGuiScaleUtil.virtualHeight(minecraft, height);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null becomes "", then the text is lowercased with Locale.ROOT, underscores turn into spaces,
     * whitespace runs collapse and the ends are trimmed, so " Nether_Star  x" becomes "nether star
     * x".
     */
    private static String normalize(String value) {
        return safe(value).toLowerCase(Locale.ROOT).replace('_', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Title-cases each normalized word, so "very_rare" becomes "Very Rare" and blank input becomes
     * "Unknown". Normalization leaves single spaces and no edges, so no word is empty and
     * charAt(0) always finds a character.
     */
    private static String display(String value) {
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

    /**
     * Any rarity outside the six known names gets a white border.
     */
    private static int rarityColor(String rarity) {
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
     * quest marks quest goals apart from items, and items always carry an empty description.
     */
    private record Entry(String id, String name, String description, String rarity, String category, boolean quest) { }
}
