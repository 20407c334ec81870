/*
 * Keeps the editor's state in plain fields and rebuilds every widget from them in init, so each
 * button that changes state ends by calling init again. Typing writes straight back into the
 * fields through the EditBox responders. edit copies a quest into the fields, and spec turns the
 * fields back into a CustomQuestSpec. addQuest and newPack change only the local pack list, which
 * reaches the server only through save or test.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketCustomQuestPacks;
import com.obrolio.jamiebingo.network.packet.PacketTestCustomQuests;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPack;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPackStore;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * The quest maker: the custom quest packs (from CustomQuestPackStore) and the quests of the
 * selected pack on the left, an editor of one quest's fields on the right. "Add / Update Quest"
 * puts the edited quest into the selected pack, "Save" sends every pack to the server
 * (PacketCustomQuestPacks), "Test Pack" starts a game on the pack's quests (PacketTestCustomQuests).
 *
 * Code words are typed as KIND=value words separated by spaces (UNIQUE alone), for example
 * "ACTION=BREAK TARGET=minecraft:stone NUMBER=3 CONNECTOR=OR ACTION=PLACE TARGET=minecraft:dirt".
 */
public class QuestMakerScreen extends Screen {
    private static final String[] RARITIES = {"common", "uncommon", "rare", "epic", "legendary", "mythic"};
    private static final int PACK_ROWS = 6, QUEST_ROWS = 9, ROW = 22;
    private static final int LEFT = 12, LEFT_WIDTH = 190, LABEL_X = 230, FIELD_X = 330, FIELD_WIDTH = 300;

    /**
     * A mutable copy of the stored packs, changed locally until save sends them all.
     */
    private final List<CustomQuestPack> packs = new ArrayList<>(CustomQuestPackStore.load());
    /**
     * -1 means no pack is selected; init, addQuest, test and the render check for it before
     * indexing.
     */
    private int selectedPack = packs.isEmpty() ? -1 : 0;
    /** The id of the quest being edited; null for a new quest. */
    private String editingId;
    private String packName = "";
    private String title = "";
    private String description = "";
    private String rarity = "common";
    private String category = "custom";
    private CustomQuestSpec.Action action = CustomQuestSpec.Action.OBTAIN;
    private String target = "minecraft:stone";
    private String amount = "1";
    private CustomQuestSpec.TargetGroup group = CustomQuestSpec.TargetGroup.SPECIFIC;
    private boolean unique;
    private String codeWords = "";
    private String icon = "";
    private String status = "";

