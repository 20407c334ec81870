package com.obrolio.jamiebingo.client.render;

import com.obrolio.jamiebingo.quest.icon.QuestIconData;
import com.obrolio.jamiebingo.util.GuiGraphicsUtil;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Draws a quest's icon in a square box: the main item centred, the corner item in the bottom
 * right, and a small badge in the top left that marks it as a quest (purple for a custom quest).
 * Rotating icons change once a second.
 */
public final class QuestIconRenderer {
    private static final int ITEM_SIZE = 16;

    private QuestIconRenderer() {}

    public static void renderQuestIcon(GuiGraphicsExtractor graphics, int x, int y, QuestIconData icon, int size) {
        renderQuestIconWithoutBadge(graphics, x, y, icon, size);
        if (icon == null) return;
        renderCompactQuestBadge(graphics, x, y, Math.max(2, Math.min(8, size / 5)), icon.custom);
    }

    public static void renderQuestIconWithoutBadge(GuiGraphicsExtractor graphics, int x, int y, QuestIconData icon, int size) {
        if (graphics == null || icon == null || size <= 0) return;
        QuestIconLayout layout = QuestIconLayout.of(size, true);
        ItemStack main = pick(icon.rotatingIcons, icon.mainIcon);
        drawItem(graphics, main, x + layout.mainX(), y + layout.mainY(), layout.mainSize());
        ItemStack corner = pick(icon.rotatingCornerIcons, icon.cornerIcon);
        int cornerSize = Math.min(layout.cornerSize(), size / 2);
        drawItem(graphics, corner, x + size - cornerSize, y + size - cornerSize, cornerSize);
    }

    /** A size x size marker with a light border: gold for a quest, purple for a custom quest. */
    public static void renderCompactQuestBadge(GuiGraphicsExtractor graphics, int x, int y, int size, boolean customIcon) {
        if (graphics == null || size <= 0) return;
        graphics.fill(x, y, x + size, y + size, 0xFFFFF2C0);
        if (size > 2) graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, customIcon ? 0xFFB05CFF : 0xFFE0A020);
    }

    /** Brackets drawing at the GUI's own scale; quest icons need no extra state for it here. */
    public static void pushFixedGui4Context() {
    }

    public static void popFixedGui4Context() {
    }

    private static ItemStack pick(List<ItemStack> rotating, ItemStack fallback) {
        if (rotating != null && !rotating.isEmpty()) {
            int index = (int) ((System.currentTimeMillis() / 1000L) % rotating.size());
            ItemStack stack = rotating.get(index);
            if (stack != null && !stack.isEmpty()) return stack;
        }
        return fallback;
    }

    /** The item scaled into a size x size box at x, y; nothing for an empty stack. */
    public static void drawItem(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, int size) {
        if (stack == null || stack.isEmpty() || size <= 0) return;
        Matrix3x2fStack pose = GuiGraphicsUtil.getPose(graphics);
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(size / (float) ITEM_SIZE, size / (float) ITEM_SIZE);
        GuiGraphicsUtil.item(graphics, stack, 0, 0);
        pose.popMatrix();
    }
}
