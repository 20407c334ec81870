/*
 * Client screen that lists default-banned items and quests, or non-default rarity changes, in a
 * paged ten-by-six icon grid with type, status, rarity, category and text filters. Static fields
 * hold the newest server state. acceptState stores it, pushes it into an open instance or opens a
 * new one, and bumps a revision counter. Each instance copies that state, runs it through
 * applyFilter into filtered lists, draws the current page, and sends ban toggles to the server on
 * clicks. In embedded lobby-wall mode the screen is unscaled, polls the server every three
 * seconds, and shares its search, filters and page as a wall view state in both directions.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.ban.BanManagerNetworking;
import com.obrolio.jamiebingo.ban.DefaultContentBanManager;
import com.obrolio.jamiebingo.ban.DefaultContentBanManager.BanInfo;
import com.obrolio.jamiebingo.ban.DefaultContentBanManager.RarityChangeInfo;
import com.obrolio.jamiebingo.bingo.BingoRarityUtil;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.SlotResolver;
import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.ClientRarityOverrideSettings;
import com.obrolio.jamiebingo.client.render.QuestIconRenderer;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketBanWallViewState;
import com.obrolio.jamiebingo.network.packet.PacketRequestOpenBanManager;
import com.obrolio.jamiebingo.network.packet.PacketSetDefaultBanOverride;
import com.obrolio.jamiebingo.quest.icon.QuestIconData;
import com.obrolio.jamiebingo.quest.icon.QuestIconProvider;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.GuiGraphicsUtil;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Instances run in one of two modes, fixed by the protected constructor. A normal screen renders
 * through FixedGuiScaleUtil virtual coordinates and returns to its parent on close. An embedded
 * lobby wall uses raw coordinates, never closes itself, and keeps its view in sync with the shared
 * wall view.
 */
public class BanManagerScreen extends Screen {
    /**
     * A cell plus its gap is 35 px, so the grid is 10*35-3 = 347 px wide and 6*35-3 = 207 px tall.
     * One page holds 60 entries.
     */
    private static final int COLUMNS = 10, ROWS = 6, CELL = 32, GAP = 3, PAGE_SIZE = COLUMNS * ROWS;
    /**
     * Set by requestOpen only when the given parent is the current screen. acceptState clears it
     * once it uses it to open a new screen.
     */
    private static Screen pendingParent;
    /**
     * Newest server entries, kept in the same quest-first, then name order that instances use. The
     * static accessors hand out immutable copies of these collections.
     */
    private static final List<BanInfo> latestEntries = new ArrayList<>();
    private static final Set<String> latestUnbanned = new LinkedHashSet<>();
    private static final Set<String> latestPlayerBlacklisted = new LinkedHashSet<>();
    /**
     * Rarity changes exactly as the server sent them, kept apart so local presets can be merged in
     * again whenever they change.
     */
    private static final List<RarityChangeInfo> latestServerRarityChanges = new ArrayList<>();
    /**
     * Server changes merged with this client's persisted rarity overrides. This is the list that
     * every view and count reads.
     */
    private static final List<RarityChangeInfo> latestRarityChanges = new ArrayList<>();
    /**
     * latestRevision rises on each acceptState and on each change to the combined rarity list.
     * Embedded walls compare it with embeddedSeenRevision to notice new data while rendering.
     */
    private static int latestPlayers, latestTeams, latestSmallestTeam, latestRevision;
    private static BanManagerNetworking.WallViewState latestWallView = BanManagerNetworking.WallViewState.DEFAULT;
    /**
     * Incremented each time a shared wall view arrives, so embedded walls can tell that
     * latestWallView needs reapplying.
     */
    private static int latestWallViewRevision;

    private final Screen parent;
    private final boolean embeddedLobbyWall;
    /**
     * Instance copy of the entries, sorted by replaceState. Filtering and the side summary both
     * read it.
     */
    private final List<BanInfo> all = new ArrayList<>();
    private final List<BanInfo> filtered = new ArrayList<>();
    private final List<RarityChangeInfo> filteredRarityChanges = new ArrayList<>();
    /**
     * Host-unbanned ids. Clicks change this set at once, before the server answers, and the next
     * acceptState replaces it.
     */
    private final Set<String> unbanned = new LinkedHashSet<>();
    /**
     * Filter options, each always headed by "all" at index 0 once rebuildOptions has run.
     */
    private final List<String> rarities = new ArrayList<>(), categories = new ArrayList<>();
    private EditBox searchBox;
    private Button focusLabel, statusLabel, statusPrevious, statusNext, rarityLabel, categoryLabel, previousPage, nextPage, resetDefaultsButton, viewButton;
    /**
     * focusIndex is 0 all, 1 quests, 2 items. statusIndex is 0 all, 1 banned, 2 unbanned.
     * rarityIndex and categoryIndex point into the option lists.
     */
    private int players, teams, smallestTeam, focusIndex, statusIndex, rarityIndex, categoryIndex, page;
    private boolean rarityChangesView;
    private String lastSearch = "";
    private int embeddedSeenRevision = -1;
    private int embeddedSeenWallViewRevision = -1;
    /**
     * Last wall view this wall sent or accepted from the server. tick compares the search text
     * against it.
     */
    private BanManagerNetworking.WallViewState lastPublishedWallView;
    /**
     * Views published since the last refresh request. They let the render step recognise its own
     * view coming back from the server.
     */
    private final Set<BanManagerNetworking.WallViewState> publishedWallViews = new LinkedHashSet<>();
    private long nextEmbeddedRefreshAt;

