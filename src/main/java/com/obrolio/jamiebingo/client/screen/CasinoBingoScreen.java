/*
 * Draws the split-draft or split-reroll board from ClientCasinoState and turns left clicks into
 * picks or rerolls. In the draft, a click on a choice row only stores its index in selectedChoice;
 * a later click on an empty cell during your turn submits that index and cell. In the reroll, a
 * click on a filled cell submits a reroll. Each tick checks whether the casino state has ended,
 * and closes the board when it has.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.ClientStartCountdown;
import com.obrolio.jamiebingo.client.OnlineSplitDraftManager;
import com.obrolio.jamiebingo.client.OnlineSplitRerollManager;
import com.obrolio.jamiebingo.client.casino.ClientCasinoState;
import com.obrolio.jamiebingo.util.ComponentUtil;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The casino Bingo board: the card being built in a split draft or changed in a split reroll, as
 * ClientCasinoState holds it. In the draft, the player whose turn it is clicks one of the choices,
 * then an empty cell to place it. In the reroll, they click a filled cell to reroll it.
 */
public class CasinoBingoScreen extends Screen {
    /**
     * The cell pitch; each cell is filled 2 pixels smaller, leaving gaps.
     */
    private static final int CELL = 26;
    private static final int CHOICE_WIDTH = 150;
    private static final int CHOICE_HEIGHT = 22;

    /**
     * -1 means nothing is picked. It is reset only after a successful submit.
     */
    private int selectedChoice = -1;

    public CasinoBingoScreen() {
        super(ComponentUtil.literal("Casino Bingo"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The reroll phase is over once play begins (the start countdown); the board then closes. */
    @Override
    public void tick() {
        // Ends the reroll state once the start countdown runs; the next check then closes the
        // screen.
        if (ClientCasinoState.isRerollPhase() && ClientStartCountdown.isActive()) {
            ClientCasinoState.end();
        }
        // Closes only when this screen is the one shown, so it never closes a different screen.
        if (!ClientCasinoState.isActive() && this.minecraft != null && this.minecraft.gui.screen() == this) {
            ClientMinecraftUtil.setScreen(this.minecraft, null);
        }
    }

    private int gridLeft() {
        return (this.width - ClientCasinoState.size() * CELL) / 2;
    }

    private int gridTop() {
        return 48;
    }

    private int choicesLeft() {
        // The choice column sits 16 pixels left of the grid but never starts before x = 8.
        // Example: width 400 and size 5 give gridLeft 135, and 135 - 166 is negative, so it starts
        // at 8.
        return Math.max(8, gridLeft() - CHOICE_WIDTH - 16);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a left click with a client present is handled here; anything else goes to the
        // default handling.
        if (event.button() != 0 || this.minecraft == null) {
            return super.mouseClicked(event, doubleClick);
        }
        if (ClientCasinoState.isDraftPhase()) {
            // Tested before the grid, so where the choice column overlaps the grid, the choice
            // takes the click.
            int choice = choiceAt(event.x(), event.y());
            if (choice >= 0) {
                selectedChoice = choice;
                return true;
            }
        }
        int[] cell = cellAt(event.x(), event.y());
        // Clicks outside the grid or off-turn fall through.
        if (cell == null || !ClientCasinoState.isYourTurn()) {
            return super.mouseClicked(event, doubleClick);
        }
        if (ClientCasinoState.isDraftPhase()) {
            // A cell click is swallowed when no choice is picked or the cell is already filled.
            if (selectedChoice < 0 || ClientCasinoState.placementAt(cell[0], cell[1]) != null) return true;
            // A false result keeps the selection, so the player can try another cell.
            if (OnlineSplitDraftManager.submitPick(this.minecraft, selectedChoice, cell[0], cell[1])) {
                selectedChoice = -1;
            }
            return true;
        }
        if (ClientCasinoState.isRerollPhase() && ClientCasinoState.placementAt(cell[0], cell[1]) != null) {
            OnlineSplitRerollManager.submitReroll(this.minecraft, cell[0], cell[1]);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private int choiceAt(double mouseX, double mouseY) {
        List<ClientCasinoState.VisualSlot> choices = ClientCasinoState.choices();
        int left = choicesLeft();
        for (int i = 0; i < choices.size(); i++) {
            int top = gridTop() + i * (CHOICE_HEIGHT + 4);
            if (mouseX >= left && mouseX < left + CHOICE_WIDTH && mouseY >= top && mouseY < top + CHOICE_HEIGHT) return i;
        }
        return -1;
    }

    private int[] cellAt(double mouseX, double mouseY) {
        int size = ClientCasinoState.size();
        // Floor keeps clicks left of or above the grid negative. Example: gridLeft 135 and a click
        // at x = 200 gives (200 - 135) / 26 = 2.5, which floors to column 2. A click in a 2-pixel
        // gap counts for the cell to its left or above.
        int x = (int) Math.floor((mouseX - gridLeft()) / CELL);
        int y = (int) Math.floor((mouseY - gridTop()) / CELL);
        return mouseX < gridLeft() || mouseY < gridTop() || x >= size || y >= size ? null : new int[] {x, y};
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.fill(0, 0, this.width, this.height, 0xD0101420);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        boolean draft = ClientCasinoState.isDraftPhase();
        graphics.centeredText(this.font, draft ? "Split Draft" : "Split Reroll", this.width / 2, 14, 0xFFFFFFFF);
        String turn = ClientCasinoState.currentTurnPlayer();
        // A blank turn name means nobody is on turn; only then is the generic waiting text shown.
        String status = turn.isBlank() ? "Waiting for the other players..."
                : ClientCasinoState.isYourTurn()
                        ? (draft ? "Your turn: pick a choice, then an empty cell." : "Your turn: click a goal to reroll it (" + ClientCasinoState.remainingRerolls() + " left).")
                        : "Waiting for " + turn + "...";
        graphics.centeredText(this.font, status, this.width / 2, 28, 0xFFBFD1E7);

        int size = ClientCasinoState.size();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int left = gridLeft() + x * CELL;
                int top = gridTop() + y * CELL;
                ClientCasinoState.VisualSlotPlacement placement = ClientCasinoState.placementAt(x, y);
                graphics.fill(left, top, left + CELL - 2, top + CELL - 2, placement == null ? 0xFF2A3340 : 0xFF3E5C76);
                if (placement != null) {
                    // Falls back to the id when the name is missing or blank, and shows at most
                    // three characters.
                    String name = placement.name() == null || placement.name().isBlank() ? placement.id() : placement.name();
                    graphics.text(this.font, name.substring(0, Math.min(3, name.length())), left + 3, top + 8, 0xFFFFFFFF, false);
                }
            }
        }

        List<ClientCasinoState.VisualSlot> choices = ClientCasinoState.choices();
        int left = choicesLeft();
        for (int i = 0; i < choices.size(); i++) {
            // Same row layout as choiceAt, 26 pixels apart, so the drawn rows and the click areas
            // line up.
            int top = gridTop() + i * (CHOICE_HEIGHT + 4);
            graphics.fill(left, top, left + CHOICE_WIDTH, top + CHOICE_HEIGHT, i == selectedChoice ? 0xFF1E4B4A : 0xFF1A2330);
            ClientCasinoState.VisualSlot choice = choices.get(i);
            String name = choice.name() == null || choice.name().isBlank() ? choice.id() : choice.name();
            graphics.text(this.font, name, left + 4, top + 7, 0xFFFFFFFF, false);
        }
    }
}
