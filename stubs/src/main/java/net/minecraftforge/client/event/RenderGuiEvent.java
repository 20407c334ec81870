// Stand-in for the host class net.minecraftforge.client.event.RenderGuiEvent, not the real one: the
// in-game HUD; Post is posted after the HUD has drawn, under any open screen.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class RenderGuiEvent {
    private final GuiGraphicsExtractor guiGraphics;

    protected RenderGuiEvent(GuiGraphicsExtractor guiGraphics) {
        this.guiGraphics = guiGraphics;
    }

    public GuiGraphicsExtractor getGuiGraphics() {
        return guiGraphics;
    }

    public static final class Post extends RenderGuiEvent {
        public static final EventBus<Post> BUS = EventBus.create(Post.class);

        public Post(GuiGraphicsExtractor guiGraphics) {
            super(guiGraphics);
        }
    }
}
