/*
 * Draws a pannable, zoomable team skill tree and lets the player buy a node by holding the left
 * button on it. Each frame, extractRenderState paints the panel, then the connectors and nodes
 * under a translate-and-scale transform, then the footer and tooltip. Pointer handlers keep the
 * pan, zoom and hold state, and drawNode sends the purchase packet once a hold has lasted long
 * enough. refreshFromState compares purchase totals to play a sound and to end a hold whose
 * purchase arrived. Zoom, pan and the hidden-node toggle are copied into static fields, so the
 * next screen opened starts with the same view.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.ClientSkillTreeState;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketPurchaseSkillTreeNode;
import com.obrolio.jamiebingo.skill.SkillTreeDefinitions;
import com.obrolio.jamiebingo.skill.SkillTreeNodeDef;
import com.obrolio.jamiebingo.util.GuiGraphicsUtil;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

public class SkillTreeScreen extends Screen {

    /**
     * Milliseconds the left button must stay on a node before drawNode sends the purchase packet.
     */
    private static final int HOLD_TO_BUY_MS = 850;

    /**
     * Lower bound on zoom for the clamp in mouseScrolled.
     */
    private static final float MIN_ZOOM = 0.12f;

    /**
     * Upper bound on zoom for the clamp in mouseScrolled.
     */
    private static final float MAX_ZOOM = 1.80f;

    /**
     * Zoom used before any view state has been stored.
     */
    private static final float BASE_ZOOM = 0.90f;

    // Client UI view state, kept across reopenings of the screen.
    private static float rememberedZoom = BASE_ZOOM;

    // Client UI view state, kept across reopenings of the screen.
    private static float rememberedPanX = 0.0f;

    // Client UI view state, kept across reopenings of the screen.
    private static float rememberedPanY = 0.0f;

    // Keeps the hidden-upgrade toggle across reopenings of the tree.
    private static boolean rememberedShowHidden = false;

    /**
     * Each new screen starts from the view stored by the last screen.
     */
    private float zoom = rememberedZoom;

    private float panX = rememberedPanX;

    private float panY = rememberedPanY;

    /**
     * True while a left press that began off any node, or a hold broken by movement, should pan
     * the tree.
     */
    private boolean dragging;

    /**
     * Pointer position from the last left press or drag. Drag deltas are measured from it, and the
     * footer inspects the node under it.
     */
    private double lastMouseX;

    private double lastMouseY;

    /**
     * Id of the node being held; an empty string means no hold is active.
     */
    private String holdNodeId = "";

    /**
     * Time the hold began, or -1 with no hold; drawNode draws progress only when this is above
     * zero.
     */
    private long holdStartMillis = -1L;

    /**
     * Set once the purchase packet for the current hold has gone out, so later frames don't send
     * it again.
     */
    private boolean purchaseSent;

    /**
     * Purchase count of the held node when the press began; refreshFromState ends the hold once
     * the count rises above it.
     */
    private int holdStartOwnedCount;

    private Set<String> lastPurchased = new HashSet<>();

    /**
     * Sum of all purchase counts, so a repeat purchase of an owned node still counts as a change.
     */
    private int lastPurchaseTotal;

    private boolean showHiddenNodes = rememberedShowHidden;

    public SkillTreeScreen() {
        super(Component.literal("Skill Tree"));
        // Remember the current purchase set so we can detect unlocks for feedback.
        this.lastPurchased = new HashSet<>(ClientSkillTreeState.purchasedNodeIds());
        // Baseline totals, so opening the screen does not itself play the unlock sound.
        this.lastPurchaseTotal = ClientSkillTreeState.purchasedNodeCounts().values().stream().mapToInt(Integer::intValue).sum();
    }

    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // A pan of exactly (0, 0) counts as unset, so the first opening places the world origin at
        // the horizontal centre, 120 above mid-height; on a 400x300 screen that gives pan (200,
        // 30).
        if (panX == 0.0f && panY == 0.0f) {
            panX = width / 2.0f;
            panY = height / 2.0f - 120.0f;
        }
    }

    public void refreshFromState() {
        // Detect newly acquired upgrades and play a confirmation for the player.
        Set<String> current = new HashSet<>(ClientSkillTreeState.purchasedNodeIds());
        int previousTotal = this.lastPurchaseTotal;
        int currentTotal = ClientSkillTreeState.purchasedNodeCounts().values().stream().mapToInt(Integer::intValue).sum();
        // Only a rise in the total counts; a drop leaves changed at 0 and plays nothing.
        int changed = currentTotal > previousTotal ? currentTotal - previousTotal : 0;
        if (changed > 0) {
            LocalPlayer player = ClientMinecraftUtil.getPlayer(ClientMinecraftUtil.getMinecraft());
            if (player != null) {
                player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.15f);
            }
        }
        this.lastPurchased = current;
        this.lastPurchaseTotal = currentTotal;
        // Ends the hold once the held node's count passes its value at press time. The button may
        // still be down, but a new press is needed to buy again, so a held repeatable node is
        // bought only once per press.
        if (!holdNodeId.isBlank() && ClientSkillTreeState.purchaseCount(holdNodeId) > holdStartOwnedCount) {
            holdNodeId = "";
            holdStartMillis = -1L;
            purchaseSent = false;
        }
    }

    @Override
    public void onClose() {
        // The show-hidden toggle is not saved here because mouseClicked stores it the moment it
        // flips.
        rememberedZoom = zoom;
        rememberedPanX = panX;
        rememberedPanY = panY;
        ClientMinecraftUtil.setScreen(null);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Key code 41 or the bound inventory key closes the screen through onClose, so the view is
        // stored first.
        if (keyCode == 41 || keyCode == inventoryKeyCode()) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Each wheel step changes zoom by 0.08, then the result is clamped to the zoom bounds.
        float nextZoom = zoom + ((float) vertical * 0.08f);
        nextZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, nextZoom));
        // At a bound the clamp leaves zoom unchanged; the event is still consumed and the pan is
        // left alone.
        if (Math.abs(nextZoom - zoom) < 0.0001f) {
            return true;
        }

        // Keeps the world point under the screen centre fixed. With centre x 200, panX 100 and
        // zoom 1.0, worldX is 100; at zoom 1.08 panX becomes 200 - 108 = 92, and (200 - 92) / 1.08
        // is still 100.
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        float worldX = (centerX - panX) / zoom;
        float worldY = (centerY - panY) / zoom;
        zoom = nextZoom;
        panX = centerX - worldX * zoom;
        panY = centerY - worldY * zoom;

        rememberedZoom = zoom;
        rememberedPanX = panX;
        rememberedPanY = panY;
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button (0) drives holding and panning; other buttons get the default handling.
        if (event.button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }
        double mouseX = event.x();
        double mouseY = event.y();
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // The toggle is tested before nodes, so a node drawn under the button cannot be held
        // through it.
        if (isHoveringToggle(mouseX, mouseY)) {
            showHiddenNodes = !showHiddenNodes;
            rememberedShowHidden = showHiddenNodes;
            return true;
        }
        SkillTreeNodeDef node = nodeAt(mouseX, mouseY);
        // Only a node visible under current purchases starts a hold; a hidden node shown by the
        // toggle falls through to panning.
        if (node != null && node.isVisible(ClientSkillTreeState.purchasedNodeIds())) {
            holdNodeId = node.id();
            holdStartOwnedCount = ClientSkillTreeState.purchaseCount(node.id());
            holdStartMillis = System.currentTimeMillis();
            purchaseSent = false;
            dragging = false;
            return true;
        }

        // Pressing empty space, or a hidden node, clears any hold and starts panning.
        holdNodeId = "";
        holdStartOwnedCount = 0;
        holdStartMillis = -1L;
        purchaseSent = false;
        dragging = true;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() != 0) {
            return super.mouseDragged(event, dragX, dragY);
        }
        double mouseX = event.x();
        double mouseY = event.y();
        double dx = mouseX - lastMouseX;
        double dy = mouseY - lastMouseY;
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        // Movement over 4 pixels on either axis within one drag event turns a hold into a pan. The
        // check uses the step since the last event, not the distance from the press point.
        if (!holdNodeId.isBlank() && (Math.abs(dx) > 4.0 || Math.abs(dy) > 4.0)) {
            holdNodeId = "";
            holdStartOwnedCount = 0;
            holdStartMillis = -1L;
            purchaseSent = false;
            dragging = true;
        }

        if (dragging) {
            // The pan moves by the same screen pixels as the pointer, whatever the zoom.
            panX += (float) dx;
            panY += (float) dy;
            rememberedPanX = panX;
            rememberedPanY = panY;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing the left button always ends both the hold and the drag.
        if (event.button() == 0) {
            dragging = false;
            holdNodeId = "";
            holdStartOwnedCount = 0;
            holdStartMillis = -1L;
            purchaseSent = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // One timestamp per frame keeps the pulse, shimmer and hold progress in step across all
        // nodes.
        long now = System.currentTimeMillis();

        // A subtle gradient background for the skill tree screen.
        graphics.fillGradient(0, 0, width, height, 0xFF0C1220, 0xFF101A2E);
        int panelLeft = 18;
        int panelTop = 18;
        int panelRight = width - 18;
        int panelBottom = height - 18;
        graphics.fill(panelLeft, panelTop, panelRight, panelBottom, 0xB0182438);

        graphics.centeredText(font, "Team Skill Tree", width / 2, 26, 0xFFF4F7FB);
        graphics.centeredText(font, "Mouse wheel to zoom, drag to pan, hold on a node for 1s to purchase", width / 2, 40, 0xFF9DB2C8);
        graphics.text(font, "Skill Points: " + ClientSkillTreeState.availablePoints(), 28, 28, 0xFF5EEAD4);
        drawHiddenToggle(graphics);

        // Tree, then footer, then tooltip: later calls paint over earlier ones, so the footer
        // covers the bottom of the tree and the tooltip sits on top of both.
        drawTree(graphics, mouseX, mouseY, now);
        drawFooter(graphics, now);
        drawHoverTooltip(graphics, mouseX, mouseY);
    }

    private void drawTree(GuiGraphicsExtractor graphics, int mouseX, int mouseY, long now) {
        // Render lines and nodes for visible upgrades, plus hidden ones when the toggle is on.
        Set<String> purchased = ClientSkillTreeState.purchasedNodeIds();
        Map<String, Integer> purchaseCounts = ClientSkillTreeState.purchasedNodeCounts();
        // Everything until popMatrix is in tree coordinates: screen = world * zoom + pan. Popping
        // keeps the footer and tooltip in screen space.
        Matrix3x2fStack pose = GuiGraphicsUtil.getPose(graphics);
        pose.pushMatrix();
        pose.translate(panX, panY);
        pose.scale(zoom, zoom);

        List<SkillTreeNodeDef> nodes = SkillTreeDefinitions.all();
        // Connectors get a full pass before any node is drawn, so node tiles paint over line ends.
        for (SkillTreeNodeDef node : nodes) {
            if (!shouldRenderNode(node, purchased)) {
                continue;
            }
            for (String parentId : node.parentIds()) {
                SkillTreeNodeDef parent = SkillTreeDefinitions.get(parentId);
                // A connector is drawn only when both ends are rendered. It is bright only when
                // both ends are bought and dimmed when either end is hidden.
                if (parent != null && shouldRenderNode(parent, purchased)) {
                    boolean active = purchased.contains(parentId) && purchased.contains(node.id());
                    boolean hidden = !node.isVisible(purchased) || !parent.isVisible(purchased);
                    drawConnector(graphics, parent, node, active, hidden);
                }
            }
        }

        for (SkillTreeNodeDef node : nodes) {
            if (!shouldRenderNode(node, purchased)) {
                continue;
            }
            drawNode(graphics, node, purchaseCounts, now, mouseX, mouseY, node.isVisible(purchased));
        }

        pose.popMatrix();
    }

    private void drawConnector(GuiGraphicsExtractor graphics, SkillTreeNodeDef from, SkillTreeNodeDef to, boolean active, boolean hidden) {
        // Hidden takes priority over active; active lines are also one pixel thicker.
        int color = hidden ? 0x335C6672 : active ? 0xFF69F0D0 : 0x55788BA0;
        int thickness = active ? 3 : 2;

        int[] xs;
        int[] ys;
        // This one edge takes a fixed route: out from the right-edge centre of the source, right
        // to a detour column, to a row 28 above the target, across to the target's centre x, then
        // down onto its top edge.
        if ("less_defuse_time_2".equals(from.id()) && "always_have".equals(to.id())) {
            int startX = Math.round(from.x() + 104.0f);
            int startY = Math.round(from.y() + 52.0f);
            int endX = Math.round(to.x() + 52.0f);
            int endY = Math.round(to.y());
            // The detour column is whichever lies further right: 220 past the source's left edge,
            // or 132 past the target's.
            int detourX = Math.max(Math.round(from.x() + 220.0f), Math.round(to.x() + 132.0f));
            int bridgeY = Math.round(to.y() - 28.0f);
            xs = new int[] { startX, detourX, detourX, endX, endX };
            ys = new int[] { startY, startY, bridgeY, bridgeY, endY };
        } else {
            int[] fromAnchor = edgeAnchor(from, to.x() + 52.0f, to.y() + 52.0f);
            int[] toAnchor = edgeAnchor(to, from.x() + 52.0f, from.y() + 52.0f);
            int x1 = fromAnchor[0];
            int y1 = fromAnchor[1];
            int x2 = toAnchor[0];
            int y2 = toAnchor[1];
            // Anchors that share an axis get one straight segment. Otherwise the line is an elbow
            // with its vertical leg halfway across: anchors (104, 52) and (200, 300) give points
            // (104, 52), (152, 52), (152, 300), (200, 300).
            if (x1 == x2 || y1 == y2) {
                xs = new int[] { x1, x2 };
                ys = new int[] { y1, y2 };
            } else {
                int midX = x1 + (x2 - x1) / 2;
                xs = new int[] { x1, midX, midX, x2 };
                ys = new int[] { y1, y1, y2, y2 };
            }
        }

        for (int i = 0; i < xs.length - 1; i++) {
            drawConnectorSegment(graphics, xs[i], ys[i], xs[i + 1], ys[i + 1], thickness, color);
        }
        // The arrow head points along the last segment and ends at the target's anchor.
        drawArrowHead(graphics, xs[xs.length - 2], ys[ys.length - 2], xs[xs.length - 1], ys[ys.length - 1], thickness, color);
    }

    /**
     * Returns the midpoint of the node side facing the target, treating the node as a 104-wide
     * square centred at x + 52, y + 52. The larger offset picks the axis; a tie picks the left or
     * right side. From centre (52, 52) toward (300, 100), dx 248 beats dy 48, giving (104, 52).
     */
    private int[] edgeAnchor(SkillTreeNodeDef node, float towardX, float towardY) {
        int centerX = Math.round(node.x() + 52.0f);
        int centerY = Math.round(node.y() + 52.0f);
        int dx = Math.round(towardX - centerX);
        int dy = Math.round(towardY - centerY);
        if (Math.abs(dx) >= Math.abs(dy)) {
            return new int[] { centerX + (dx >= 0 ? 52 : -52), centerY };
        }
        return new int[] { centerX, centerY + (dy >= 0 ? 52 : -52) };
    }

    private void drawConnectorSegment(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int thickness, int color) {
        // Segments are only vertical or horizontal; a segment whose x values differ is drawn flat
        // at y1. Thickness is split around the line (3 spans y1 - 1 to y1 + 2). Each segment runs
        // past its far end by the thickness, so elbows join without a gap.
        if (x1 == x2) {
            graphics.fill(x1 - thickness / 2, Math.min(y1, y2), x1 + (thickness + 1) / 2, Math.max(y1, y2) + thickness, color);
        } else {
            graphics.fill(Math.min(x1, x2), y1 - thickness / 2, Math.max(x1, x2) + thickness, y1 + (thickness + 1) / 2, color);
        }
    }

    private void drawArrowHead(GuiGraphicsExtractor graphics, int fromX, int fromY, int toX, int toY, int thickness, int color) {
        // Thickness 2 gives a 6-step head and thickness 3 a 7-step head.
        int arrow = Math.max(6, thickness + 4);
        if (toX != fromX) {
            int dir = Integer.compare(toX, fromX);
            for (int i = 0; i < arrow; i++) {
                // Step i sits i pixels back from the tip and spans 2i + 1 pixels across, building
                // a triangle that widens away from the tip.
                int x = toX - dir * i;
                graphics.fill(x - thickness / 2, toY - i, x + (thickness + 1) / 2, toY + i + 1, color);
            }
        } else {
            int dir = Integer.compare(toY, fromY);
            for (int i = 0; i < arrow; i++) {
                int y = toY - dir * i;
                graphics.fill(toX - i, y - thickness / 2, toX + i + 1, y + (thickness + 1) / 2, color);
            }
        }
    }

    private void drawNode(GuiGraphicsExtractor graphics, SkillTreeNodeDef node, Map<String, Integer> purchaseCounts, long now, int mouseX, int mouseY, boolean visible) {
        int x = Math.round(node.x());
        int y = Math.round(node.y());
        int w = 104;
        int h = 104;

        int ownedCount = node.purchaseCount(purchaseCounts);
        // A repeatable node never counts as bought, so it keeps its buy or locked colours however
        // often it is owned.
        boolean bought = !node.repeatable() && ownedCount > 0;
        boolean canBuy = visible && node.canPurchase(purchaseCounts) && ClientSkillTreeState.availablePoints() >= node.cost();
        boolean hovered = isHoveringNode(node, mouseX, mouseY);
        // Pulse runs from 0 to 20. The x term offsets the phase so tiles at different x pulse out
        // of step, and the value brightens each channel of the shadow.
        int pulse = (int) ((Math.sin(now / 180.0 + x * 0.01) + 1.0) * 10.0);

        int fill = !visible ? 0xFF1B1E24 : bought ? 0xFF173A2D : canBuy ? 0xFF183648 : 0xFF1A2330;
        int border = !visible ? 0xFF59616D : bought ? 0xFF4ADE80 : canBuy ? 0xFF67E8F9 : 0xFF516072;
        if (hovered) {
            // Adds 0x0A to each of the red, green and blue channels.
            fill += 0x0A0A0A;
        }

        graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0x44000000 + pulse * 0x010101);
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.fill(x, y, x + w, y + 2, border);
        graphics.fill(x, y + h - 2, x + w, y + h, border);
        graphics.fill(x, y, x + 2, y + h, border);
        graphics.fill(x + w - 2, y, x + w, y + h, border);

        graphics.centeredText(font, node.title(), x + w / 2, y - 12, 0xFFF5F7FA);
        String costLabel = visible ? ("Cost " + node.cost()) : "Hidden";
        graphics.text(font, costLabel, x + 8, y + h - 26, visible ? 0xFF9FD0C9 : 0xFF798594);
        graphics.text(font, nodeStateLabel(node, ownedCount), x + 8, y + h - 14, visible ? 0xFF91A0B4 : 0xFF6F7B88);
        renderNodeIcon(graphics, node, x + w / 2 - 8, y + 18);

        // Progress shows only while the pointer stays over the held node. Moving off the node
        // freezes the bar, but the hold stays active until release or a large drag.
        if (visible && hovered && node.id().equals(holdNodeId) && holdStartMillis > 0L) {
            float progress = Math.min(1.0f, (now - holdStartMillis) / (float) HOLD_TO_BUY_MS);
            // The bar starts at 12 pixels, so a fresh hold shows at once; it is full at 88.
            int barW = Math.max(12, Math.round((w - 16) * progress));
            graphics.fill(x + 8, y + h - 8, x + 8 + barW, y + h - 4, 0xFF5EEAD4);
            // The packet is sent from rendering, so the purchase waits for a frame after the hold
            // time. It needs canBuy at that moment: a hold that completes without enough points
            // sends nothing and shows a full bar.
            if (progress >= 1.0f && !purchaseSent && canBuy) {
                purchaseSent = true;
                NetworkHandler.sendToServer(new PacketPurchaseSkillTreeNode(node.id()));
            }
        }
    }

    private void drawFooter(GuiGraphicsExtractor graphics, long now) {
        // The footer uses the position stored by left-button presses and drags, not the live pointer.
        // It changes only after such an event.
        SkillTreeNodeDef hovered = nodeAt(lastMouseX, lastMouseY);
        int footerTop = height - 72;
        graphics.fill(18, footerTop, width - 18, height - 18, 0xC0121927);

        if (hovered == null) {
            graphics.text(font, "Hover a node to inspect it.", 28, footerTop + 14, 0xFFD4DCE6);
            graphics.text(font, "Purchased upgrades persist for the current match and are shared by your team.", 28, footerTop + 34, 0xFF91A0B4);
            return;
        }

        Map<String, Integer> purchaseCounts = ClientSkillTreeState.purchasedNodeCounts();
        boolean bought = !hovered.repeatable() && hovered.purchaseCount(purchaseCounts) > 0;
        // Visibility here is checked against the keys of the count map, not against
        // purchasedNodeIds as the tile does.
        boolean visible = hovered.isVisible(purchaseCounts.keySet());
        boolean canBuy = visible && hovered.canPurchase(purchaseCounts) && ClientSkillTreeState.availablePoints() >= hovered.cost();
        graphics.text(font, hovered.title(), 28, footerTop + 12, 0xFFFFFFFF);
        graphics.text(font, "Cost: " + hovered.cost() + " SP", 28, footerTop + 28, 0xFF9FD0C9);
        graphics.text(font, nodeDescription(hovered), 28, footerTop + 44, 0xFFB7C5D5);

        // Repeatable nodes skip the Purchased state. Hidden wins over every other label, and the
        // colour is green only for a bought node.
        String state = !visible ? "Hidden until prerequisites are purchased" : hovered.repeatable() ? (canBuy ? "Hold to use again" : "Locked or insufficient points") : bought ? "Purchased" : canBuy ? "Hold to purchase" : "Locked or insufficient points";
        graphics.text(font, state, width - 210, footerTop + 28, bought ? 0xFF4ADE80 : canBuy ? 0xFF67E8F9 : 0xFFEAB308);

        int shimmer = (int) ((Math.sin(now / 150.0) + 1.0) * 6.0);
        graphics.fill(width - 228, footerTop + 16, width - 220, footerTop + 48, 0xFF5EEAD4 + shimmer * 0x010101);
    }

    /**
     * Returns the first rendered node in definition order whose square contains the point; when
     * nodes overlap, the earlier one wins.
     */
    private SkillTreeNodeDef nodeAt(double mouseX, double mouseY) {
        Set<String> purchased = ClientSkillTreeState.purchasedNodeIds();
        for (SkillTreeNodeDef node : SkillTreeDefinitions.all()) {
            if (!shouldRenderNode(node, purchased) || !isHoveringNode(node, mouseX, mouseY)) {
                continue;
            }
            return node;
        }
        return null;
    }

    private boolean isHoveringNode(SkillTreeNodeDef node, double mouseX, double mouseY) {
        // Reverses the tree transform to turn a screen point into tree coordinates. Bounds are
        // inclusive on every side.
        float localX = (float) ((mouseX - panX) / zoom);
        float localY = (float) ((mouseY - panY) / zoom);
        int w = 104;
        int h = 104;
        return localX >= node.x() && localX <= node.x() + w && localY >= node.y() && localY <= node.y() + h;
    }

    private void renderNodeIcon(GuiGraphicsExtractor graphics, SkillTreeNodeDef node, int x, int y) {
        String itemId = node.iconItemId();
        // A null or blank icon id, an unknown item or an empty stack all leave the tile without an
        // icon.
        if (itemId != null && !itemId.isBlank()) {
            Item item = ItemLookupUtil.item(itemId);
            if (item != null) {
                ItemStack stack = new ItemStack(item);
                if (!stack.isEmpty()) {
                    GuiGraphicsUtil.item(graphics, stack, x, y);
                }
            }
        }
    }

    private void drawHoverTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Show a tooltip beside the pointer for the hovered upgrade.
        SkillTreeNodeDef hovered = nodeAt(mouseX, mouseY);
        if (hovered == null) {
            return;
        }

        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal(hovered.title()));
        tooltip.add(Component.literal(nodeDescription(hovered)));
        tooltip.add(Component.literal("Cost: " + hovered.cost() + " skill points"));
        if (hovered.repeatable()) {
            tooltip.add(Component.literal("Repeatable"));
        }
        // Tooltip width is the screen width less 24, but never below 220.
        ScreenTooltipUtil.drawComponentTooltip(graphics, font, tooltip, mouseX, mouseY, width, height, Math.max(220, width - 24));
    }

    private static int inventoryKeyCode() {
        // Read the inventory key binding defensively; -1 when unavailable.
        Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
        // A -1 return never equals the key code in keyPressed.
        if (minecraft == null || minecraft.options == null) {
            return -1;
        }
        try {
            return minecraft.options.keyInventory.getKey().getValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private boolean shouldRenderNode(SkillTreeNodeDef node, Set<String> purchased) {
        // Hidden upgrades are shown only when the toggle is on.
        return node != null && (node.isVisible(purchased) || showHiddenNodes);
    }

    private void drawHiddenToggle(GuiGraphicsExtractor graphics) {
        // Toggle for hidden upgrade visibility.
        int buttonWidth = 168;
        // These bounds must match isHoveringToggle: 168 by 22, its right edge 28 from the screen
        // edge.
        int left = width - buttonWidth - 28;
        int top = 24;
        int color = showHiddenNodes ? 0xCC184A55 : 0xAA233044;
        graphics.fill(left, top, left + buttonWidth, top + 22, color);
        graphics.centeredText(font, showHiddenNodes ? "Hide Hidden Upgrades" : "Show Hidden Upgrades", left + buttonWidth / 2, top + 7, 0xFFF2F6FB);
    }

    private boolean isHoveringToggle(double mouseX, double mouseY) {
        int buttonWidth = 168;
        int left = width - buttonWidth - 28;
        int top = 24;
        return mouseX >= left && mouseX <= left + buttonWidth && mouseY >= top && mouseY <= top + 22;
    }

    private String nodeStateLabel(SkillTreeNodeDef node, int ownedCount) {
        // Keep the tile text in sync with repeat counts and special upgrades.
        if ("toggle_hostile_mobs".equals(node.id())) {
            // This node's label shows the live hostile-mob flag, not an ownership state.
            return "Currently " + (ClientGameState.hostileMobsEnabled ? "ON" : "OFF");
        }
        // Repeatable nodes show their count once owned (two purchases give "Repeatable x2"); other
        // nodes show "Owned" or "Permanent".
        return node.repeatable() ? (ownedCount > 0 ? "Repeatable x" + ownedCount : "Repeatable") : (ownedCount > 0 ? "Owned" : "Permanent");
    }

    private String nodeDescription(SkillTreeNodeDef node) {
        // Keep the detail text readable even when a node has no description yet.
        if (node == null) {
            // A null node yields an empty line rather than an exception.
            return "";
        }
        if ("toggle_hostile_mobs".equals(node.id())) {
            return node.description() + " Current state: " + (ClientGameState.hostileMobsEnabled ? "On" : "Off") + ".";
        }
        return node.description().isBlank() ? "Upgrade effect to be defined." : node.description();
    }
}
