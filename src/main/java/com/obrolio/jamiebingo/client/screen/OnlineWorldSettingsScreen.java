/*
 * Lets the player edit the world preferences used for online matches: world type, surface cave
 * biomes and prelit portals. The constructor copies the stored snapshot into fields. Each button
 * click cycles one field, writes the whole snapshot back through OnlineWorldSettingsStore.save and
 * updates the button labels in place. Navigation buttons lead to the bingo settings page and the
 * queue page.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.client.OnlineControllerSettingsStore;
import com.obrolio.jamiebingo.client.OnlineWorldSettingsStore;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public class OnlineWorldSettingsScreen extends Screen {
    /**
     * Ordered biome IDs that cycleBiome steps through, wrapping from the last back to the first.
     */
    static final String[] BIOME_OPTIONS = new String[]{
            "minecraft:plains",
            "minecraft:forest",
            "minecraft:desert",
            "minecraft:taiga",
            "minecraft:jungle",
            "minecraft:badlands",
            "minecraft:swamp",
            "minecraft:savanna",
            "minecraft:snowy_plains",
            "minecraft:cherry_grove"
    };

    /**
     * Codes: -1 random, 1 amplified, 3 custom biome size, any other value normal; cycling here
     * yields only -1, 0, 1 and 3.
     */
    private int worldTypeMode;
    private String singleBiomeId;
    private OnlineControllerSettingsStore.PreferenceMode surfaceCaveBiomes;
    /**
     * Codes: -1 random, 0 off, 1 Nether, 2 End, 3 both.
     */
    private int prelitPortalsMode;

    /**
     * Kept so refreshLabels can change the text in place instead of rebuilding the screen.
     */
    private Button worldTypeButton;
    private Button biomeButton;
    private Button surfaceCavesButton;
    private Button prelitPortalsButton;

    public OnlineWorldSettingsScreen() {
        super(ComponentUtil.literal("Online World Settings"));
        // Working copy; nothing is written until a click calls saveState.
        OnlineWorldSettingsStore.WorldPreferenceSnapshot snapshot = OnlineWorldSettingsStore.load();
        worldTypeMode = snapshot.worldTypeMode();
        singleBiomeId = snapshot.singleBiomeId();
        surfaceCaveBiomes = snapshot.surfaceCaveBiomes();
        prelitPortalsMode = snapshot.prelitPortalsMode();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        int rowY = 64;

        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Close"), b -> onClose())
                .pos(width - 108, 12).size(96, 20).build());

        // Rows sit 28 pixels apart in a 220-pixel column centred on the screen.
        worldTypeButton = addRenderableWidget(button(centerX - 110, rowY, "World Type: " + worldTypeLabel(), b -> cycleWorldType()));
        rowY += 28;
        surfaceCavesButton = addRenderableWidget(button(centerX - 110, rowY, triLabel("Surface Cave", surfaceCaveBiomes), b -> cycleSurfaceCaves()));
        rowY += 28;
        prelitPortalsButton = addRenderableWidget(button(centerX - 110, rowY, prelitLabel(), b -> cyclePrelitPortals()));

        int navY = height - 32;
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Bingo Settings"), b -> OnlinePreferencesNavigator.openGamePage())
                .pos(width / 2 - 102, navY).size(96, 20).build());
        addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Join Queue"), b -> OnlinePreferencesNavigator.openQueuePage())
                .pos(width / 2 + 6, navY).size(96, 20).build());

        refreshLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.fill(0, 0, width, height, 0xB0101420);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        graphics.text(font, "Online World Preset", 20, 16, 0xFFFFFFFF, true);
        graphics.text(font, "Online matches always use a fresh random seed. These options only bias the kind of world that gets generated.", 20, 30, 0xFFBFD1E7, false);
    }

    private Button button(int x, int y, String label, Consumer<Button> action) {
        return ButtonUtil.builder(ComponentUtil.literal(label), action).pos(x, y).size(220, 20).build();
    }

    /**
     * Steps through -1, 0, 1 and 3, then wraps: from 1 the value 2 is skipped and 3 is taken; from
     * 3 it reaches 4, exceeds 3 and wraps to -1.
     */
    private void cycleWorldType() {
        do {
            worldTypeMode++;
            if (worldTypeMode > 3) {
                worldTypeMode = -1;
            }
        } while (worldTypeMode == 2 || worldTypeMode == 4);
        saveState();
    }

    /**
     * An ID not found in the list leaves index 0, so the next choice is the second entry.
     */
    private void cycleBiome() {
        int index = 0;
        for (int i = 0; i < BIOME_OPTIONS.length; i++) {
            if (BIOME_OPTIONS[i].equals(singleBiomeId)) {
                index = i;
                break;
            }
        }
        singleBiomeId = BIOME_OPTIONS[(index + 1) % BIOME_OPTIONS.length];
        saveState();
    }

    private void cycleSurfaceCaves() {
        surfaceCaveBiomes = surfaceCaveBiomes.next();
        saveState();
    }

    private void cyclePrelitPortals() {
        // Steps -1, 0, 1, 2, 3 and back to -1.
        prelitPortalsMode++;
        if (prelitPortalsMode > 3) {
            prelitPortalsMode = -1;
        }
        saveState();
    }

    /**
     * The null checks cover calls made before init has created the buttons.
     */
    private void refreshLabels() {
        if (worldTypeButton != null) {
            worldTypeButton.setMessage(ComponentUtil.literal("World Type: " + worldTypeLabel()));
        }
        if (surfaceCavesButton != null) {
            surfaceCavesButton.setMessage(ComponentUtil.literal(triLabel("Surface Cave", surfaceCaveBiomes)));
        }
        if (prelitPortalsButton != null) {
            prelitPortalsButton.setMessage(ComponentUtil.literal(prelitLabel()));
        }
    }

    /**
     * Every change persists the full snapshot immediately, so closing the screen needs no separate
     * save.
     */
    private void saveState() {
        OnlineWorldSettingsStore.save(new OnlineWorldSettingsStore.WorldPreferenceSnapshot(
                worldTypeMode,
                singleBiomeId,
                surfaceCaveBiomes,
                prelitPortalsMode
        ));
        refreshLabels();
    }

    private String worldTypeLabel() {
        return switch (worldTypeMode) {
            case -1 -> "Rand";
            case 1 -> "Amplified";
            case 3 -> "Custom Biome Size";
            default -> "Normal";
        };
    }

    /**
     * Turns an ID like minecraft:snowy_plains into "Single Biome: Snowy Plains"; the namespace is
     * dropped only when it is minecraft:, and empty parts from doubled underscores are skipped.
     */
    private String biomeLabel() {
        String trimmed = singleBiomeId.startsWith("minecraft:") ? singleBiomeId.substring("minecraft:".length()) : singleBiomeId;
        String[] parts = trimmed.split("_");
        StringBuilder out = new StringBuilder("Single Biome: ");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                continue;
            }
            if (i > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    private String prelitLabel() {
        String modeLabel = switch (prelitPortalsMode) {
            case -1 -> "Rand";
            case 1 -> "Nether";
            case 2 -> "End";
            case 3 -> "Both";
            default -> "Off";
        };
        return "Prelit Portals: " + modeLabel;
    }

    /**
     * The switch covers all three PreferenceMode constants, so it needs no default; a null mode
     * throws NullPointerException.
     */
    private String triLabel(String name, OnlineControllerSettingsStore.PreferenceMode mode) {
        return name + ": " + switch (mode) {
            case ON -> "On";
            case OFF -> "Off";
            case RAND -> "Rand";
        };
    }
}