    public QuestMakerScreen() {
        super(ComponentUtil.literal("Quest Maker"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        clearWidgets();
        // Only the first PACK_ROWS packs get a button. Rows are ROW (22) pixels apart from y 40,
        // so the sixth row sits at 150 and New Pack at 40 + 6 * 22 = 172.
        for (int i = 0; i < Math.min(PACK_ROWS, packs.size()); i++) {
            // A copy of i for the lambda, since the loop variable itself changes.
            int index = i;
            CustomQuestPack pack = packs.get(i);
            String label = (i == selectedPack ? "> " : "") + pack.name() + " (" + pack.quests().size() + ")";
            addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(label), b -> selectPack(index))
                    .pos(LEFT, 40 + i * ROW).size(LEFT_WIDTH, 20).build());
        }
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("New Pack"), b -> newPack())
                .pos(LEFT, 40 + PACK_ROWS * ROW).size(LEFT_WIDTH, 20).build());
        List<CustomQuestSpec> quests = selectedPack < 0 ? List.of() : packs.get(selectedPack).quests();
        for (int i = 0; i < Math.min(QUEST_ROWS, quests.size()); i++) {
            CustomQuestSpec quest = quests.get(i);
            // With editingId null (a new quest), equals is false and no row is marked.
            String label = (quest.id().equals(editingId) ? "> " : "") + quest.title();
            addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(label), b -> edit(quest))
                    .pos(LEFT, 212 + i * ROW).size(LEFT_WIDTH, 20).build());
        }

        // Field y values step by 24 from 40 and line up with the labels drawn in
        // extractRenderState. Since init reads the fields, text already typed survives a rebuild
        // caused by a cycle button.
        field(40, packName, 64, value -> packName = value);
        field(64, title, 64, value -> title = value);
        field(88, description, 256, value -> description = value);
        // indexOf gives -1 for a rarity outside RARITIES, so the next press lands on index 0,
        // "common". Likewise "mythic" (5) wraps to (5 + 1) % 6 = 0.
        cycle(112, "Rarity: " + rarity, () -> rarity = RARITIES[(indexOf(RARITIES, rarity) + 1) % RARITIES.length]);
        field(136, category, 64, value -> category = value);
        cycle(160, "Action: " + action.label, () -> action = next(CustomQuestSpec.Action.values(), action));
        field(184, target, 128, value -> target = value);
        field(208, amount, 6, value -> amount = value);
        cycle(232, "Group: " + group.name(), () -> group = next(CustomQuestSpec.TargetGroup.values(), group));
        cycle(256, "Unique: " + (unique ? "Yes" : "No"), () -> unique = !unique);
        field(280, codeWords, 512, value -> codeWords = value);
        field(304, icon, 128, value -> icon = value);

        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Add / Update Quest"), b -> addQuest())
                .pos(FIELD_X, 336).size(145, 20).build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("New Quest"), b -> edit(null))
                .pos(FIELD_X + 155, 336).size(145, 20).build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Save"), b -> save())
                .pos(LABEL_X, height - 28).size(100, 20).build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Test Pack"), b -> test())
                .pos(LABEL_X + 110, height - 28).size(100, 20).build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Done"), b -> onClose())
                .pos(LABEL_X + 220, height - 28).size(100, 20).build());
    }

    private void field(int y, String value, int maxLength, Consumer<String> responder) {
        EditBox box = new EditBox(font, FIELD_X, y, FIELD_WIDTH, 18, ComponentUtil.literal(""));
        // The limit is set before the value so it applies to the initial text as well, and the
        // responder is attached last so setting that text does not feed back into the field.
        box.setMaxLength(maxLength);
        box.setValue(value);
        box.setResponder(responder);
        addRenderableWidget(box);
    }

    private void cycle(int y, String label, Runnable change) {
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(label), b -> {
            change.run();
            // Rebuilds the widgets so the button label shows the new value.
            init();
        }).pos(FIELD_X, y).size(FIELD_WIDTH, 20).build());
    }

    private static <E> E next(E[] values, E current) {
        // An element not found (-1) steps to the first element.
        return values[(indexOf(values, current) + 1) % values.length];
    }

    private static <E> int indexOf(E[] values, E value) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    private void selectPack(int index) {
        selectedPack = index;
        // Clears the editor so a quest id from the old pack is not carried over.
        edit(null);
    }

    private void newPack() {
        // The pack takes its name from the pack-name field as typed, which may be empty.
        packs.add(new CustomQuestPack(packName, true, List.of()));
        selectedPack = packs.size() - 1;
        status = "Added pack " + packs.get(selectedPack).name() + ".";
        init();
    }

    /** Loads the quest into the editor; null starts a new quest. */
    private void edit(CustomQuestSpec quest) {
        CustomQuestSpec spec = quest == null ? CustomQuestSpec.blank() : quest;
        // title and description start empty for a new quest; the other fields take
        // CustomQuestSpec.blank()'s values.
        editingId = quest == null ? null : quest.id();
        title = quest == null ? "" : spec.title();
        description = quest == null ? "" : spec.description();
        rarity = spec.rarity();
        category = spec.category();
        action = spec.action();
        target = spec.target();
        amount = Integer.toString(spec.amount());
        group = spec.targetGroup();
        unique = spec.unique();
        List<String> words = new ArrayList<>();
        // A word with an empty value is shown as its kind alone. This is the form spec() parses
        // back, so a quest round-trips through the editor.
        for (CustomQuestSpec.CodeWord word : spec.codeWords()) words.add(word.value().isEmpty() ? word.kind() : word.kind() + "=" + word.value());
        codeWords = String.join(" ", words);
        // Only the first icon layer's value is editable here.
        icon = spec.iconLayers().isEmpty() ? "" : spec.iconLayers().getFirst().value();
        init();
    }

    /** The quest the editor's fields describe. */
    private CustomQuestSpec spec() {
        int count;
        try {
            count = Integer.parseInt(amount.trim());
        } catch (NumberFormatException e) {
            // Any text that is not an integer, such as "3x" or "", becomes 1; "0" or "-2" parse
            // and pass through unchanged.
            count = 1;
        }
        List<CustomQuestSpec.CodeWord> words = new ArrayList<>();
        // Splitting an empty string yields one empty word, which the isEmpty check skips.
        for (String word : codeWords.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            int equals = word.indexOf('=');
            // The split is at the first '=', so "TARGET=a=b" gives kind "TARGET" and value "a=b".
            words.add(equals < 0 ? new CustomQuestSpec.CodeWord(word, "", null)
                    : new CustomQuestSpec.CodeWord(word.substring(0, equals), word.substring(equals + 1), null));
        }
        List<CustomQuestSpec.IconLayer> layers = icon.isBlank() ? List.of()
                : List.of(new CustomQuestSpec.IconLayer(CustomQuestSpec.IconType.ITEM, icon, CustomQuestSpec.IconPosition.CENTRE));
        // editingId is null for a new quest. addQuest then reads the id from the returned spec,
        // not from this field.
        return new CustomQuestSpec(editingId, title, description, rarity, category, action, target, count, group,
                unique, true, words, layers, null, null);
    }

    /** Puts the edited quest into the selected pack (a new pack when there is none), replacing the quest of the same id. */
    private void addQuest() {
        if (selectedPack < 0) {
            packs.add(new CustomQuestPack(packName, true, List.of()));
            selectedPack = packs.size() - 1;
        }
        CustomQuestSpec quest = spec();
        CustomQuestPack pack = packs.get(selectedPack);
        List<CustomQuestSpec> quests = new ArrayList<>(pack.quests());
        // Removing first and appending means an updated quest moves to the end of the pack's list.
        quests.removeIf(existing -> existing.id().equals(quest.id()));
        quests.add(quest);
        // The pack is rebuilt around a new list rather than changed in place, since a pack made
        // with List.of() holds an immutable list.
        packs.set(selectedPack, new CustomQuestPack(pack.name(), pack.enabled(), quests));
        // After the first add, the editor points at the stored quest, so pressing the button again
        // replaces it instead of adding another.
        editingId = quest.id();
        status = "Put " + quest.title() + " (" + quest.id() + ") in " + pack.name() + ". Save to keep it.";
        init();
    }

    private void save() {
        NetworkHandler.sendToServer(PacketCustomQuestPacks.of(packs));
        // No init call is needed, since extractRenderState draws status every frame.
        status = "Saved " + packs.size() + " pack(s).";
    }

    /** Starts a test game on the selected pack's quests; the server refuses in chat when it cannot. */
    private void test() {
        if (selectedPack < 0) {
            status = "Select a pack to test.";
            return;
        }
        List<String> ids = packs.get(selectedPack).quests().stream().map(CustomQuestSpec::id).toList();
        // Sends every pack, unsaved edits included, with the ids of the selected pack's quests
        // only.
        NetworkHandler.sendToServer(new PacketTestCustomQuests(CustomQuestPackStore.toJson(packs), ids));
        onClose();
    }

    @Override
    public void onClose() {
        ClientMinecraftUtil.setScreen(null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The background is filled before super draws the widgets, so they appear on top of it.
        graphics.fill(0, 0, width, height, 0xE0101620);
        graphics.centeredText(font, "Quest Maker", width / 2, 12, 0xFFFFFFFF);
        graphics.text(font, "Packs", LEFT, 28, 0xFF9BE7E1);
        graphics.text(font, selectedPack < 0 ? "No pack selected" : "Quests of " + packs.get(selectedPack).name(), LEFT, 200, 0xFF9BE7E1);
        // The empty labels sit beside the cycle buttons, which carry their own text. Each label's
        // y is 45 + i * 24, five pixels below its field.
        String[] labels = {"New pack name", "Title", "Description", "", "Category", "", "Target", "Amount", "", "", "Code words", "Icon item"};
        for (int i = 0; i < labels.length; i++) graphics.text(font, labels[i], LABEL_X, 45 + i * 24, 0xFFE2EDF7);
        graphics.text(font, status, LABEL_X, 370, 0xFFB5C7D7);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