    /**
     * The parent is only kept when it is the screen currently shown. Otherwise a later opened
     * screen has a null parent.
     */
    public static void requestOpen(Screen parent) { Minecraft mc = ClientMinecraftUtil.getMinecraft(); pendingParent = mc != null && ClientMinecraftUtil.getScreen(mc) == parent ? parent : null; NetworkHandler.sendToServer(new PacketRequestOpenBanManager()); }
    /**
     * Sends the request with false, the same form the embedded wall uses for its periodic refresh.
     */
    public static void requestRefresh() { NetworkHandler.sendToServer(new PacketRequestOpenBanManager(false)); }
    public static List<BanInfo> latestEntries() { return List.copyOf(latestEntries); }
    public static Set<String> latestUnbannedIds() { return Set.copyOf(latestUnbanned); }
    public static Set<String> latestPlayerBlacklistedIds() { return Set.copyOf(latestPlayerBlacklisted); }
    public static List<RarityChangeInfo> latestRarityChanges() { return List.copyOf(latestRarityChanges); }
    public static List<RarityChangeInfo> latestServerRarityChanges() { return List.copyOf(latestServerRarityChanges); }
    public static int latestPlayerCount() { return latestPlayers; }
    public static int latestTeamCount() { return latestTeams; }
    public static int latestSmallestTeamSize() { return latestSmallestTeam; }
    public static void refreshLocalRarityChanges() { refreshCombinedRarityChanges(); }
    /**
     * A null state becomes DEFAULT, and any other state is sanitized first. The revision bump
     * makes embedded walls reapply the view on their next frame.
     */
    public static void acceptSharedWallViewState(BanManagerNetworking.WallViewState state){ latestWallView=state==null?BanManagerNetworking.WallViewState.DEFAULT:state.sanitized(); latestWallViewRevision++; }

    /**
     * Runs on every render frame. It returns true and bumps latestRevision only when the merged
     * list really differs, so unchanged data does not make walls reload.
     */
    private static boolean refreshCombinedRarityChanges() {
        List<RarityChangeInfo> combined=new ArrayList<>(latestServerRarityChanges);
        mergeLocalRarityPresets(combined);
        if(combined.equals(latestRarityChanges)) return false;
        latestRarityChanges.clear();
        latestRarityChanges.addAll(combined);
        latestRevision++;
        return true;
    }

    /**
     * With no client instance it only stores state. If a BanManagerScreen is current, that screen
     * gets the new data whatever open says. Otherwise a new screen opens only when open is true.
     */
    public static void acceptState(boolean open, List<BanInfo> entries, Set<String> unbannedIds, Set<String> playerBlacklistedIds, List<RarityChangeInfo> rarityChanges, int playerCount, int teamCount, int smallestTeamSize) {
        latestEntries.clear(); if (entries != null) latestEntries.addAll(entries);
        // Booleans sort false before true, so reversing puts quests first. Ties are ordered by
        // name, ignoring case.
        latestEntries.sort(Comparator.comparing(BanInfo::quest).reversed().thenComparing(BanInfo::name, String.CASE_INSENSITIVE_ORDER));
        latestUnbanned.clear(); if (unbannedIds != null) latestUnbanned.addAll(unbannedIds);
        latestPlayerBlacklisted.clear(); if (playerBlacklistedIds != null) latestPlayerBlacklisted.addAll(playerBlacklistedIds);
        latestServerRarityChanges.clear(); if(rarityChanges!=null) latestServerRarityChanges.addAll(rarityChanges);
        // The server list was just replaced, so local presets are merged in again before counts
        // and views read the combined list.
        refreshCombinedRarityChanges();
        // Negative counts are clamped to zero before storing.
        latestPlayers = Math.max(0, playerCount); latestTeams = Math.max(0, teamCount); latestSmallestTeam = Math.max(0, smallestTeamSize); latestRevision++;
        Minecraft mc = ClientMinecraftUtil.getMinecraft(); if (mc == null) return;
        Screen current = ClientMinecraftUtil.getScreen(mc);
        // The raw lists are passed here, and replaceState sorts its own copy.
        if (current instanceof BanManagerScreen screen) screen.replaceState(entries, unbannedIds, playerCount, teamCount, smallestTeamSize);
        else if (open) { BanManagerScreen created = new BanManagerScreen(pendingParent); pendingParent = null; created.replaceState(entries, unbannedIds, playerCount, teamCount, smallestTeamSize); ClientMinecraftUtil.setScreen(mc, created); }
    }

    /**
     * Server changes are keyed by id first, then each persisted local override replaces the entry
     * with the same id. Example: the server has X changed to rare, and a local override sets X to
     * epic over a default of common, so the result shows X changed from common to epic.
     */
    private static void mergeLocalRarityPresets(List<RarityChangeInfo> target){
        Map<String,RarityChangeInfo> merged=new LinkedHashMap<>();
        if(target!=null) for(RarityChangeInfo change:target) if(change!=null&&change.id()!=null) merged.put(change.id(),change);
        for(Map.Entry<String,String> entry:ClientRarityOverrideSettings.getPersistedActiveOverrides().entrySet()){
            BanInfo base=DefaultContentBanManager.describe(entry.getKey(),List.of());
            String changed=BingoRarityUtil.normalize(entry.getValue()), original=BingoRarityUtil.normalize(base.rarity());
            // An override that is blank, or equal to the default rarity once normalized, is not a
            // change and is skipped.
            if(changed.isBlank()||changed.equals(original)) continue;
            merged.put(entry.getKey(),new RarityChangeInfo(base.id(),base.name(),base.quest(),base.category(),base.rarity(),changed));
        }
        target.clear();
        target.addAll(merged.values());
        // Same ordering as the ban entries: quests first, then by name ignoring case.
        target.sort(Comparator.comparing(RarityChangeInfo::quest).reversed().thenComparing(RarityChangeInfo::name,String.CASE_INSENSITIVE_ORDER));
    }

