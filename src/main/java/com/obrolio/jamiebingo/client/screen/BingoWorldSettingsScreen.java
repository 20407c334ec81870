/*
 * Edits a world settings snapshot loaded from ClientWorldSettingsStore through a grid of toggle
 * buttons, cycle buttons, sliders and a seed box. Each widget action builds a whole new snapshot
 * record, copying every field except the one changed, and passes it to change(). change() replaces
 * the field, queues the matching packet in sent, saves to the store, reruns every relabel closure
 * so all labels show the new values, and sends the packet. reloadEmbeddedState matches incoming
 * states against that queue. Import World sends only the typed folder plus the current dimension,
 * RNG, adventure and portal settings.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.ClientWorldSettingsStore;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketImportCustomWorld;
import com.obrolio.jamiebingo.network.packet.PacketSetWorldSettings;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Edits the world settings snapshot kept by ClientWorldSettingsStore. Each change saves at once
 * and goes to the server. A world save folder typed here is imported as the play world template.
 * An embedded lobby wall never closes itself and can be reloaded from the store.
 */
public class BingoWorldSettingsScreen extends Screen {
    /** World types offered here: normal, amplified, custom biome size, single biome. */
    private static final int[] WORLD_TYPES = {0, 1, 3, 4};

    /**
     * True for the lobby wall copy, which has no Done button and ignores onClose.
     */
    private final boolean embeddedLobbyWall;
    /**
     * Every label, slider position and outgoing edit is read from this field, so it must be
     * replaced before relabels run.
     */
    protected ClientWorldSettingsStore.WorldSettingsSnapshot snapshot;
    /**
     * Closures that reread snapshot into one widget's label or slider position; init refills the
     * list each time it builds the widgets.
     */
    private final List<Runnable> relabels = new ArrayList<>();
    private EditBox seedBox;
    /** The edits this screen sent whose states have not come back yet, oldest first. */
    private final List<PacketSetWorldSettings> sent = new ArrayList<>();

    protected BingoWorldSettingsScreen(boolean embeddedLobbyWall) {
        super(ComponentUtil.literal("World Settings"));
        this.embeddedLobbyWall = embeddedLobbyWall;
        this.snapshot = ClientWorldSettingsStore.load();
    }

    public BingoWorldSettingsScreen() {
        this(false);
    }

