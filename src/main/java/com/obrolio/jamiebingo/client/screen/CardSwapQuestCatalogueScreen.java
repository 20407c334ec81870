/*
 * Shows a paged grid of quests from QuestDatabase, which can be filtered by search text, rarity
 * and category. init builds a name-sorted master list with compete quests and id-less quests left
 * out, derives the filter option lists from it, lays out the widgets, and then runs applyFilter.
 * applyFilter rebuilds the visible subset, clamps the page and refreshes the labels and button
 * states. Cycling a filter skips options that would leave no results. Drawing and mouse input both
 * go through FixedGuiScaleUtil's virtual coordinate space, so the fixed-pixel layout does not
 * depend on the real GUI scale.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.SlotResolver;
import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.render.QuestIconRenderer;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.quest.icon.QuestIconData;
import com.obrolio.jamiebingo.quest.icon.QuestIconProvider;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;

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

public final class CardSwapQuestCatalogueScreen extends Screen {
    private static final int COLUMNS = 10;
    private static final int ROWS = 6;
    private static final int CELL = 32;
    private static final int GAP = 3;
    /**
     * Each page holds 60 cells, and pageCount rounds up, so 61 matching quests make 2 pages.
     */
    private static final int PAGE_SIZE = COLUMNS * ROWS;

    private final Screen parent;
    /**
     * allQuests is the sorted master list and is refilled on every init; filteredQuests is the
     * subset applyFilter currently shows.
     */
    private final List<QuestDefinition> allQuests = new ArrayList<>();
    private final List<QuestDefinition> filteredQuests = new ArrayList<>();

    /**
     * Both option lists always start with "off", which means no filter on that field.
     */
    private final List<String> rarityOptions = new ArrayList<>();
    private final List<String> categoryOptions = new ArrayList<>();

    private EditBox searchBox;
    private Button rarityLabel;
    private Button categoryLabel;
    private Button previousPage;
    private Button nextPage;

    /**
     * These are indexes into the option lists; they survive re-init and are clamped by
     * rebuildFilterOptions.
     */
    private int rarityIndex;
    private int categoryIndex;
    private int page;
    /**
     * This holds the search text last filtered on, and tick compares against it to decide whether
     * to filter again.
     */
    private String lastSearch = "";

    public CardSwapQuestCatalogueScreen(Screen parent) {
        super(ComponentUtil.literal("Quest Catalogue"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The virtual size must be set before panelX and panelY are used, or the widgets would be
        // placed in real-screen coordinates.
        applyFixedScreenSize();
        QuestDatabase.load();
        allQuests.clear();

        for (QuestDefinition quest : QuestDatabase.getQuests()) {
            if (quest == null || quest.id == null || quest.id.isBlank() || isCompeteQuest(quest)) continue;
            allQuests.add(quest);
        }
        // Null names sort as empty strings, so they come first.
        allQuests.sort(Comparator.comparing(q -> safe(q.name)));
        // The options are derived from allQuests, so they can only be built after the list above
        // is filled.
        rebuildFilterOptions();

        final int panelX = panelX();
        final int panelY = panelY();

        searchBox = new EditBox(this.font, panelX + 14, panelY + 30, 170, 18, ComponentUtil.literal("Search quests"));
        searchBox.setResponder(value -> applyFilter());
        searchBox.setCanLoseFocus(true);
        addRenderableWidget(searchBox);

        int rarityX = panelX + 196;
        addRenderableWidget(cycleButton(rarityX, panelY + 30, "<", () -> cycleRarity(-1)));
        // Label buttons only display the current option; updateButtons rewrites their text through
        // the kept references.
        rarityLabel = addRenderableWidget(labelButton(rarityX + 20, panelY + 30, 132, rarityLabel()));
        addRenderableWidget(cycleButton(rarityX + 154, panelY + 30, ">", () -> cycleRarity(1)));

        int categoryX = panelX + 378;
        addRenderableWidget(cycleButton(categoryX, panelY + 30, "<", () -> cycleCategory(-1)));
        categoryLabel = addRenderableWidget(labelButton(categoryX + 20, panelY + 30, 150, categoryLabel()));
        addRenderableWidget(cycleButton(categoryX + 172, panelY + 30, ">", () -> cycleCategory(1)));

        int bottomY = panelY + panelHeight() - 26;
        previousPage = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Previous"), button -> changePage(-1))
            .pos(panelX + 14, bottomY)
            .size(80, 18)
            .build());
        nextPage = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Next"), button -> changePage(1))
            .pos(panelX + 100, bottomY)
            .size(80, 18)
            .build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Back"), button -> onClose())
            .pos(panelX + panelWidth() - 74, bottomY)
            .size(60, 18)
            .build());
        // This runs last because it needs the search box and the label and page buttons to exist
        // already.
        applyFilter();
    }

    private Button cycleButton(int x, int y, String text, Runnable action) {
        return ButtonUtil.builder(ComponentUtil.literal(text), button -> action.run())
            .pos(x, y)
            .size(18, 18)
            .build();
    }

    private Button labelButton(int x, int y, int width, String text) {
        Button button = ButtonUtil.builder(ComponentUtil.literal(text), ignored -> {})
            .pos(x, y)
            .size(width, 18)
            .build();
        // An inactive button ignores clicks, so it acts as a plain label.
        button.active = false;
        return button;
    }

    private void rebuildFilterOptions() {
        // LinkedHashSet removes duplicates among the lowercased values.
        Set<String> questRarities = new LinkedHashSet<>();
        Set<String> questCategories = new LinkedHashSet<>();
        for (QuestDefinition quest : allQuests) {
            if (quest.rarity != null && !quest.rarity.isBlank()) {
                questRarities.add(quest.rarity.toLowerCase(Locale.ROOT));
            }
            if (quest.category != null && !quest.category.isBlank()) {
                questCategories.add(quest.category.toLowerCase(Locale.ROOT));
            }
        }

        rarityOptions.clear();
        rarityOptions.add("off");
        // Known rarities come first in this fixed order, and remove() takes them out of the set so
        // only unknown rarities are left for the alphabetical tail. For example, rarities {rare,
        // special, common} give off, common, rare, special.
        for (String rarity : List.of("common", "uncommon", "rare", "epic", "legendary", "mythic", "impossible")) {
            if (questRarities.remove(rarity)) {
                rarityOptions.add(rarity);
            }
        }
        questRarities.stream().sorted().forEach(rarityOptions::add);

        categoryOptions.clear();
        categoryOptions.add("off");
        questCategories.stream().sorted().forEach(categoryOptions::add);
        
        // The lists may have shrunk since the last init; because "off" is always present, size - 1
        // is never negative.
        rarityIndex = Math.min(rarityIndex, rarityOptions.size() - 1);
        categoryIndex = Math.min(categoryIndex, categoryOptions.size() - 1);
    }

    private void applyFilter() {
        // When called before init has created the search box, this returns early and filters
        // nothing.
        if (searchBox == null) return;
        String query = normalize(searchBox.getValue());
        String rarity = rarityOptions.get(Math.max(0, Math.min(rarityIndex, rarityOptions.size() - 1)));
        String category = categoryOptions.get(Math.max(0, Math.min(categoryIndex, categoryOptions.size() - 1)));

        filteredQuests.clear();
        for (QuestDefinition quest : allQuests) {
            // Matching is a substring test on the normalized name, description and id: the query
            // "Kill_Zombie" becomes "kill zombie" and matches the id kill_zombie, because
            // underscores turn into spaces.
            if (!query.isBlank()) {
                String haystack = normalize(safe(quest.name) + " " + safe(quest.description) + " " + safe(quest.id));
                if (!haystack.contains(query)) continue;
            }
            // A quest with a null rarity or category never matches a specific option, because
            // equalsIgnoreCase(null) is false.
            if (!"off".equals(rarity) && !rarity.equalsIgnoreCase(quest.rarity)) continue;
            if (!"off".equals(category) && !category.equalsIgnoreCase(quest.category)) continue;
            filteredQuests.add(quest);
        }

        // Narrowing the results can strand the page. On page index 3, if the matches drop to 70,
        // pageCount becomes 2 and the page is clamped to 1.
        page = Math.max(0, Math.min(page, pageCount() - 1));
        // Recording the search text here keeps tick from filtering again on the same text.
        lastSearch = searchBox.getValue();
        updateButtons();
    }

    private void cycleRarity(int delta) {
        rarityIndex = cycleToNonEmptyFilter(rarityOptions, rarityIndex, delta, true);
        // Changing a filter always jumps back to the first page.
        page = 0;
        applyFilter();
    }

    private void cycleCategory(int delta) {
        categoryIndex = cycleToNonEmptyFilter(categoryOptions, categoryIndex, delta, false);
        page = 0;
        applyFilter();
    }

    /**
     * Steps through the options in the direction of delta, wrapping with floorMod, and returns the
     * first option that still matches something given the search and the other filter. With 4
     * options, current 0 and delta -1, index 3 is tried first. The last step reaches current
     * itself, and if no option matches, current is returned unchanged.
     */
    private int cycleToNonEmptyFilter(List<String> options, int current, int delta, boolean rarityFilter) {
        if (options.isEmpty()) return 0;
        int direction = delta < 0 ? -1 : 1;
        for (int step = 1; step <= options.size(); step++) {
            int candidate = Math.floorMod(current + (direction * step), options.size());
            if (hasMatchesWith(options.get(candidate), rarityFilter)) {
                return candidate;
            }
        }
        return current;
    }

    private boolean hasMatchesWith(String candidate, boolean rarityFilter) {
        // This uses the same normalization and tests as applyFilter, so a true result means
        // applyFilter will show at least one quest.
        String query = searchBox == null ? "" : normalize(searchBox.getValue());
        String rarity = rarityFilter ? candidate : rarityOptions.get(rarityIndex);
        String category = rarityFilter ? categoryOptions.get(categoryIndex) : candidate;

        for (QuestDefinition quest : allQuests) {
            String haystack = normalize(safe(quest.name) + " " + safe(quest.description) + " " + safe(quest.id));
            if (!query.isBlank() && !haystack.contains(query)) continue;
            if (!"off".equals(rarity) && !rarity.equalsIgnoreCase(quest.rarity)) continue;
            if (!"off".equals(category) && !category.equalsIgnoreCase(quest.category)) continue;
            return true;
        }
        return false;
    }

    private void changePage(int delta) {
        // Clamps the page without wrapping, so Previous on the first page does nothing.
        page = Math.max(0, Math.min(pageCount() - 1, page + delta));
        updateButtons();
    }

    private int pageCount() {
        // Ceiling division with a minimum of 1: 0 quests gives (0 + 59) / 60 = 0, which is raised
        // to 1. An empty result still shows "Page 1/1", and page clamps to 0.
        return Math.max(1, (filteredQuests.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private void updateButtons() {
        if (rarityLabel != null) rarityLabel.setMessage(ComponentUtil.literal(rarityLabel()));
        if (categoryLabel != null) categoryLabel.setMessage(ComponentUtil.literal(categoryLabel()));
        // These lines enable Previous and Next only when another page exists in that direction.
        if (previousPage != null) previousPage.active = page > 0;
        if (nextPage != null) nextPage.active = page + 1 < pageCount();
    }

    private String rarityLabel() {
        // If the list is empty the label falls back to "off", and the index is clamped the same
        // way applyFilter clamps it.
        String value = rarityOptions.isEmpty() ? "off" : rarityOptions.get(Math.max(0, Math.min(rarityIndex, rarityOptions.size() - 1)));
        return "Rarity: " + display(value);
    }

    private String categoryLabel() {
        String value = categoryOptions.isEmpty() ? "off" : categoryOptions.get(Math.max(0, Math.min(categoryIndex, categoryOptions.size() - 1)));
        return "Category: " + display(value);
    }

    @Override
    public void tick() {
        // Filters again whenever the box value differs from the last text filtered on.
        if (searchBox != null && !searchBox.getValue().equals(lastSearch)) {
            applyFilter();
        }
        super.tick();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters go to the search box first and reach the screen only if the box does
        // not consume them.
        return searchBox != null && searchBox.charTyped(event) || super.charTyped(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        applyFixedScreenSize();
        // The scale returned here must reach endScaledRender in the finally block, so the pose is
        // restored even if drawing throws. The mouse position is converted to virtual coordinates
        // to match the layout.
        float appliedScale = FixedGuiScaleUtil.beginScaledRender(graphics, minecraft);
        mouseX = FixedGuiScaleUtil.virtualMouseX(mouseX, minecraft);
        mouseY = FixedGuiScaleUtil.virtualMouseY(mouseY, minecraft);
        try {
        int panelX = panelX();
        int panelY = panelY();
        int panelW = panelWidth();
        int panelH = panelHeight();
        // Draws a dim full-screen backdrop, then the panel, then a 1 px accent line along its top.
        graphics.fill(0, 0, this.width, this.height, 0xB0101620);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0181E2A);
        graphics.fill(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 2, 0xFF8496B0);
        graphics.centeredText(this.font, "Quest Catalogue", panelX + panelW / 2, panelY + 9, 0xFFFFFFFF);

        int gridX = panelX + 14;
        int gridY = panelY + 58;
        int start = page * PAGE_SIZE;
        int end = Math.min(filteredQuests.size(), start + PAGE_SIZE);
        QuestDefinition hovered = null;

        // Only the current page's slice is drawn. A local index maps to a column and row: local 13
        // is column 3, row 1, which places the cell at gridX + 105, gridY + 35.
        for (int index = start; index < end; index++) {
            int local = index - start;
            int x = gridX + (local % COLUMNS) * (CELL + GAP);
            int y = gridY + (local / COLUMNS) * (CELL + GAP);
            QuestDefinition quest = filteredQuests.get(index);

            // The rarity color is drawn as four 1 px strips that frame the dark cell.
            int border = rarityColor(quest.rarity);
            graphics.fill(x, y, x + CELL, y + CELL, 0xFF10141D);
            graphics.fill(x, y, x + CELL, y + 1, border);
            graphics.fill(x, y + CELL - 1, x + CELL, y + CELL, border);
            graphics.fill(x, y, x + 1, y + CELL, border);
            graphics.fill(x + CELL - 1, y, x + CELL, y + CELL, border);

            // An icon is drawn only when the quest id resolves to a slot and that slot has an
            // icon; otherwise the framed cell stays empty.
            BingoSlot slot = SlotResolver.resolveSlot(quest.id);
            QuestIconData icon = slot == null ? null : QuestIconProvider.iconFor(slot);
            if (icon != null) {
                // The icon is inset 2 px, so it is 28 px in a 32 px cell.
                QuestIconRenderer.renderQuestIcon(graphics, x + 2, y + 2, icon, CELL - 4);
            }

            // The hover bounds are half-open, so the 3 px gaps between cells hover nothing.
            if (mouseX >= x && mouseX < x + CELL && mouseY >= y && mouseY < y + CELL) {
                hovered = quest;
            }
        }

        // The side text starts 8 px past the grid, which spans 10 × 35 = 350 px.
        int sideX = gridX + (COLUMNS * (CELL + GAP)) + 8;
        graphics.text(this.font, filteredQuests.size() + " quests", sideX, gridY + 2, 0xFFFFFFFF);
        graphics.text(this.font, "Page " + (page + 1) + "/" + pageCount(), sideX, gridY + 16, 0xFFB8C7DE);
        graphics.text(this.font, "Earn tokens by", sideX, gridY + 42, 0xFFB8C7DE);
        graphics.text(this.font, "completing quests", sideX, gridY + 54, 0xFFB8C7DE);
        graphics.text(this.font, "during prep.", sideX, gridY + 66, 0xFFB8C7DE);

        if (filteredQuests.isEmpty()) {
            graphics.centeredText(this.font, "No quests match these filters", gridX + 175, gridY + 95, 0xFFFF7777);
        }

        // Widgets are drawn before the tooltip so the tooltip appears on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (hovered != null) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(ComponentUtil.literal(safe(hovered.name)));
            if (hovered.description != null && !hovered.description.isBlank()) {
                tooltip.add(ComponentUtil.literal(hovered.description));
            }
            tooltip.add(ComponentUtil.literal("Rarity: " + display(hovered.rarity)));
            tooltip.add(ComponentUtil.literal("Category: " + display(hovered.category)));
            if (hovered.extra != null && !hovered.extra.isBlank()) {
                tooltip.add(ComponentUtil.literal(hovered.extra));
            }
            ScreenTooltipUtil.drawComponentTooltip(graphics, font, tooltip, mouseX, mouseY, width, height, 260);
        }
        } finally {
            FixedGuiScaleUtil.endScaledRender(graphics, appliedScale);
        }
    }

    /**
     * Draws nothing here, because extractRenderState already fills its own backdrop.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void onClose() {
        ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(), parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The inventory key closes every screen, except while the search box has focus, so that
        // letter can still be typed into it.
        if (event.key() == inventoryKeyCode() && (searchBox == null || !searchBox.isFocused())) {
            ClientMinecraftUtil.setScreen(null);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Events are converted to virtual coordinates so they hit widgets that were placed in
        // virtual space.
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

    private int inventoryKeyCode() {
        // Returns -1 when the options are unavailable or the key lookup throws.
        if (minecraft == null || minecraft.options == null) return -1;
        try {
            return minecraft.options.keyInventory.getKey().getValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static boolean isCompeteQuest(QuestDefinition quest) {
        // Quests in the compete category are left out of the catalogue.
        return quest != null && "compete".equalsIgnoreCase(quest.category);
    }

    private int panelWidth() {
        // The width is the screen width minus a 20 px margin, clamped to 570..590: a width of 600
        // gives 580. The height is clamped the same way to 292..306.
        return Math.min(590, Math.max(570, this.width - 20));
    }

    private int panelHeight() {
        return Math.min(306, Math.max(292, this.height - 20));
    }

    private int panelX() {
        // Centers the panel; if the screen is narrower than the panel, the result can be negative.
        return (this.width - panelWidth()) / 2;
    }

    private int panelY() {
        return (this.height - panelHeight()) / 2;
    }

    private void applyFixedScreenSize() {
        if (minecraft == null) return;
        // Replaces the screen size with FixedGuiScaleUtil's virtual width and height, which all
        // the layout math uses.
        this.width = FixedGuiScaleUtil.virtualWidth(minecraft, this.width);
        this.height = FixedGuiScaleUtil.virtualHeight(minecraft, this.height);
    }

    private static String normalize(String value) {
        // Turns null into an empty string, lowercases, turns underscores into spaces, collapses
        // runs of whitespace and trims: "  Deep_Dark  Run" becomes "deep dark run".
        return safe(value).toLowerCase(Locale.ROOT).replace('_', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String display(String value) {
        // Title-cases the normalized words, so "ultra_rare" becomes "Ultra Rare". Because
        // normalize collapsed the spaces, splitting on one space never yields an empty word for
        // charAt(0).
        String clean = normalize(value);
        if (clean.isBlank()) return "Unknown";
        StringBuilder out = new StringBuilder();
        for (String word : clean.split(" ")) {
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    private static int rarityColor(String rarity) {
        // A null or unknown rarity falls back to a white border.
        return switch (safe(rarity).toLowerCase(Locale.ROOT)) {
            case "impossible" -> 0xFFAA0000;
            case "mythic" -> 0xFFFF5555;
            case "legendary" -> 0xFFFFAA00;
            case "epic" -> 0xFFCC66FF;
            case "rare" -> 0xFF55AAFF;
            case "uncommon" -> 0xFF55FF55;
            case "common" -> 0xFFB8B8B8;
            default -> 0xFFFFFFFF;
        };
    }
}
