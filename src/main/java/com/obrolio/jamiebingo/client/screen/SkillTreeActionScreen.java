/*
 * A client screen where the player picks a target for a skill-tree action, then sends that choice
 * to the server. The constructor fixes the node id and the list of choices. extractRenderState
 * draws the title, the draft choice boxes when needed, the client's bingo card and, for reroll
 * nodes, the team mines. mouseClicked uses choiceAt and slotAt to turn a click into either a
 * selected choice or a target, and sends a PacketUseSkillTreeAction for a target. The layout
 * numbers in the render methods are repeated in the hit-test methods, so both copies must change
 * together.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.client.ClientCardData;
import com.obrolio.jamiebingo.client.ClientMineState;
import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.ClientProgressData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketOpenSkillTreeAction;
import com.obrolio.jamiebingo.network.packet.PacketUseSkillTreeAction;
import com.obrolio.jamiebingo.util.GuiGraphicsUtil;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SkillTreeActionScreen extends Screen {

    /**
     * Never null; a null argument becomes an empty string. Its "draft_" prefix and the exact
     * reroll ids decide which controls appear and what the labels say.
     */
    private final String nodeId;
    /**
     * An unmodifiable copy, or an empty list when null is passed, so later changes to the caller's
     * list do not affect the screen.
     */
    private final List<PacketOpenSkillTreeAction.Choice> choices;
    /**
     * Index into choices, or -1 for none. It is sent in the packet unchanged, so nodes that are
     * not drafts always send -1.
     */
    private int selectedChoice = -1;

    public SkillTreeActionScreen(String nodeId, List<PacketOpenSkillTreeAction.Choice> choices) {
        super(Component.literal("Skill Tree Action"));
        this.nodeId = nodeId == null ? "" : nodeId;
        this.choices = choices == null ? List.of() : List.copyOf(choices);
        // Draft nodes start with the first choice selected, so clicking a slot before picking a
        // choice still sends a real index. With no choices it stays -1.
        if (requiresChoice() && !this.choices.isEmpty()) {
            this.selectedChoice = 0;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public String nodeId() {
        return nodeId;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();

        // Key code 41 or the bound inventory key closes the screen. inventoryKeyCode returns -1
        // when that key cannot be read.
        if (keyCode == 41 || keyCode == inventoryKeyCode()) {
            onClose();
            return true;
        }

        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Clears the screen through ClientMinecraftUtil instead of calling the base class close.
        ClientMinecraftUtil.setScreen(null);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button (0) picks a choice or sends an action; every other button falls
        // through to the default screen handling.
        if (event.button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }

        double mouseX = event.x();
        double mouseY = event.y();

        // Choice boxes are tested before the card, so a click on a box only changes the selection
        // and sends nothing.
        if (requiresChoice()) {
            int idx = choiceAt(mouseX, mouseY);
            if (idx >= 0) {
                selectedChoice = idx;
                return true;
            }
        }

        // Holds a card column and row, or a mine index with -1 as the row.
        int[] target = slotAt(mouseX, mouseY);
        if (target == null) {
            return super.mouseClicked(event, doubleClick);
        }

        NetworkHandler.sendToServer(new PacketUseSkillTreeAction(nodeId, selectedChoice, target[0], target[1]));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.fillGradient(0, 0, width, height, 0xF0101523, 0xF0162234);

        BingoCard card = ClientCardData.getCard();
        // With no card, only the message is drawn; the choices, grid and mines are skipped.
        if (card == null) {
            graphics.centeredText(font, "No card available.", width / 2, height / 2, 0xFFFFFFFF);
            return;
        }

        graphics.centeredText(font, titleForNode(), width / 2, 20, 0xFFF4F7FB);
        graphics.centeredText(font, subtitleForNode(), width / 2, 34, 0xFF9DB2C8);

        if (requiresChoice()) {
            renderChoices(graphics, mouseX, mouseY);
        }

        renderCardGrid(graphics, card, mouseX, mouseY);
        renderMineTargets(graphics, mouseX, mouseY);
    }

    private void renderChoices(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.centeredText(font, "Pick a draft choice first", width / 2, 56, 0xFFD4DCE6);

        for (int i = 0; i < choices.size(); i++) {
            // Boxes are 108 wide on a 120 stride, starting 180 left of centre. With width 480, the
            // boxes start at x = 60, 180 and 300.
            int x = width / 2 - 180 + i * 120;
            int y = 68;
            boolean selected = i == selectedChoice;

            int fill = selected ? 0xFF1E4B4A : 0xFF1A2330;
            int border = selected ? 0xFF5EEAD4 : 0xFF516072;

            // The box is filled first, then four 2-pixel edges are drawn over it to form the
            // border.
            graphics.fill(x, y, x + 108, y + 52, fill);
            graphics.fill(x, y, x + 108, y + 2, border);
            graphics.fill(x, y + 50, x + 108, y + 52, border);
            graphics.fill(x, y, x + 2, y + 52, border);
            graphics.fill(x + 106, y, x + 108, y + 52, border);

            PacketOpenSkillTreeAction.Choice choice = choices.get(i);
            renderChoiceIcon(graphics, choice, x + 6, y + 18);
            graphics.text(font, trim(choice.name(), 12), x + 28, y + 12, 0xFFFFFFFF);
            graphics.text(font, trim(choice.category(), 12), x + 28, y + 28, 0xFF91A0B4);
        }
    }

    private void renderChoiceIcon(GuiGraphicsExtractor graphics, PacketOpenSkillTreeAction.Choice choice, int x, int y) {
        // Quest choices and null entries get no icon. Other choices look up an item by their id
        // and skip the icon if the lookup or stack is empty.
        if (choice == null || choice.quest()) {
            return;
        }

        Item item = ItemLookupUtil.item(choice.id());
        if (item == null) {
            return;
        }

        ItemStack stack = new ItemStack(item);
        if (stack.isEmpty()) {
            return;
        }

        GuiGraphicsUtil.item(graphics, stack, x, y);
    }

    private void renderCardGrid(GuiGraphicsExtractor graphics, BingoCard card, int mouseX, int mouseY) {
        int size = card.getSize();
        // The cell size is (height - 220) / size, clamped to 34..72; Math.max(1, size) prevents
        // division by zero. Height 400 with size 5 gives 180 / 5 = 36; height 600 gives 76, which
        // is clamped to 72.
        int cell = Math.max(34, Math.min(72, (height - 220) / Math.max(1, size)));
        int gridSize = cell * size;
        int startX = (width - gridSize) / 2;
        // The grid starts at 140 when the choice row is shown above it, and at 72 otherwise.
        int startY = requiresChoice() ? 140 : 72;

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int left = startX + x * cell;
                int top = startY + y * cell;
                BingoSlot slot = card.getSlot(x, y);

                boolean completed = slot != null && ClientProgressData.isCompleted(slot.getId());
                boolean hovered = mouseX >= left && mouseX < left + cell && mouseY >= top && mouseY < top + cell;

                // A completed slot keeps its completed fill even when hovered.
                int fill = completed ? 0xFF24322A : (hovered ? 0xFF23364A : 0xFF1A2330);
                int border = completed ? 0xFF4ADE80 : 0xFF516072;

                graphics.fill(left, top, left + cell, top + cell, fill);
                graphics.fill(left, top, left + cell, top + 1, border);
                graphics.fill(left, top + cell - 1, left + cell, top + cell, border);
                graphics.fill(left, top, left + 1, top + cell, border);
                graphics.fill(left + cell - 1, top, left + cell, top + cell, border);

                if (slot != null) {
                    renderSlotIcon(graphics, slot, left + 4, top + 4);
                    // Names are cut to 10 characters, and a "Done" label sits under the name for
                    // completed slots.
                    graphics.text(font, trim(slot.getName(), 10), left + 3, top + cell - 18, 0xFFF5F7FA);
                    if (completed) {
                        graphics.text(font, "Done", left + 3, top + cell - 9, 0xFF4ADE80);
                    }
                }
            }
        }
    }

    private void renderSlotIcon(GuiGraphicsExtractor graphics, BingoSlot slot, int x, int y) {
        // Blank ids and ids starting with "quest." have no item icon.
        if (slot == null || slot.getId() == null || slot.getId().isBlank() || slot.getId().startsWith("quest.")) {
            return;
        }

        Item item = ItemLookupUtil.item(slot.getId());
        if (item == null) {
            return;
        }

        ItemStack stack = new ItemStack(item);
        if (stack.isEmpty()) {
            return;
        }

        GuiGraphicsUtil.item(graphics, stack, x, y);
    }

    /**
     * Mine targets are checked first, so a click on a mine never falls through to the card. The
     * grid math copies renderCardGrid exactly.
     */
    private int[] slotAt(double mouseX, double mouseY) {
        int mineIndex = mineTargetAt(mouseX, mouseY);
        if (mineIndex >= 0) return new int[]{mineIndex, -1};

        BingoCard card = ClientCardData.getCard();
        if (card == null) return null;

        int size = card.getSize();
        int cell = Math.max(34, Math.min(72, (height - 220) / Math.max(1, size)));
        int gridSize = cell * size;
        int startX = (width - gridSize) / 2;
        int startY = requiresChoice() ? 140 : 72;

        if (mouseX < startX || mouseY < startY || mouseX >= startX + gridSize || mouseY >= startY + gridSize) {
            return null;
        }

        // Integer division turns the offset into a cell index. With startX 150, cell 36 and mouseX
        // 200, the column is 50 / 36 = 1.
        int x = (int)((mouseX - startX) / cell);
        int y = (int)((mouseY - startY) / cell);
        return new int[]{x, y};
    }

    /**
     * Uses the same box geometry as renderChoices and returns the first box under the cursor, or
     * -1.
     */
    private int choiceAt(double mouseX, double mouseY) {
        for (int i = 0; i < choices.size(); i++) {
            int x = width / 2 - 180 + i * 120;
            int y = 68;
            if (mouseX >= x && mouseX < x + 108 && mouseY >= y && mouseY < y + 52) {
                return i;
            }
        }
        return -1;
    }

    private boolean requiresChoice() {
        // Only nodes whose id starts with "draft_" show choices and preselect one.
        return nodeId.startsWith("draft_");
    }

    private boolean canTargetMines() {
        // Only the reroll nodes may target team mines; all other tools work on card slots only.
        return "reroll_1".equals(nodeId) || "reroll_2".equals(nodeId);
    }

    /**
     * Mines sit in a row 64 pixels above the bottom, each 40 wide on a 52 stride. The row is
     * centred on its width of n * 52 - 12; for three mines that is 144, so it starts at width / 2
     * - 72.
     */
    private void renderMineTargets(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!canTargetMines()) return;
        List<String> mineIds = ClientMineState.sourceQuestIds();
        if (mineIds.isEmpty()) return;

        int top = height - 64;
        graphics.centeredText(font, "Or reroll one of your team mines", width / 2, top - 14, 0xFFD4DCE6);

        int startX = width / 2 - (mineIds.size() * 52 - 12) / 2;
        for (int i = 0; i < mineIds.size(); i++) {
            int left = startX + i * 52;
            int right = left + 40;
            int bottom = top + 40;
            boolean hovered = mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
            int fill = hovered ? 0xFF23364A : 0xFF1A2330;
            graphics.fill(left, top, right, bottom, fill);
            graphics.fill(left, top, right, top + 1, 0xFF516072);
            graphics.fill(left, bottom - 1, right, bottom, 0xFF516072);
            graphics.fill(left, top, left + 1, bottom, 0xFF516072);
            graphics.fill(right - 1, top, right, bottom, 0xFF516072);

            // A mine whose id has no slot still gets an empty box, so the indices stay aligned
            // with sourceQuestIds.
            BingoSlot slot = ClientMineState.slotFor(mineIds.get(i));
            if (slot != null) {
                renderSlotIcon(graphics, slot, left + 12, top + 6);
            }
        }
    }

    /**
     * Uses the same geometry as renderMineTargets. The returned index points into sourceQuestIds
     * as read at click time.
     */
    private int mineTargetAt(double mouseX, double mouseY) {
        if (!canTargetMines()) return -1;
        List<String> mineIds = ClientMineState.sourceQuestIds();
        if (mineIds.isEmpty()) return -1;
        int top = height - 64;
        int startX = width / 2 - (mineIds.size() * 52 - 12) / 2;
        for (int i = 0; i < mineIds.size(); i++) {
            int left = startX + i * 52;
            if (mouseX >= left && mouseX < left + 40 && mouseY >= top && mouseY < top + 40) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown node ids fall back to the generic target prompt.
     */
    private String titleForNode() {
        return switch (nodeId) {
            case "reroll_1", "reroll_2" -> "Choose a slot or mine to reroll";
            case "draft_1", "draft_2" -> "Choose a slot to draft";
            case "fake_reroll_1", "fake_reroll_2" -> "Choose a slot to fake reroll";
            default -> "Choose a target slot";
        };
    }

    private String subtitleForNode() {
        return switch (nodeId) {
            case "draft_1", "draft_2" -> "Select a choice, then click an uncompleted slot.";
            case "fake_reroll_1", "fake_reroll_2" -> "Opponents will see the old goal there until the fake reveals.";
            case "reroll_1", "reroll_2" -> "Click an uncompleted slot on your card, or one of your team mines.";
            default -> "Click an uncompleted slot on your card.";
        };
    }

    /**
     * Null or blank values become "". Longer values keep maxLen - 1 characters plus "...", so
     * "Diamond Pickaxe" with 12 becomes "Diamond Pic...".
     */
    private static String trim(String value, int maxLen) {
        if (value == null || value.isBlank()) return "";
        return value.length() <= maxLen ? value : value.substring(0, Math.max(0, maxLen - 1)) + "...";
    }

    /**
     * Returns -1 when the client, its options or the key binding cannot be read. Such a value can
     * never match a real key, so the key check treats it as no inventory key.
     */
    private static int inventoryKeyCode() {
        Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
        if (minecraft == null || minecraft.options == null) {
            return -1;
        }

        // A failing key lookup is treated as no inventory key.
        try {
            return minecraft.options.keyInventory.getKey().getValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