    public BanManagerScreen(Screen parent) { this(parent,false); }
    /**
     * The embedded wall fills itself from the static state at once and marks both revisions as
     * seen, so the first frame does not reload. It then asks the server for fresh state and
     * schedules the next poll three seconds later.
     */
    protected BanManagerScreen(Screen parent,boolean embeddedLobbyWall){
        super(ComponentUtil.literal("Ban Manager"));
        this.parent=parent;
        this.embeddedLobbyWall=embeddedLobbyWall;
        if(embeddedLobbyWall){
            replaceState(latestEntries,latestUnbanned,latestPlayers,latestTeams,latestSmallestTeam);
            applySharedWallView(latestWallView);
            embeddedSeenRevision=latestRevision;
            embeddedSeenWallViewRevision=latestWallViewRevision;
            // Starting from the received view keeps tick from republishing right away unless the
            // search text differs from it.
            lastPublishedWallView=latestWallView;
            NetworkHandler.sendToServer(new PacketRequestOpenBanManager(false));
            nextEmbeddedRefreshAt=System.currentTimeMillis()+3_000L;
        }
    }

    /**
     * Options are rebuilt before filtering, so the rarity and category indices are already clamped
     * to the new lists when applyFilter reads them.
     */
    private void replaceState(List<BanInfo> entries, Set<String> unbannedIds, int playerCount, int teamCount, int smallestTeamSize) {
        all.clear(); if (entries != null) all.addAll(entries);
        all.sort(Comparator.comparing(BanInfo::quest).reversed().thenComparing(BanInfo::name, String.CASE_INSENSITIVE_ORDER));
        unbanned.clear(); if (unbannedIds != null) unbanned.addAll(unbannedIds);
        players = Math.max(0, playerCount); teams = Math.max(0, teamCount); smallestTeam = Math.max(0, smallestTeamSize);
        rebuildOptions(); applyFilter();
    }

