/*
 * Edits the player's online bingo preferences on a client screen that does not pause the game. The
 * constructor copies a stored snapshot into one field per setting. Each button or slider action
 * changes one field, then saveState writes a full snapshot back to OnlineControllerSettingsStore
 * and calls init, which clears and rebuilds the widgets so their labels show the new values.
 * Because every click is saved at once, closing the screen needs no separate save step. The layout
 * is three equal columns centred on the screen, and the card-size slider is added only while the
 * size mode is Set.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.OnlineControllerSettingsStore;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public class OnlineControllerSettingsScreen extends Screen {
    /**
     * Array order is the cycle order of the Mode button: RANDOM, FULL, LINE, BLIND, then back to
     * RANDOM.
     */
    private static final WinCondition[] MODE_VALUES = new WinCondition[]{
            WinCondition.RANDOM,
            WinCondition.FULL,
            WinCondition.LINE,
            WinCondition.BLIND
    };
    /**
     * Difficulties are kept as lower-case strings, but nextValue matches them case-insensitively,
     * so a stored "Hard" still advances to "random".
     */
    private static final String[] CARD_DIFFICULTIES = new String[]{"easy", "normal", "hard", "random"};
    private static final String[] GAME_DIFFICULTIES = new String[]{"easy", "normal", "hard", "random"};

    /**
     * Working copies of the preferences; they reach the store only through saveState, which writes
     * all of them together.
     */
    private WinCondition win;
    private boolean randomCardSize;
    private int cardSize;
    private String cardDifficulty;
    private String gameDifficulty;

    /**
     * Each of these moves through PreferenceMode.next() when clicked and is labelled On, Off or
     * Rand by triLabel.
     */
    private OnlineControllerSettingsStore.PreferenceMode hostileMobs;
    private OnlineControllerSettingsStore.PreferenceMode hunger;
    private OnlineControllerSettingsStore.PreferenceMode naturalRegen;
    private OnlineControllerSettingsStore.PreferenceMode keepInventory;
    private OnlineControllerSettingsStore.PreferenceMode hardcore;
    private OnlineControllerSettingsStore.PreferenceMode draft;
    private OnlineControllerSettingsStore.PreferenceMode rerolls;

    public OnlineControllerSettingsScreen() {
        super(ComponentUtil.literal("Online Bingo Settings"));
        OnlineControllerSettingsStore.PreferenceSnapshot snapshot = OnlineControllerSettingsStore.load();
        this.win = snapshot.win();
        this.randomCardSize = snapshot.randomCardSize();
        this.cardSize = snapshot.cardSize();
        this.cardDifficulty = snapshot.cardDifficulty();
        this.gameDifficulty = snapshot.gameDifficulty();
        this.hostileMobs = snapshot.hostileMobs();
        this.hunger = snapshot.hunger();
        this.naturalRegen = snapshot.naturalRegen();
        this.keepInventory = snapshot.keepInventory();
        this.hardcore = snapshot.hardcore();
        this.draft = snapshot.draft();
        this.rerolls = snapshot.rerolls();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // init runs again after every change, so the old widgets must be cleared first or each
        // rebuild would stack duplicate buttons.
        this.clearWidgets();

        int panelWidth = 96;
        int gap = 8;
        // Centres three 96-pixel columns with two 8-pixel gaps, 304 pixels in all; on a
        // 400-pixel-wide screen startX is 200 - 152 = 48.
        int startX = this.width / 2 - ((panelWidth * 3) + gap * 2) / 2;
        int rowY = 58;

        this.addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Close"), b -> this.onClose())
                .pos(this.width - 108, 12)
                .size(96, 20)
                .build());

        this.addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Reset Default"), b -> this.resetToDefault())
                .pos(startX, rowY)
                .size(120, 20)
                .build());
        this.addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Randomise All"), b -> this.randomiseAll())
                .pos(startX + 128, rowY)
                .size(120, 20)
                .build());
        rowY += 28;

        this.addRenderableWidget(this.cycleButton(startX, rowY, panelWidth, this.modeLabel(), b -> this.cycleMode()));
        // Toggles between a random and a set card size; the rebuild adds or removes the slider row
        // to match.
        this.addRenderableWidget(this.cycleButton(startX + panelWidth + gap, rowY, panelWidth, this.sizeModeLabel(), b -> {
            this.randomCardSize = !this.randomCardSize;
            this.saveState();
            this.init();
        }));
        this.addRenderableWidget(this.cycleButton(startX + (panelWidth + gap) * 2, rowY, panelWidth, this.cardDifficultyLabel(), b -> this.cycleCardDifficulty()));
        rowY += 24;

        // With Rand size the slider is left out and the rows below move up by its 28 pixels.
        if (!this.randomCardSize) {
            this.addRenderableWidget(new SizeSlider(startX, rowY, panelWidth * 3 + gap * 2, 20));
            rowY += 28;
        }

        // addRow moves each button into its column and returns the y of the next row, 24 pixels
        // lower.
        rowY = this.addRow(startX, rowY, panelWidth, gap,
                button(this.gameDifficultyLabel(), b -> this.cycleGameDifficulty()),
                button(triLabel("Draft", draft), b -> this.cycleDraft()),
                button(triLabel("Rerolls", rerolls), b -> this.cycleRerolls()));

        // The null third slot leaves the right-hand column empty on this row.
        rowY = this.addRow(startX, rowY, panelWidth, gap,
                button(triLabel("Hostile Mobs", hostileMobs), b -> this.cycleHostileMobs()),
                button(triLabel("Hunger", hunger), b -> this.cycleHunger()),
                null);

        rowY = this.addRow(startX, rowY, panelWidth, gap,
                button(triLabel("Natural Regen", naturalRegen), b -> this.cycleNaturalRegen()),
                button(triLabel("Keep Inv", keepInventory), b -> this.cycleKeepInventory()),
                button(triLabel("Hardcore", hardcore), b -> this.cycleHardcore()));

        int navY = this.height - 32;
        this.addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("World Settings"), b -> OnlinePreferencesNavigator.openWorldPage())
                .pos(this.width / 2 - 102, navY)
                .size(96, 20)
                .build());
        this.addRenderableWidget(ButtonUtil.builder(ComponentUtil.literal("Join Queue"), b -> OnlinePreferencesNavigator.openQueuePage())
                .pos(this.width / 2 + 6, navY)
                .size(96, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // The translucent backdrop is filled before super so the widgets draw over it.
        graphics.fill(0, 0, this.width, this.height, 0xB0101420);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        graphics.text(this.font, "Online Bingo Preset", 20, 16, 0xFFFFFFFF, true);
        graphics.text(this.font, "Each 1v1 setting flips between your choice and the other player's choice.", 20, 30, 0xFFBFD1E7, false);
        graphics.text(this.font, "If the selected side picked Rand, that setting is randomized from the online-safe pool.", 20, 42, 0xFFBFD1E7, false);
    }

    /**
     * Null slots are skipped but still keep their column, so later buttons stay aligned with the
     * rows above.
     */
    private int addRow(int startX, int rowY, int panelWidth, int gap, Button first, Button second, Button third) {
        if (first != null) {
            first.setX(startX);
            first.setY(rowY);
            this.addRenderableWidget(first);
        }
        if (second != null) {
            second.setX(startX + panelWidth + gap);
            second.setY(rowY);
            this.addRenderableWidget(second);
        }
        if (third != null) {
            third.setX(startX + (panelWidth + gap) * 2);
            third.setY(rowY);
            this.addRenderableWidget(third);
        }
        return rowY + 24;
    }

    /**
     * Built at the origin with the panel width; addRow gives it its real position.
     */
    private Button button(String label, Consumer<Button> action) {
        return ButtonUtil.builder(ComponentUtil.literal(label), action)
                .pos(0, 0)
                .size(96, 20)
                .build();
    }

    private Button cycleButton(int x, int y, int width, String label, Consumer<Button> action) {
        return ButtonUtil.builder(ComponentUtil.literal(label), action)
                .pos(x, y)
                .size(width, 20)
                .build();
    }

    /**
     * indexOf returns 0 for a null or unknown mode, so such a value advances to FULL.
     */
    private void cycleMode() {
        this.win = MODE_VALUES[(indexOf(MODE_VALUES, this.win) + 1) % MODE_VALUES.length];
        this.saveState();
    }

    private void cycleCardDifficulty() {
        this.cardDifficulty = nextValue(CARD_DIFFICULTIES, this.cardDifficulty);
        this.saveState();
    }

    private void cycleGameDifficulty() {
        this.gameDifficulty = nextValue(GAME_DIFFICULTIES, this.gameDifficulty);
        this.saveState();
    }

    private void cycleHostileMobs() {
        this.hostileMobs = this.hostileMobs.next();
        this.saveState();
    }

    private void cycleHunger() {
        this.hunger = this.hunger.next();
        this.saveState();
    }

    private void cycleNaturalRegen() {
        this.naturalRegen = this.naturalRegen.next();
        this.saveState();
    }

    private void cycleKeepInventory() {
        this.keepInventory = this.keepInventory.next();
        this.saveState();
    }

    private void cycleHardcore() {
        this.hardcore = this.hardcore.next();
        this.saveState();
    }

    private void cycleDraft() {
        this.draft = this.draft.next();
        this.saveState();
    }

    private void cycleRerolls() {
        this.rerolls = this.rerolls.next();
        this.saveState();
    }

    /**
     * Builds a complete snapshot in which the positions this screen does not edit are filled with
     * fixed PreferenceMode constants. The arguments are positional, so their order must match the
     * PreferenceSnapshot components. The call to init at the end rebuilds every label from the
     * values just saved.
     */
    private void saveState() {
        OnlineControllerSettingsStore.save(new OnlineControllerSettingsStore.PreferenceSnapshot(
                this.win,
                this.randomCardSize,
                this.cardSize,
                OnlineControllerSettingsStore.PreferenceMode.ON,
                OnlineControllerSettingsStore.PreferenceMode.ON,
                OnlineControllerSettingsStore.PreferenceMode.OFF,
                this.cardDifficulty,
                this.gameDifficulty,
                OnlineControllerSettingsStore.PreferenceMode.OFF,
                OnlineControllerSettingsStore.PreferenceMode.OFF,
                OnlineControllerSettingsStore.PreferenceMode.OFF,
                this.hostileMobs,
                this.hunger,
                this.naturalRegen,
                this.keepInventory,
                this.hardcore,
                OnlineControllerSettingsStore.PreferenceMode.RAND,
                OnlineControllerSettingsStore.PreferenceMode.OFF,
                OnlineControllerSettingsStore.PreferenceMode.OFF,
                OnlineControllerSettingsStore.PreferenceMode.OFF,
                this.draft,
                this.rerolls,
                OnlineControllerSettingsStore.PreferenceMode.OFF
        ));
        this.init();
    }

    /**
     * Restores the default preset: full card, set size 5, normal difficulties, mobs, hunger and
     * regen on, and the rest off.
     */
    private void resetToDefault() {
        this.win = WinCondition.FULL;
        this.randomCardSize = false;
        this.cardSize = 5;
        this.cardDifficulty = "normal";
        this.gameDifficulty = "normal";
        this.hostileMobs = OnlineControllerSettingsStore.PreferenceMode.ON;
        this.hunger = OnlineControllerSettingsStore.PreferenceMode.ON;
        this.naturalRegen = OnlineControllerSettingsStore.PreferenceMode.ON;
        this.keepInventory = OnlineControllerSettingsStore.PreferenceMode.OFF;
        this.hardcore = OnlineControllerSettingsStore.PreferenceMode.OFF;
        this.draft = OnlineControllerSettingsStore.PreferenceMode.OFF;
        this.rerolls = OnlineControllerSettingsStore.PreferenceMode.OFF;
        this.saveState();
    }

    /**
     * Sets every choice to its random form; cardSize is still set to 5 so the slider has a
     * position if the size is switched back to Set.
     */
    private void randomiseAll() {
        this.win = WinCondition.RANDOM;
        this.randomCardSize = true;
        this.cardSize = 5;
        this.cardDifficulty = "random";
        this.gameDifficulty = "random";
        this.hostileMobs = OnlineControllerSettingsStore.PreferenceMode.RAND;
        this.hunger = OnlineControllerSettingsStore.PreferenceMode.RAND;
        this.naturalRegen = OnlineControllerSettingsStore.PreferenceMode.RAND;
        this.keepInventory = OnlineControllerSettingsStore.PreferenceMode.RAND;
        this.hardcore = OnlineControllerSettingsStore.PreferenceMode.RAND;
        this.draft = OnlineControllerSettingsStore.PreferenceMode.RAND;
        this.rerolls = OnlineControllerSettingsStore.PreferenceMode.RAND;
        this.saveState();
    }

    private String modeLabel() {
        return "Mode: " + prettyMode(this.win);
    }

    private String sizeModeLabel() {
        return "Size: " + (this.randomCardSize ? "Rand" : "Set");
    }

    private String cardDifficultyLabel() {
        return "Card Diff: " + capitalize(this.cardDifficulty);
    }

    private String gameDifficultyLabel() {
        return "Game Diff: " + capitalize(this.gameDifficulty);
    }

    /**
     * The switch expression must cover every PreferenceMode constant to compile, and a null mode
     * throws NullPointerException.
     */
    private String triLabel(String name, OnlineControllerSettingsStore.PreferenceMode mode) {
        String value = switch (mode) {
            case ON -> "On";
            case OFF -> "Off";
            case RAND -> "Rand";
        };
        return name + ": " + value;
    }

    /**
     * Matches by identity or equals, so a null entry can match a null current; with no match it
     * returns 0 rather than -1.
     */
    private static <T> int indexOf(T[] values, T current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current || values[i] != null && values[i].equals(current)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * With a null or unmatched current the index stays 0, so the result is the second entry,
     * "normal".
     */
    private static String nextValue(String[] values, String current) {
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(current)) {
                index = i;
                break;
            }
        }
        return values[(index + 1) % values.length];
    }

    /**
     * A null condition shows as "Full"; other names are shown as their constant name with
     * underscores turned into spaces.
     */
    private static String prettyMode(WinCondition condition) {
        if (condition == null) {
            return "Full";
        }
        return condition.name().replace('_', ' ');
    }

    /**
     * Upper-cases only the first character, so "hard" becomes "Hard"; a null or blank value shows
     * as "Normal".
     */
    private static String capitalize(String value) {
        if (value == null || value.isBlank()) {
            return "Normal";
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Maps the slider's 0 to 1 position onto card sizes 1 to 10 in nine equal steps, writing
     * straight into the enclosing screen's cardSize.
     */
    private final class SizeSlider extends AbstractSliderButton {
        private SizeSlider(int x, int y, int width, int height) {
            // Starting position comes from cardSize: a size of 5 gives (5 - 1) / 9 ≈ 0.444.
            super(x, y, width, height, ComponentUtil.literal(""), (OnlineControllerSettingsScreen.this.cardSize - 1) / 9.0D);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(ComponentUtil.literal("Card Size: " + OnlineControllerSettingsScreen.this.cardSize));
        }

        @Override
        protected void applyValue() {
            // Inverse mapping rounded to the nearest step and clamped to 1..10: 0.444 × 9 = 4
            // gives size 5, while 0.5 × 9 = 4.5 rounds to 5 and gives size 6.
            OnlineControllerSettingsScreen.this.cardSize = Math.max(1, Math.min(10, 1 + (int) Math.round(this.value * 9.0D)));
            OnlineControllerSettingsScreen.this.saveState();
        }
    }
}
