/*
 * Client settings screen for Drop Slots. Six sliders edit the fields of ClientDropSlots.state in
 * place, and each change that lands on a new whole value is sent on with
 * PacketDropSlotsSettings.sendCurrent. Every tick the sliders re-read that state, so values
 * changed elsewhere show up on them. Done and Escape both go back to the parent screen, and
 * Modifiers opens DropSlotsModifiersScreen with this screen as its parent.
 */
package com.obrolio.jamiebingo.dropslots;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.util.ButtonUtil;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DropSlotsSettingsScreen extends Screen {
    private final Screen parent;

    public DropSlotsSettingsScreen(Screen parent) {
        super(Component.literal("Drop Slots settings"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // There is one slider per setting index from 0 to 5, stacked gap() pixels apart, and that
        // index picks the field in setting, label and applyValue.
        for (int i = 0; i < 6; i++) addRenderableWidget(new SettingSlider(i, width / 2 - 145, top() + i * gap()));
        addRenderableWidget(ButtonUtil.builder(Component.literal("Done"),
                        button -> ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(), parent))
                .pos(width / 2 + 5, top() + 6 * gap() + 25).size(140, 20).build());
        addRenderableWidget(ButtonUtil.builder(Component.literal("Modifiers..."),
                        button -> ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(), new DropSlotsModifiersScreen(this)))
                .pos(width / 2 - 145, top() + 6 * gap() + 25).size(140, 20).build());
        NetworkHandler.sendToServer(new PacketDropSlotsSettings(0, 0, 0, 0, 0, 0, false, 20));
    }

    /**
     * Row spacing follows the window height but stays between 16 and 28 pixels: height 240 gives
     * (240-96)/6 = 24, height 400 gives 28 and height 150 gives 16.
     */
    private int gap() {
        return Math.clamp((height - 96) / 6, 16, 28);
    }

    /**
     * Centres the six rows and the button strip vertically but never starts above y 32; at height
     * 240, (240-144-62)/2 = 17, so 32 is used.
     */
    private int top() {
        return Math.max(32, (height - gap() * 6 - 62) / 2);
    }

    /**
     * Index 5 and any other index not listed fall to the default branch, the ramp strength.
     */
    private static int setting(int id) {
        DropSlotsState state = ClientDropSlots.state;
        return switch (id) {
            case 0 -> state.width;
            case 1 -> state.height;
            case 2 -> state.intervalSeconds;
            case 3 -> state.speedTenths;
            case 4 -> state.rampMode;
            default -> state.rampStrengthPercent;
        };
    }

    private static String label(int id) { DropSlotsState state = ClientDropSlots.state; return switch (id) {
        case 0 -> "Columns: " + state.width;
        case 1 -> "Rows: " + state.height;
        case 2 -> "Drop every " + state.intervalSeconds + " seconds";
        // Speed is stored in tenths, so 10 shows as 1.0.
        case 3 -> "Fall speed: " + String.format(Locale.ROOT, "%.1f", state.speedTenths / 10.0) + " tiles/second";
        case 4 -> "Ramp up: " + state.rampLabel();
        default -> "Strength: +" + state.rampStrengthPercent + "% / minute";
    }; }

    private final class SettingSlider extends AbstractSliderButton {
        private final int index;
        private final int min;
        private final int max;

        SettingSlider(int index, int x, int y) {
            // The height is capped at gap() - 1 so that neighbouring sliders never touch on short
            // windows.
            super(x, y, 290, Math.min(20, gap() - 1), Component.empty(), 0);
            this.index = index;
            // These bounds match the ranges in DropSlotsState.clampSettings, so either end of a
            // slider maps to a value the state keeps.
            min = new int[]{2, 3, 1, 2, 0, 1}[index];
            max = new int[]{12, 16, 120, 100, 3, 100}[index];
            sync();
        }

        void sync() {
            // Maps the integer into the slider's 0 to 1 range; width 5 with bounds 2 to 12 gives
            // (5-2)/10 = 0.3.
            value = (double) (setting(index) - min) / (max - min);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label(index)));
        }

        @Override
        protected void applyValue() {
            // Rounds back to the nearest whole step, so value 0.34 on the columns slider gives 2 +
            // round(3.4) = 5. An unchanged result returns early, so dragging within one step sends
            // nothing.
            int next = min + (int) Math.round(value * (max - min));
            if (next == setting(index)) {
                return;
            }
            DropSlotsState state = ClientDropSlots.state;
            switch (index) {
                case 0 -> state.width = next;
                case 1 -> state.height = next;
                case 2 -> state.intervalSeconds = next;
                case 3 -> state.speedTenths = next;
                case 4 -> state.rampMode = next;
                default -> state.rampStrengthPercent = next;
            }
            updateMessage();
            PacketDropSlotsSettings.sendCurrent();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Resyncing also pulls each slider back onto the exact step that was last applied.
        for (var child : children()) if (child instanceof SettingSlider slider) slider.sync();
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen instead of closing to the game.
        ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(), parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The backdrop is filled before super draws the widgets, so the widgets sit on top of it.
        g.fill(0, 0, width, height, 0xEF0D1723);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        DropSlotsState state = ClientDropSlots.state;
        g.text(font, "DROP SLOTS", width / 2 - 45, top() - 22, 0xFF9BE7E1, true);
        // The strength percent is read as rarity tiers per minute, so 10 becomes 0.10; the mode
        // numbers match DropSlotsState.rampLabel.
        String amount = String.format(Locale.ROOT, "%.2f", state.rampStrengthPercent / 100.0);
        String tip = switch (state.rampMode) {
            case 1 -> "Each minute: +" + amount + " rarity tiers.";
            case 2 -> "Each minute: +" + state.rampStrengthPercent + "% of base speed.";
            case 3 -> "Each minute: +" + amount + " tiers, +" + state.rampStrengthPercent + "% speed.";
            default -> "Constant rarity and speed throughout the match.";
        };
        g.text(font, tip, width / 2 - font.width(tip) / 2, top() + 6 * gap() + 6, 0xFFB5C7D7, false);
    }
}