    @Override
    protected void init() {
        // This must run first, so the panel coordinates below are computed from the virtual width
        // and height.
        applyFixedScreenSize();
        int x = panelX(), y = panelY();
        searchBox = new EditBox(this.font, x + 14, y + 29, 150, 18, ComponentUtil.literal("Search banned content"));
        // setValue runs after the responder is installed, so restoring the shared search (the
        // view last sent or received) also refilters.
        searchBox.setResponder(value -> applyFilter()); if(embeddedLobbyWall) searchBox.setValue(lastPublishedWallView.search());
        searchBox.setCanLoseFocus(true); this.addRenderableWidget(searchBox);
        int firstX = x + 174;
        // The top row holds Type and Status, 178 px apart. The row below holds Rarity and Category
        // at the same x positions.
        addCycle(firstX, y + 29, () -> cycleFocus(-1), () -> cycleFocus(1), this::focusText, button -> focusLabel = button);
        addStatusCycle(firstX + 178, y + 29);
        addCycle(firstX, y + 50, () -> cycleRarity(-1), () -> cycleRarity(1), this::rarityText, button -> rarityLabel = button);
        addCycle(firstX + 178, y + 50, () -> cycleCategory(-1), () -> cycleCategory(1), this::categoryText, button -> categoryLabel = button);
        int bottom = y + panelHeight() - 25;
        previousPage = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Previous"), b -> changePage(-1)).pos(x + 14, bottom).size(88, 18).build());
        nextPage = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Next"), b -> changePage(1)).pos(x + 108, bottom).size(74, 18).build());
        // Clears local unbans at once for immediate feedback, then asks the server to reset every
        // override.
        resetDefaultsButton = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Reset Default Bans"), b -> {
            unbanned.clear(); applyFilter(); NetworkHandler.sendToServer(PacketSetDefaultBanOverride.resetAll());
        }).pos(x + 190, bottom).size(150, 18).build());
        // Switching views resets to the first page, since page counts differ between the two
        // lists.
        viewButton = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(viewText()), b -> {
            rarityChangesView = !rarityChangesView; page = 0; applyFilter(); publishWallViewIfEmbedded();
        }).pos(x + 348, bottom).size(248, 18).build());
        // Widgets now exist, so this pass also sets label texts and the page buttons' active
        // states.
        applyFilter();
    }

    /**
     * The centre button is inactive and serves only as a label. The sink stores it so
     * updateButtons can rewrite its text.
     */
    private void addCycle(int x, int y, Runnable previous, Runnable next, LabelSupplier label, ButtonSink sink) {
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("<"), b -> previous.run()).pos(x, y).size(18, 18).build());
        Button center = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(label.get()), b -> { }).pos(x + 20, y).size(132, 18).build());
        center.active = false; sink.accept(center);
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(">"), b -> next.run()).pos(x + 154, y).size(18, 18).build());
    }

    /**
     * Built apart from addCycle so all three buttons can be hidden while the rarity-changes view
     * is shown.
     */
    private void addStatusCycle(int x,int y){
        statusPrevious=addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("<"),b->cycleStatus(-1)).pos(x,y).size(18,18).build());
        statusLabel=addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(statusText()),b->{}).pos(x+20,y).size(132,18).build()); statusLabel.active=false;
        statusNext=addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(">"),b->cycleStatus(1)).pos(x+154,y).size(18,18).build());
    }
    /**
     * Rarities are gathered in lower case from entries and from both sides of every rarity change.
     * Known tiers come first in fixed order, then any others alphabetically. Example: a set of
     * rare, common and weird gives all, common, rare, weird. The indices are clamped by position,
     * not matched by name.
     */
    private void rebuildOptions() {
        Set<String> raritySet = new LinkedHashSet<>(), categorySet = new LinkedHashSet<>();
        for (BanInfo entry : all) { if (!entry.rarity().isBlank()) raritySet.add(lower(entry.rarity())); if (!entry.category().isBlank()) categorySet.add(lower(entry.category())); }
        for(RarityChangeInfo entry:latestRarityChanges){ if(!entry.defaultRarity().isBlank()) raritySet.add(lower(entry.defaultRarity())); if(!entry.changedRarity().isBlank()) raritySet.add(lower(entry.changedRarity())); if(!entry.category().isBlank()) categorySet.add(lower(entry.category())); }
        rarities.clear(); rarities.add("all"); for (String rarity : List.of("common","uncommon","rare","epic","legendary","mythic","impossible")) if (raritySet.remove(rarity)) rarities.add(rarity); raritySet.stream().sorted().forEach(rarities::add);
        categories.clear(); categories.add("all"); categorySet.stream().sorted().forEach(categories::add);
        rarityIndex = clampIndex(rarityIndex, rarities); categoryIndex = clampIndex(categoryIndex, categories);
    }

    private void applyFilter() {
        String query = normalize(searchBox == null ? "" : searchBox.getValue()), rarity = option(rarities, rarityIndex), category = option(categories, categoryIndex);
        filtered.clear();
        for (BanInfo entry : all) {
            // An id in an active player blacklist counts as banned even when the host has unbanned
            // it.
            boolean isUnbanned = unbanned.contains(entry.id()) && !latestPlayerBlacklisted.contains(entry.id());
            if ((focusIndex == 1 && !entry.quest()) || (focusIndex == 2 && entry.quest())) continue;
            if (statusIndex == 1 && isUnbanned) continue;
            if (statusIndex == 2 && !isUnbanned) continue;
            // Options are stored in lower case, so the comparison ignores case.
            if (!"all".equals(rarity) && !rarity.equalsIgnoreCase(entry.rarity())) continue;
            if (!"all".equals(category) && !category.equalsIgnoreCase(entry.category())) continue;
            // normalize turns underscores into spaces and collapses whitespace, so the query
            // "diamond sword" matches an id containing diamond_sword.
            String haystack = normalize(entry.name() + " " + entry.id() + " " + entry.category() + " " + entry.reasonText());
            if (!query.isBlank() && !haystack.contains(query)) continue;
            filtered.add(entry);
        }
        filteredRarityChanges.clear();
        for(RarityChangeInfo entry:latestRarityChanges){
            if((focusIndex==1&&!entry.quest())||(focusIndex==2&&entry.quest())) continue;
            // A rarity filter keeps a change when either its default or its changed rarity
            // matches.
            if(!"all".equals(rarity)&&!rarity.equalsIgnoreCase(entry.changedRarity())&&!rarity.equalsIgnoreCase(entry.defaultRarity())) continue;
            if(!"all".equals(category)&&!category.equalsIgnoreCase(entry.category())) continue;
            String haystack=normalize(entry.name()+" "+entry.id()+" "+entry.category()+" "+entry.defaultRarity()+" "+entry.changedRarity());
            if(!query.isBlank()&&!haystack.contains(query)) continue;
            filteredRarityChanges.add(entry);
        }
        // The page is pulled back inside the new page count. lastSearch records the text just
        // used, so tick does not filter the same text again.
        page = Math.max(0, Math.min(page, pageCount() - 1)); lastSearch = searchBox == null ? "" : searchBox.getValue(); updateButtons();
    }

    /**
     * Each filter change returns to page 0 and, on the lobby wall, publishes the new view.
     */
    private void cycleFocus(int delta) { focusIndex = Math.floorMod(focusIndex + delta, 3); page = 0; applyFilter(); publishWallViewIfEmbedded(); }
    private void cycleStatus(int delta) { statusIndex = Math.floorMod(statusIndex + delta, 3); page = 0; applyFilter(); publishWallViewIfEmbedded(); }
    private void cycleRarity(int delta) { rarityIndex = cycle(rarities, rarityIndex, delta); page = 0; applyFilter(); publishWallViewIfEmbedded(); }
    private void cycleCategory(int delta) { categoryIndex = cycle(categories, categoryIndex, delta); page = 0; applyFilter(); publishWallViewIfEmbedded(); }
    /**
     * Paging does not refilter. It only updates the button states and publishes.
     */
    private void changePage(int delta) { page = Math.max(0, Math.min(pageCount() - 1, page + delta)); updateButtons(); publishWallViewIfEmbedded(); }
    /**
     * Ceiling division with a floor of one. For example, 61 entries give (61+59)/60 = 2 pages, and
     * 0 entries give 1.
     */
    private int pageCount() { int size=rarityChangesView?filteredRarityChanges.size():filtered.size(); return Math.max(1, (size + PAGE_SIZE - 1) / PAGE_SIZE); }

    private void updateButtons() {
        if (focusLabel != null) focusLabel.setMessage(ComponentUtil.literal(focusText()));
        if(statusLabel!=null) statusLabel.setMessage(ComponentUtil.literal(statusText()));
        if (rarityLabel != null) rarityLabel.setMessage(ComponentUtil.literal(rarityText()));
        if (categoryLabel != null) categoryLabel.setMessage(ComponentUtil.literal(categoryText()));
        if (previousPage != null) previousPage.active = page > 0;
        if (nextPage != null) nextPage.active = page + 1 < pageCount();
        // The status filter only applies to the banned list
        boolean showStatus=!rarityChangesView;
        if(statusLabel!=null) statusLabel.visible=showStatus;
        if(statusPrevious!=null) statusPrevious.visible=showStatus;
        if(statusNext!=null) statusNext.visible=showStatus;
        // Resetting default bans only applies to the banned list, so the button is hidden in the
        // rarity view.
        if(resetDefaultsButton!=null) resetDefaultsButton.visible=!rarityChangesView;
        if(viewButton!=null) viewButton.setMessage(ComponentUtil.literal(viewText()));
    }
    private String focusText() { return "Type: " + switch (focusIndex) { case 1 -> "Quests"; case 2 -> "Items"; default -> "All"; }; }
    private String statusText(){ return "Status: " + switch (statusIndex) { case 1 -> "Banned"; case 2 -> "Unbanned"; default -> "All"; }; }
    private String rarityText() { return "Rarity: " + display(option(rarities, rarityIndex)); }
    private String categoryText() { return "Category: " + display(option(categories, categoryIndex)); }
    /**
     * The label names the view the button switches to. The count is the size of the combined
     * rarity-change list, not the filtered one.
     */
    private String viewText(){ return rarityChangesView?"Banned List":"Rarity Changes ("+latestRarityChanges.size()+")"; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Checked every frame so that edits to local rarity presets show up without a server round
        // trip.
        boolean localRaritiesChanged=refreshCombinedRarityChanges();
        if(embeddedLobbyWall){
            // After new state the wall view is reapplied, because rarity and category options may
            // have moved and indices are looked up again by name.
            // A view this wall published itself since its last refresh request comes back with the
            // refresh and may be older than what the wall shows: the wall keeps its own view then.
            boolean own=publishedWallViews.contains(latestWallView)&&lastPublishedWallView!=null&&searchBox!=null;
            BanManagerNetworking.WallViewState view=!own?latestWallView:new BanManagerNetworking.WallViewState(searchBox.getValue(),lastPublishedWallView.focusIndex(),lastPublishedWallView.statusIndex(),lastPublishedWallView.rarity(),lastPublishedWallView.category(),lastPublishedWallView.page(),lastPublishedWallView.rarityChangesView());
            // New data resets the options, so the chosen view is reapplied after replaceState to
            // look up the indices by name again.
            if(embeddedSeenRevision!=latestRevision){
                replaceState(latestEntries,latestUnbanned,latestPlayers,latestTeams,latestSmallestTeam);
                applySharedWallView(view);
                embeddedSeenRevision=latestRevision;
            }
            if(embeddedSeenWallViewRevision!=latestWallViewRevision){
                applySharedWallView(view);
                embeddedSeenWallViewRevision=latestWallViewRevision;
                // A view that came back from this wall itself is not adopted as the last published
                // one, so the wall's newer view stays the reference for tick.
                if(!own) lastPublishedWallView=latestWallView;
            }
            // Periodically re-request state while shown as the lobby wall
            long now=System.currentTimeMillis();
            // Polls about every three seconds while shown as the wall.
            if(now>=nextEmbeddedRefreshAt){
                // The reply carries the last view sent before this request, or a newer one.
                publishedWallViews.clear(); if(lastPublishedWallView!=null) publishedWallViews.add(lastPublishedWallView);
                NetworkHandler.sendToServer(new PacketRequestOpenBanManager(false));
                nextEmbeddedRefreshAt=now+3_000L;
            }
        } else if(localRaritiesChanged){
            // A normal screen only needs to refilter when the local presets changed the combined
            // list.
            applyFilter(); updateButtons();
        }
        applyFixedScreenSize();
        // Only the normal screen is scaled. The mouse position is converted too, so hover tests
        // match the virtual layout.
        float appliedScale = embeddedLobbyWall ? 1.0F : FixedGuiScaleUtil.beginScaledRender(graphics, minecraft);
        if (!embeddedLobbyWall) { mouseX = FixedGuiScaleUtil.virtualMouseX(mouseX, minecraft); mouseY = FixedGuiScaleUtil.virtualMouseY(mouseY, minecraft); }
        // The finally block ends the scaled render even when the rarity view returns early.
        try {
        int x = panelX(), y = panelY();
        // Draws a dim overlay over the whole screen, then the panel, then a one-pixel red line
        // along its top.
        graphics.fill(0, 0, width, height, 0xB0101620); graphics.fill(x, y, x + panelWidth(), y + panelHeight(), 0xF0181E2A); graphics.fill(x + 1, y + 1, x + panelWidth() - 1, y + 2, 0xFFE05A5A);
        graphics.centeredText(this.font, rarityChangesView?"Rarity Changes":"Banned Items & Quests", x + panelWidth() / 2, y + 9, 0xFFFFFFFF);
        if(rarityChangesView){ renderRarityChangesView(graphics,mouseX,mouseY,partialTick,x,y); return; }

        int gridX = x + 14, gridY = y + 78;
        int start = page * PAGE_SIZE, end = Math.min(filtered.size(), start + PAGE_SIZE);
        BanInfo hovered = null;
        for (int index = start; index < end; index++) {
            // Example: local index 13 is column 3, row 1, so the cell sits at gridX+105, gridY+35.
            int local = index - start, sx = gridX + (local % COLUMNS) * (CELL + GAP), sy = gridY + (local / COLUMNS) * (CELL + GAP);
            BanInfo entry = filtered.get(index); boolean isUnbanned = unbanned.contains(entry.id()) && !latestPlayerBlacklisted.contains(entry.id());
            // Unbanned cells get a green border and a check mark. Banned ones are bordered in
            // their rarity colour.
            int border = isUnbanned ? 0xFF54E37A : rarityColor(entry.rarity());
            graphics.fill(sx, sy, sx + CELL, sy + CELL, isUnbanned ? 0xFF14261A : 0xFF201417);
            drawBorder(graphics, sx, sy, CELL, border);
            renderEntryIcon(graphics, entry, sx + 2, sy + 2, CELL - 4);
            if (isUnbanned) graphics.text(this.font, "\u2713", sx + CELL - 9, sy + 2, 0xFF55FF77);
            if (mouseX >= sx && mouseX < sx + CELL && mouseY >= sy && mouseY < sy + CELL) hovered = entry;
        }

        // Counts all entries, not just filtered ones, that are effectively banned: not
        // host-unbanned, or player-blacklisted. The side column starts 8 px to the right of the
        // 350 px grid step.
        int sideX = gridX + COLUMNS * (CELL + GAP) + 8, effective = (int) all.stream().filter(entry -> !unbanned.contains(entry.id()) || latestPlayerBlacklisted.contains(entry.id())).count();
        graphics.text(this.font, "Live summary", sideX, gridY, 0xFFFFFFFF);
        graphics.text(this.font, players + " online player" + (players == 1 ? "" : "s"), sideX, gridY + 15, 0xFFB8C7DE);
        graphics.text(this.font, teams + " active team" + (teams == 1 ? "" : "s"), sideX, gridY + 27, 0xFFB8C7DE);
        graphics.text(this.font, "Smallest team: " + smallestTeam, sideX, gridY + 39, 0xFFB8C7DE);
        graphics.text(this.font, effective + " default banned", sideX, gridY + 58, 0xFFFF7777);
        graphics.text(this.font, unbanned.size() + " host unbanned", sideX, gridY + 70, 0xFF66EE88);
        graphics.text(this.font, "Page " + (page + 1) + "/" + pageCount(), sideX, gridY + 89, 0xFFB8C7DE);
        graphics.text(this.font, "Why these are banned", sideX, gridY + 110, 0xFFFFFFFF);
        Map<String, Integer> reasonCounts = new LinkedHashMap<>();
        // Reasons are tallied only over entries that are effectively banned, across the whole
        // list.
        for (BanInfo entry : all) { if (unbanned.contains(entry.id()) && !latestPlayerBlacklisted.contains(entry.id())) continue; for (String reason : entry.reasons()) reasonCounts.merge(reason, 1, Integer::sum); }
        // List.sort is stable, so reasons with equal counts keep the order in which they were
        // first seen.
        List<Map.Entry<String, Integer>> summary = new ArrayList<>(reasonCounts.entrySet()); summary.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        int summaryWidth = Math.max(120, x + panelWidth() - sideX - 12);
        // Only the four most common reasons are listed, each trimmed to the width of the side
        // column.
        for (int i = 0; i < Math.min(4, summary.size()); i++) { Map.Entry<String, Integer> reason = summary.get(i); graphics.text(this.font, fit(shortReason(reason.getKey()) + " (" + reason.getValue() + ")", summaryWidth), sideX, gridY + 124 + i * 13, 0xFFB8C7DE); }
        graphics.text(this.font, "Hover a goal for all reasons.", sideX, gridY + 181, 0xFF8FA8C8);
        if (filtered.isEmpty()) graphics.centeredText(this.font, "No bans match these filters", gridX + COLUMNS * (CELL + GAP) / 2, gridY + 95, 0xFFFF7777);
        // Widgets are drawn after the grid and before the tooltip, so the tooltip appears above
        // the buttons.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The last tooltip lines describe what a click will do, mirroring the three branches in
        // mouseClicked.
        if (hovered != null) { List<Component> tooltip = new ArrayList<>(); tooltip.add(ComponentUtil.literal(hovered.name())); tooltip.add(ComponentUtil.literal(hovered.quest() ? "Quest" : "Item")); tooltip.add(ComponentUtil.literal("Rarity: " + display(hovered.rarity()))); tooltip.add(ComponentUtil.literal("Category: " + display(hovered.category()))); for (String reason : hovered.reasons()) tooltip.add(ComponentUtil.literal("Banned: " + reason)); if(latestPlayerBlacklisted.contains(hovered.id())){tooltip.add(ComponentUtil.literal("This is in an active player blacklist.")); tooltip.add(ComponentUtil.literal("Click to open the custom list editor."));} else tooltip.add(ComponentUtil.literal(unbanned.contains(hovered.id()) ? "Click to restore this default ban." : "Click to unban despite these rules.")); ScreenTooltipUtil.drawComponentTooltip(graphics, this.font, tooltip, mouseX, mouseY, width, height, 300); }
        } finally {
            if (!embeddedLobbyWall) FixedGuiScaleUtil.endScaledRender(graphics, appliedScale);
        }
    }
    /**
     * Draws the icon from a temporary BanInfo built with the default rarity and no reasons, while
     * the border shows the changed rarity. The side totals count every combined change, not only
     * the filtered ones.
     */
    private void renderRarityChangesView(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick,int x,int y){
        int gridX=x+14,gridY=y+78,start=page*PAGE_SIZE,end=Math.min(filteredRarityChanges.size(),start+PAGE_SIZE); RarityChangeInfo hovered=null;
        for(int index=start;index<end;index++){int local=index-start,sx=gridX+(local%COLUMNS)*(CELL+GAP),sy=gridY+(local/COLUMNS)*(CELL+GAP); RarityChangeInfo entry=filteredRarityChanges.get(index); graphics.fill(sx,sy,sx+CELL,sy+CELL,0xFF21182C); drawBorder(graphics,sx,sy,CELL,rarityColor(entry.changedRarity())); renderEntryIcon(graphics,new DefaultContentBanManager.BanInfo(entry.id(),entry.name(),entry.quest(),entry.category(),entry.defaultRarity(),List.of()),sx+2,sy+2,CELL-4); if(mouseX>=sx&&mouseX<sx+CELL&&mouseY>=sy&&mouseY<sy+CELL) hovered=entry;}
        int sideX=gridX+COLUMNS*(CELL+GAP)+8; graphics.text(this.font,"Live rarity changes",sideX,gridY,0xFFFFFFFF); graphics.text(this.font,latestRarityChanges.size()+" non-default total",sideX,gridY+17,0xFFD8B8F4); graphics.text(this.font,"Page "+(page+1)+"/"+pageCount(),sideX,gridY+36,0xFFB8C7DE); graphics.text(this.font,"Combined from players'",sideX,gridY+59,0xFFB8C7DE); graphics.text(this.font,"active rarity presets.",sideX,gridY+72,0xFFB8C7DE); if(filteredRarityChanges.isEmpty()) graphics.centeredText(this.font,"No rarity changes match these filters",gridX+COLUMNS*(CELL+GAP)/2,gridY+95,0xFFD49BFF);
        super.extractRenderState(graphics,mouseX,mouseY,partialTick); if(hovered!=null){List<Component> tooltip=new ArrayList<>(); tooltip.add(ComponentUtil.literal(hovered.name())); tooltip.add(ComponentUtil.literal(hovered.quest()?"Quest":"Item")); tooltip.add(ComponentUtil.literal("Default rarity: "+display(hovered.defaultRarity()))); tooltip.add(ComponentUtil.literal("Current rarity: "+display(hovered.changedRarity()))); tooltip.add(ComponentUtil.literal("Click to open the Rarity Changer.")); ScreenTooltipUtil.drawComponentTooltip(graphics,this.font,tooltip,mouseX,mouseY,width,height,300);}
    }

    /**
     * Left empty because extractRenderState already fills the whole screen with its own dim
     * overlay.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }

    /**
     * The bounds skip the trailing gap, so the grid spans 347 by 207 px.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        MouseButtonEvent fixed = embeddedLobbyWall ? event : FixedGuiScaleUtil.virtualEvent(event, minecraft);
        int mx = (int) fixed.x(), my = (int) fixed.y(), gridX = panelX() + 14, gridY = panelY() + 78, gridW = COLUMNS * (CELL + GAP) - GAP, gridH = ROWS * (CELL + GAP) - GAP;
        if (mx >= gridX && mx < gridX + gridW && my >= gridY && my < gridY + gridH) {
            int col = (mx - gridX) / (CELL + GAP), row = (my - gridY) / (CELL + GAP);
            // Ignore clicks that land in the gap between cells
            if ((mx - gridX) % (CELL + GAP) < CELL && (my - gridY) % (CELL + GAP) < CELL) {
                int index = page * PAGE_SIZE + row * COLUMNS + col;
                // In the rarity view, a click on an empty cell inside the grid returns false
                // without reaching the widgets.
                if(rarityChangesView){ if(index>=0&&index<filteredRarityChanges.size()){ClientMinecraftUtil.setScreen(new RarityChangerScreen()); return true;} return false;}
                if (index >= 0 && index < filtered.size()) {
                    String id = filtered.get(index).id();
                    // Entries in a player blacklist cannot be toggled here. The click opens that
                    // list's editor instead.
                    if(latestPlayerBlacklisted.contains(id)){ClientMinecraftUtil.setScreen(new BlacklistItemsQuestScreen());return true;}
                    // The local set flips at once and the server is told, and the next acceptState
                    // overwrites the set with the server's view.
                    boolean makeUnbanned = !unbanned.contains(id);
                    if (makeUnbanned) unbanned.add(id); else unbanned.remove(id);
                    NetworkHandler.sendToServer(new PacketSetDefaultBanOverride(id, makeUnbanned, false));
                    applyFilter(); return true;
                }
            }
        }
        // Widgets receive the converted event, matching the virtual positions they were laid out
        // with.
        return super.mouseClicked(fixed, doubleClick);
    }
    /**
     * Drag deltas are scaled the same way as positions, so dragging tracks the virtual layout.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return embeddedLobbyWall ? super.mouseDragged(event, dx, dy) : super.mouseDragged(FixedGuiScaleUtil.virtualEvent(event, minecraft), FixedGuiScaleUtil.virtualDelta(dx, minecraft), FixedGuiScaleUtil.virtualDelta(dy, minecraft)); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { return super.mouseReleased(embeddedLobbyWall ? event : FixedGuiScaleUtil.virtualEvent(event, minecraft)); }
    /**
     * The search box gets typed characters first. Only unhandled ones reach the screen.
     */
    @Override public boolean charTyped(CharacterEvent event) { return searchBox != null && searchBox.charTyped(event) || super.charTyped(event); }
    /**
     * Refilters when the search text differs from the last filtered value. The box's responder
     * has already refiltered typed text, so the shared view is published when the text differs
     * from the view last sent or received.
     */
    @Override public void tick() { if (searchBox != null && !searchBox.getValue().equals(lastSearch)) applyFilter(); if (searchBox != null && lastPublishedWallView != null && !searchBox.getValue().equals(lastPublishedWallView.search())) publishWallViewIfEmbedded(); super.tick(); }

    /**
     * Indices wrap mod 3, and rarity and category are looked up by name, with an unknown name
     * falling back to "all". The search is only set when it differs, since setValue triggers the
     * refiltering responder. The page is not clamped here, but applyFilter clamps it, so page 5
     * with two pages becomes page 1.
     */
    private void applySharedWallView(BanManagerNetworking.WallViewState state){ if(state==null) return; focusIndex=Math.floorMod(state.focusIndex(),3); statusIndex=Math.floorMod(state.statusIndex(),3); rarityIndex=indexOfOption(rarities,state.rarity()); categoryIndex=indexOfOption(categories,state.category()); rarityChangesView=state.rarityChangesView(); if(searchBox!=null&&!searchBox.getValue().equals(state.search())) searchBox.setValue(state.search()); page=Math.max(0,state.page()); applyFilter(); }
    /**
     * A view equal to the last one is not sent again. Each sent view is also recorded so the
     * render step can recognise it when it comes back.
     */
    private void publishWallViewIfEmbedded(){ if(!embeddedLobbyWall) return; BanManagerNetworking.WallViewState state=new BanManagerNetworking.WallViewState(searchBox==null?lastSearch:searchBox.getValue(),focusIndex,statusIndex,option(rarities,rarityIndex),option(categories,categoryIndex),page,rarityChangesView).sanitized(); if(state.equals(lastPublishedWallView)) return; lastPublishedWallView=state; publishedWallViews.add(state); NetworkHandler.sendToServer(new PacketBanWallViewState(state)); }
    public void publishEmbeddedViewState(){ publishWallViewIfEmbedded(); }
    /**
     * Matches ignoring case and returns 0, the "all" option, when there is no match.
     */
    private static int indexOfOption(List<String> options,String value){ if(options==null||options.isEmpty()||value==null) return 0; for(int i=0;i<options.size();i++) if(value.equalsIgnoreCase(options.get(i))) return i; return 0; }
    /**
     * The embedded wall ignores close requests and stays in place.
     */
    @Override public void onClose() { if (!embeddedLobbyWall) ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(), parent); }
    @Override
    public boolean keyPressed(KeyEvent event) { if (event.key() == inventoryKeyCode() && (searchBox == null || !searchBox.isFocused())) { onClose(); return true; } return super.keyPressed(event); }

    /**
     * A quest draws only if its id resolves to a slot and that slot has an icon. An item draws
     * only for a non-empty stack, offset 5 px into the given area.
     */
    public static void renderEntryIcon(GuiGraphicsExtractor graphics, BanInfo entry, int x, int y, int size) {
        if (entry.quest()) { BingoSlot slot = SlotResolver.resolveSlot(entry.id()); QuestIconData icon = slot == null ? null : QuestIconProvider.iconFor(slot); if (icon != null) QuestIconRenderer.renderQuestIcon(graphics, x, y, icon, size); return; }
        ItemStack stack = ItemLookupUtil.stack(entry.id()); if (!stack.isEmpty()) GuiGraphicsUtil.item(graphics, stack, x + 5, y + 5);
    }
    /**
     * Draws four one-pixel strips inside the square, for the top, bottom, left and right edges.
     */
    private static void drawBorder(GuiGraphicsExtractor graphics, int x, int y, int size, int color) { graphics.fill(x, y, x + size, y + 1, color); graphics.fill(x, y + size - 1, x + size, y + size, color); graphics.fill(x, y, x + 1, y + size, color); graphics.fill(x + size - 1, y, x + size, y + size, color); }
    /**
     * The panel is clamped to 590 to 610 px wide and 318 to 330 px tall, then centred. For
     * example, a 700 px wide screen gives a 610 px panel at x 45.
     */
    private int panelWidth(){ return Math.min(610,Math.max(590,width-12)); } private int panelHeight(){ return Math.min(330,Math.max(318,height-10)); } private int panelX(){ return (width-panelWidth())/2; } private int panelY(){ return (height-panelHeight())/2; }
    /**
     * Replaces width and height with virtual values for the normal screen only. The embedded wall
     * keeps the real size.
     */
    private void applyFixedScreenSize() { if (!embeddedLobbyWall && minecraft != null) { this.width = FixedGuiScaleUtil.virtualWidth(minecraft, this.width); this.height = FixedGuiScaleUtil.virtualHeight(minecraft, this.height); } }
    /**
     * Any failure while reading the key binding yields -1, so no key matches.
     */
    private int inventoryKeyCode() { try { return minecraft.options.keyInventory.getKey().getValue(); } catch (Throwable ignored) { return -1; } }
    private static int clampIndex(int index, List<String> values) { return values.isEmpty() ? 0 : Math.max(0, Math.min(index, values.size() - 1)); }
    /**
     * Moves exactly one step whatever the size of delta, wrapping around. For example, with three
     * options, index 0 and delta -1 give 2.
     */
    private static int cycle(List<String> values, int index, int delta) { return values.isEmpty() ? 0 : Math.floorMod(index + (delta < 0 ? -1 : 1), values.size()); }
    /**
     * Empty option lists read as "all", so filters never fail before the options are built.
     */
    private static String option(List<String> values, int index) { return values.isEmpty() ? "all" : values.get(clampIndex(index, values)); }
    private static String lower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
    /**
     * Example: "Diamond_Sword  X" becomes "diamond sword x".
     */
    private static String normalize(String value) { return lower(value).replace('_', ' ').replaceAll("\\s+", " ").trim(); }
    /**
     * Title-cases each normalized word, so "very_rare" shows as "Very Rare". A blank value shows
     * as "All".
     */
    private static String display(String value) { String clean = normalize(value); if (clean.isBlank()) return "All"; StringBuilder out = new StringBuilder(); for (String word : clean.split(" ")) { if (!out.isEmpty()) out.append(' '); out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)); } return out.toString(); }
    /**
     * Any rarity not in the list is drawn white.
     */
    private static int rarityColor(String rarity) { return switch (lower(rarity)) { case "common" -> 0xFFB8B8B8; case "uncommon" -> 0xFF55FF55; case "rare" -> 0xFF55AAFF; case "epic" -> 0xFFCC66FF; case "legendary" -> 0xFFFFAA00; case "mythic" -> 0xFFFF5555; case "impossible" -> 0xFFAA0000; default -> 0xFFFFFFFF; }; }
    /**
     * Drops characters while the text plus "..." is wider than maxWidth, and adds "..." only if
     * something was cut. Without a client font the text is returned whole.
     */
    private static String fit(String value, int maxWidth) { String out = value == null ? "" : value; Minecraft mc = ClientMinecraftUtil.getMinecraft(); Font font = mc == null ? null : mc.font; if (font == null) return out; while (!out.isEmpty() && font.width(out + "...") > maxWidth) out = out.substring(0, out.length() - 1); return value != null && out.equals(value) ? out : out + "..."; }
    /**
     * Checks are tried in order, so a reason mentioning "competitive" wins over later matches. A
     * null reason becomes "Compatibility rule", and an unmatched one is shown as given.
     */
    private static String shortReason(String reason) { String normalized = normalize(reason); if (normalized.contains("competitive")) return "Competitive: opponent required"; if (normalized.contains("opponent tracking") || normalized.contains("opponent-tracking")) return "Opponent quests: 2+ teams"; if (normalized.contains("team quest") && normalized.contains("player")) return "Team quests: 2+ players/team"; if (normalized.contains("active team")) return "Requires 2+ active teams"; if (normalized.contains("separate dimension") && normalized.contains("player")) return "Unavailable in per-player worlds"; if (normalized.contains("separate dimension") && normalized.contains("team")) return "Unavailable in per-team worlds"; return reason == null ? "Compatibility rule" : reason; }
    /**
     * Small functional types for addCycle: one supplies the label text, the other receives the
     * created centre button.
     */
    private interface LabelSupplier { String get(); } private interface ButtonSink { void accept(Button button); }
}