    /**
     * Re-reads the snapshot from the store and shows it, unless it is the state of an edit this
     * screen sent before its latest one: the screen keeps its newer edits then. A state that
     * answers none of them (another player, an import, a refusal) shows, and they are forgotten.
     */
    public void reloadEmbeddedState() {
        ClientWorldSettingsStore.WorldSettingsSnapshot state = ClientWorldSettingsStore.load();
        // Matching relies on PacketSetWorldSettings equality. Example: sent is [A, B, C] and the
        // state equals B, so answered is 1, A and B are dropped, C stays pending and the method
        // returns without showing B. If the state equals C, the list empties and the state is
        // shown.
        int answered = sent.indexOf(packetOf(state));
        // When nothing matches, the end index is the full size, so every pending edit is dropped.
        sent.subList(0, answered < 0 ? sent.size() : answered + 1).clear();
        if (answered >= 0 && !sent.isEmpty()) return;
        snapshot = state;
        // Runs after snapshot is replaced, so the responder this setValue triggers sees equal text
        // and sends nothing back. The equality check skips resetting a box that already shows the
        // value.
        if (seedBox != null && !seedBox.getValue().equals(snapshot.setSeedText())) seedBox.setValue(snapshot.setSeedText());
        relabels.forEach(Runnable::run);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // init can run again on the same screen; without this, closures for discarded widgets
        // would pile up.
        relabels.clear();
        // Two 200-wide columns with a 10 gap, spanning the same 410 pixels as the seed box.
        int left = width / 2 - 205, right = width / 2 + 5, y = 44;
        toggle(left, y, "New Seed Each Game", s -> s.newSeedEachGame(), v -> with(v, null, null, null, null, null, null));
        cycle(right, y, () -> "World Type: " + worldTypeLabel(snapshot.worldTypeMode()), () -> {
            int next = 0;
            // Takes the entry after the current mode and wraps around. Example: mode 4 sits at
            // index 3, so next is 0 (Normal). A mode not in the list leaves next at 0.
            for (int i = 0; i < WORLD_TYPES.length; i++) if (WORLD_TYPES[i] == snapshot.worldTypeMode()) next = (i + 1) % WORLD_TYPES.length;
            change(new ClientWorldSettingsStore.WorldSettingsSnapshot(snapshot.newSeedEachGame(), WORLD_TYPES[next],
                    snapshot.worldCustomBiomeSizeBlocks(), snapshot.worldTerrainHillinessPercent(), snapshot.worldStructureFrequencyPercent(),
                    snapshot.singleBiomeId(), snapshot.surfaceCaveBiomes(), snapshot.setSeedText(), snapshot.adventureMode(),
                    snapshot.prelitPortalsMode(), snapshot.separateDimensionsMode(), snapshot.separateDimensionsSameSeed(),
                    snapshot.rngEnabled(), snapshot.importedWorld(), snapshot.importedWorldName()));
        });
        y += 24;
        // Each slider passes only its own value and rereads the other two, so numbers() rewrites
        // all three together.
        slider(left, y, "Biome Size", " blocks", 16, 512, () -> snapshot.worldCustomBiomeSizeBlocks(), v -> numbers(v, snapshot.worldTerrainHillinessPercent(), snapshot.worldStructureFrequencyPercent()));
        cycle(right, y, () -> "Single Biome: " + snapshot.singleBiomeId(), () -> {
            // The single biome cycles in the online preset's order.
            String[] biomes = OnlineWorldSettingsScreen.BIOME_OPTIONS;
            int index = 0;
            // An id not in the list leaves index at 0, so the next click jumps to the second
            // entry.
            for (int i = 0; i < biomes.length; i++) if (biomes[i].equals(snapshot.singleBiomeId())) index = i;
            change(new ClientWorldSettingsStore.WorldSettingsSnapshot(snapshot.newSeedEachGame(), snapshot.worldTypeMode(),
                    snapshot.worldCustomBiomeSizeBlocks(), snapshot.worldTerrainHillinessPercent(), snapshot.worldStructureFrequencyPercent(),
                    biomes[(index + 1) % biomes.length], snapshot.surfaceCaveBiomes(), snapshot.setSeedText(),
                    snapshot.adventureMode(), snapshot.prelitPortalsMode(), snapshot.separateDimensionsMode(),
                    snapshot.separateDimensionsSameSeed(), snapshot.rngEnabled(), snapshot.importedWorld(), snapshot.importedWorldName()));
        });
        y += 24;
        slider(left, y, "Hilliness", "%", 0, 100, () -> snapshot.worldTerrainHillinessPercent(), v -> numbers(snapshot.worldCustomBiomeSizeBlocks(), v, snapshot.worldStructureFrequencyPercent()));
        toggle(right, y, "Surface Cave Biomes", s -> s.surfaceCaveBiomes(), v -> with(null, v, null, null, null, null, null));
        y += 24;
        slider(left, y, "Structures", "%", 0, 400, () -> snapshot.worldStructureFrequencyPercent(), v -> numbers(snapshot.worldCustomBiomeSizeBlocks(), snapshot.worldTerrainHillinessPercent(), v));
        toggle(right, y, "Adventure Mode", s -> s.adventureMode(), v -> with(null, null, v, null, null, null, null));
        y += 24;
        // The label clamps before indexing the four names. The click adds one modulo 4, so 3 wraps
        // to 0 (Off).
        cycle(left, y, () -> "Prelit Portals: " + new String[]{"Off", "Nether", "End", "Both"}[BingoGameData.clampPrelitPortalsMode(snapshot.prelitPortalsMode())],
                () -> with(null, null, null, (snapshot.prelitPortalsMode() + 1) % 4, null, null, null));
        // Cycles 0, 1, 2 and back to 0.
        cycle(right, y, () -> "Separate Dimensions: " + new String[]{"Off", "Per Team", "Per Player"}[snapshot.separateDimensionsMode()],
                () -> with(null, null, null, null, (snapshot.separateDimensionsMode() + 1) % 3, null, null));
        y += 24;
        toggle(left, y, "Same Seed Per Dimension", s -> s.separateDimensionsSameSeed(), v -> with(null, null, null, null, null, v, null));
        // Randomness is equalized while world RNG is off.
        toggle(right, y, "Equalized RNG", s -> !s.rngEnabled(), v -> with(null, null, null, null, null, null, !v));
        // The wider gap leaves room for the seed label, which is drawn 11 pixels above the box.
        y += 34;
        seedBox = new EditBox(font, left, y, 410, 20, ComponentUtil.literal("Set Seed"));
        seedBox.setMaxLength(4096);
        seedBox.setValue(snapshot.setSeedText());
        seedBox.setResponder(text -> {
            // Stops echoes: text that already equals the snapshot, as after a reload, is not sent
            // again.
            if (text.equals(snapshot.setSeedText())) return;
            change(new ClientWorldSettingsStore.WorldSettingsSnapshot(snapshot.newSeedEachGame(), snapshot.worldTypeMode(),
                    snapshot.worldCustomBiomeSizeBlocks(), snapshot.worldTerrainHillinessPercent(), snapshot.worldStructureFrequencyPercent(),
                    snapshot.singleBiomeId(), snapshot.surfaceCaveBiomes(), text, snapshot.adventureMode(), snapshot.prelitPortalsMode(),
                    snapshot.separateDimensionsMode(), snapshot.separateDimensionsSameSeed(), snapshot.rngEnabled(),
                    snapshot.importedWorld(), snapshot.importedWorldName()));
        });
        addRenderableWidget(seedBox);
        // The folder text is never stored in the snapshot; it is only read when Import World is
        // pressed.
        EditBox worldFolderBox = new EditBox(font, left, y + 50, 300, 20, ComponentUtil.literal("World Save Folder"));
        worldFolderBox.setMaxLength(4096);
        addRenderableWidget(worldFolderBox);
        // The folder is trimmed, and the imported flag and name are not changed here; they only
        // change when a later state is reloaded.
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Import World"), b -> NetworkHandler.sendToServer(
                new PacketImportCustomWorld(worldFolderBox.getValue().trim(), snapshot.separateDimensionsMode(),
                        snapshot.separateDimensionsSameSeed(), snapshot.rngEnabled(), snapshot.adventureMode(),
                        snapshot.prelitPortalsMode()))).pos(left + 310, y + 50).size(100, 20).build());
        // The embedded wall cannot close, so it gets no Done button.
        if (!embeddedLobbyWall) {
            addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Done"), b -> onClose())
                    .pos(width / 2 - 50, height - 30).size(100, 20).build());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The translucent backdrop is filled first so that super draws the widgets over it.
        graphics.fill(0, 0, width, height, 0xB0101420);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, "World Settings", width / 2, 16, 0xFFFFFFFF);
        // Before init there is no seed box, so the labels fall back to the top of the screen.
        int seedLabelY = seedBox == null ? 0 : seedBox.getY() - 11;
        graphics.text(font, "Set Seed (blank = random)", width / 2 - 205, seedLabelY, 0xFFBFD1E7, false);
        if (snapshot.importedWorld()) {
            // Drawn in the gap between the seed box and the folder label.
            graphics.text(font, "Imported world: " + snapshot.importedWorldName(), width / 2 - 205, seedLabelY + 36, 0xFFBFD1E7, false);
        }
        graphics.text(font, "World Save Folder", width / 2 - 205, seedLabelY + 50, 0xFFBFD1E7, false);
    }

    /** An embedded lobby wall never closes itself. */
    @Override
    public void onClose() {
        // Other copies clear the screen; the embedded wall stays open.
        if (!embeddedLobbyWall) ClientMinecraftUtil.setScreen(null);
    }

    /**
     * Order matters: snapshot is replaced before relabels read it, and the packet is queued before
     * it is sent, so a fast reply can already be matched. getLast is the packet added just above.
     */
    private void change(ClientWorldSettingsStore.WorldSettingsSnapshot next) {
        snapshot = next;
        sent.add(packetOf(next));
        ClientWorldSettingsStore.save(snapshot);
        relabels.forEach(Runnable::run);
        NetworkHandler.sendToServer(sent.getLast());
    }

    /**
     * The packet carries every snapshot field except importedWorld and importedWorldName.
     */
    private static PacketSetWorldSettings packetOf(ClientWorldSettingsStore.WorldSettingsSnapshot next) {
        return new PacketSetWorldSettings(next.newSeedEachGame(), next.worldTypeMode(),
                next.worldCustomBiomeSizeBlocks(), next.worldTerrainHillinessPercent(), next.worldStructureFrequencyPercent(),
                next.singleBiomeId(), next.surfaceCaveBiomes(), next.setSeedText(), next.adventureMode(),
                next.prelitPortalsMode(), next.separateDimensionsMode(), next.separateDimensionsSameSeed(), next.rngEnabled());
    }

    /** A copy with the given booleans and modes changed; null keeps the current value. */
    private void with(Boolean newSeed, Boolean surfaceCaves, Boolean adventure, Integer prelit, Integer separate,
                      Boolean sameSeed, Boolean rng) {
        // Example: with(null, null, null, 2, null, null, null) copies everything and sets prelit
        // portals to 2.
        ClientWorldSettingsStore.WorldSettingsSnapshot s = snapshot;
        change(new ClientWorldSettingsStore.WorldSettingsSnapshot(newSeed == null ? s.newSeedEachGame() : newSeed,
                s.worldTypeMode(), s.worldCustomBiomeSizeBlocks(), s.worldTerrainHillinessPercent(), s.worldStructureFrequencyPercent(),
                s.singleBiomeId(), surfaceCaves == null ? s.surfaceCaveBiomes() : surfaceCaves, s.setSeedText(),
                adventure == null ? s.adventureMode() : adventure, prelit == null ? s.prelitPortalsMode() : prelit,
                separate == null ? s.separateDimensionsMode() : separate, sameSeed == null ? s.separateDimensionsSameSeed() : sameSeed,
                rng == null ? s.rngEnabled() : rng, s.importedWorld(), s.importedWorldName()));
    }

    /**
     * All three values are clamped on every call, including the two that did not move.
     */
    private void numbers(int biomeSize, int hilliness, int structures) {
        ClientWorldSettingsStore.WorldSettingsSnapshot s = snapshot;
        change(new ClientWorldSettingsStore.WorldSettingsSnapshot(s.newSeedEachGame(), s.worldTypeMode(),
                BingoGameData.clampWorldBiomeSize(biomeSize), BingoGameData.clampWorldTerrainHilliness(hilliness),
                BingoGameData.clampWorldStructureFrequency(structures), s.singleBiomeId(), s.surfaceCaveBiomes(), s.setSeedText(),
                s.adventureMode(), s.prelitPortalsMode(), s.separateDimensionsMode(), s.separateDimensionsSameSeed(),
                s.rngEnabled(), s.importedWorld(), s.importedWorldName()));
    }

    /**
     * Takes the snapshot as an argument, so a toggle label reads the current snapshot each time it
     * is relabeled.
     */
    private interface Flag {
        boolean get(ClientWorldSettingsStore.WorldSettingsSnapshot snapshot);
    }

    /**
     * The click stores the negation of what the label currently shows.
     */
    private void toggle(int x, int y, String name, Flag flag, Consumer<Boolean> set) {
        cycle(x, y, () -> name + ": " + (flag.get(snapshot) ? "On" : "Off"), () -> set.accept(!flag.get(snapshot)));
    }

    /**
     * The label supplier is read once for the first text and again by every relabel.
     */
    private void cycle(int x, int y, Supplier<String> label, Runnable action) {
        Button button = addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal(label.get()), b -> action.run())
                .pos(x, y).size(200, 20).build());
        relabels.add(() -> button.setMessage(ComponentUtil.literal(label.get())));
    }

    private void slider(int x, int y, String name, String unit, int min, int max, IntSupplier get, IntConsumer set) {
        // The slider's refresh is queued so that outside changes move its knob.
        IntSlider slider = addRenderableWidget(new IntSlider(x, y, name, unit, min, max, get, set));
        relabels.add(slider::refresh);
    }

    /** A slider over min..max; moving it saves the value. */
    private static final class IntSlider extends AbstractSliderButton {
        private final String name, unit;
        private final int min, max;
        private final IntSupplier get;
        private final IntConsumer set;

        IntSlider(int x, int y, String name, String unit, int min, int max, IntSupplier get, IntConsumer set) {
            // The starting fraction is not clamped here. Example: a biome size of 264 on 16..512
            // gives 248 / 496 = 0.5.
            super(x, y, 200, 20, Component.literal(""), (get.getAsInt() - min) / (double) (max - min));
            this.name = name; this.unit = unit; this.min = min; this.max = max; this.get = get; this.set = set;
            // Called once the fields are set, so the first label shows the real value.
            updateMessage();
        }

        private int current() {
            // Rounds to the nearest integer. Example: Structures 0..400 at 0.3737 gives 149.48,
            // which rounds to 149.
            return min + (int) Math.round(value * (max - min));
        }

        void refresh() {
            // Clamped to 0..1, so an out-of-range stored value pins the knob at one end. Setting
            // value directly does not go through applyValue, so nothing is sent.
            value = Math.clamp((get.getAsInt() - min) / (double) (max - min), 0.0, 1.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(ComponentUtil.literal(name + ": " + current() + unit));
        }

        @Override
        protected void applyValue() {
            // Sends only when the rounded value changes, so dragging within one integer step calls
            // change() once, not per pixel.
            if (current() != get.getAsInt()) set.accept(current());
        }
    }

    private static String worldTypeLabel(int mode) {
        return switch (mode) {
            case 1 -> "Amplified";
            case 3 -> "Custom Biome Size";
            case 4 -> "Single Biome";
            // Covers 0 and any unlisted mode.
            default -> "Normal";
        };
    }
}
