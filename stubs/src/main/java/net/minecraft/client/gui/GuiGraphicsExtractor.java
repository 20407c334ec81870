// Stand-in for the host class net.minecraft.client.gui.GuiGraphicsExtractor, not the real one: it records
// fills, text, and flat placeholder boxes for textures and items, then draws them onto a
// java.awt.image.BufferedImage. There is no rendering pipeline. As in the host, each stratum is drawn
// above the previous one, and within a stratum text is drawn above the shapes.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Active scissor rectangles in GUI coordinates, already transformed and intersected. */
    private final Deque<Rectangle2D> scissors = new ArrayDeque<>();
    private final List<Stratum> strata = new ArrayList<>();
    private Stratum current;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        nextStratum();
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer drawn above everything submitted so far. */
    public void nextStratum() {
        current = new Stratum();
        strata.add(current);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Rectangle2D box = box(x1, y1, x2, y2);
        if (box == null) return;
        shape(g -> {
            g.setColor(new Color(argb, true));
            g.fill(box);
        });
    }

    /** A vertical gradient from argbTop at y1 to argbBottom at y2. */
    public void fillGradient(int x1, int y1, int x2, int y2, int argbTop, int argbBottom) {
        Rectangle2D box = box(x1, y1, x2, y2);
        if (box == null) return;
        shape(g -> {
            g.setPaint(new GradientPaint(0, y1, new Color(argbTop, true), 0, y2, new Color(argbBottom, true)));
            g.fill(box);
        });
    }

    public void text(Font font, String text, int x, int y, int argb) {
        text(font, text, x, y, argb, true);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        // Text whose alpha is zero is not drawn.
        if (text == null || text.isEmpty() || (argb >>> 24) == 0) return;
        java.awt.Font awt = font.awtFont();
        current.texts.add(new Op(transform(), scissors.peek(), g -> {
            Font.applyHints(g);
            g.setFont(awt);
            if (shadow) {
                g.setColor(new Color(scaleRgb(argb, 0.25F), true));
                g.drawString(text, x + 1, y + 1 + Font.BASELINE);
            }
            g.setColor(new Color(argb, true));
            g.drawString(text, x, y + Font.BASELINE);
        }));
    }

    public void centeredText(Font font, String text, int centreX, int y, int argb) {
        text(font, text, centreX - font.width(text) / 2, y, argb, true);
    }

    /**
     * Draws the width x height region of a texture at (x, y); the stand-in loads no textures and draws
     * a flat box whose colour is derived from the texture id instead.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        fill(x, y, x + width, y + height, placeholderColour(String.valueOf(texture)));
    }

    /** Draws an item as a flat 16 x 16 box whose colour is derived from the item id; empty stacks draw nothing. */
    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        fill(x, y, x + 16, y + 16, placeholderColour(String.valueOf(stack.getItem())));
    }

    /** Clips what follows to the rectangle (transformed by the current pose), inside any enclosing scissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle2D area = bounds(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
        Rectangle2D outer = scissors.peek();
        if (outer != null) {
            double left = Math.max(area.getMinX(), outer.getMinX());
            double top = Math.max(area.getMinY(), outer.getMinY());
            double right = Math.min(area.getMaxX(), outer.getMaxX());
            double bottom = Math.min(area.getMaxY(), outer.getMaxY());
            area = new Rectangle2D.Double(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
        scissors.push(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** Draws everything submitted so far onto a new image; pixelScale image pixels per GUI pixel. */
    public BufferedImage image(int pixelScale) {
        BufferedImage image = new BufferedImage(guiWidth * pixelScale, guiHeight * pixelScale,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setComposite(AlphaComposite.SrcOver);
            AffineTransform base = AffineTransform.getScaleInstance(pixelScale, pixelScale);
            for (Stratum stratum : strata) {
                for (Op op : stratum.shapes) op.draw(g, base);
                for (Op op : stratum.texts) op.draw(g, base);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    /** Saves the frame as a PNG file. */
    public void savePng(Path file, int pixelScale) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(image(pixelScale), "png", file.toFile());
    }

    private void shape(Consumer<Graphics2D> draw) {
        current.shapes.add(new Op(transform(), scissors.peek(), draw));
    }

    private AffineTransform transform() {
        return new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21);
    }

    /** The axis-aligned bounds of a rectangle after the current pose. */
    private Rectangle2D bounds(int x1, int y1, int x2, int y2) {
        AffineTransform at = transform();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int[] corner : new int[][] {{x1, y1}, {x2, y1}, {x1, y2}, {x2, y2}}) {
            Point2D p = at.transform(new Point2D.Double(corner[0], corner[1]), null);
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /** The rectangle between two corners given in any order, or null when it is empty. */
    private static Rectangle2D box(int x1, int y1, int x2, int y2) {
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        if (minX == maxX || minY == maxY) return null;
        return new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);
    }

    private static int scaleRgb(int argb, float factor) {
        int r = (int) (((argb >> 16) & 0xFF) * factor);
        int g = (int) (((argb >> 8) & 0xFF) * factor);
        int b = (int) ((argb & 0xFF) * factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static int placeholderColour(String id) {
        int hash = id.hashCode();
        return 0xFF000000 | ((hash & 0x7F7F7F) + 0x303030);
    }

    private static final class Stratum {
        final List<Op> shapes = new ArrayList<>();
        final List<Op> texts = new ArrayList<>();
    }

    private record Op(AffineTransform transform, Rectangle2D clip, Consumer<Graphics2D> body) {
        void draw(Graphics2D g, AffineTransform base) {
            g.setTransform(base);
            g.setClip(clip);
            AffineTransform full = new AffineTransform(base);
            full.concatenate(transform);
            g.setTransform(full);
            body.accept(g);
            g.setClip(null);
        }
    }
}
