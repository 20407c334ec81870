// Stand-in for the host class net.minecraft.client.Minecraft, not the real one: the local client with
// its player, its level, the GUI (screen, chat) and the integrated server, ticked on one thread.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    public final Options options = new Options();
    private final SoundManager soundManager = new SoundManager();
    private final Window window = new Window(this);
    private final ClientPacketListener connection = new ClientPacketListener(this);
    public LocalPlayer player;
    public ClientLevel level;
    private IntegratedServer singleplayerServer;
    private User user;
    private int windowWidth = 854;
    private int windowHeight = 480;

    public Minecraft() {
        instance = this;
        ModLoader.postModBusEvent(RegisterKeyMappingsEvent.class, new RegisterKeyMappingsEvent(options));
        ModLoader.postModBusEvent(FMLClientSetupEvent.class, new FMLClientSetupEvent());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The logged-in account (its player name), or null before the host sets one. */
    public User getUser() {
        return user;
    }

    /** The host's part: the account this client plays as. */
    public void setUser(User user) {
        this.user = user;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** The saved worlds: the game folder's "saves". */
    public net.minecraft.world.level.storage.LevelStorageSource getLevelSource() {
        return new net.minecraft.world.level.storage.LevelStorageSource(net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get().resolve("saves"));
    }

    public net.minecraft.client.gui.screens.worldselection.WorldOpenFlows createWorldOpenFlows() {
        return new net.minecraft.client.gui.screens.worldselection.WorldOpenFlows(this);
    }

    public int guiWidth() {
        return windowWidth;
    }

    public int guiHeight() {
        return windowHeight;
    }

    public void setScreen(Screen screen) {
        gui.setScreen(screen);
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The connection to the server, while the local player is in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : connection;
    }

    // ---- The user's hand: mouse and keyboard input to the open screen, in GUI coordinates ----

    /** Presses and releases a mouse button (0 left, 1 right) at a point of the open screen. */
    public boolean click(double x, double y, int button) {
        boolean taken = pressMouse(x, y, button);
        releaseMouse(x, y, button);
        return taken;
    }

    public boolean pressMouse(double x, double y, int button) {
        Screen screen = gui.screen();
        return screen != null && screen.mouseClicked(mouseEvent(x, y, button), false);
    }

    public boolean releaseMouse(double x, double y, int button) {
        Screen screen = gui.screen();
        return screen != null && screen.mouseReleased(mouseEvent(x, y, button));
    }

    /** Turns the wheel: positive amounts scroll up. */
    public boolean scroll(double x, double y, double amount) {
        Screen screen = gui.screen();
        return screen != null && screen.mouseScrolled(x, y, 0, amount);
    }

    /** Presses a key by its GLFW code (Escape 256, Enter 257, Backspace 259, E 69). */
    public boolean pressKey(int key) {
        Screen screen = gui.screen();
        if (screen == null) {
            // In the world, the press goes to the key mappings bound to it.
            for (KeyMapping mapping : options.keyMappings) {
                if (mapping.getKey().getValue() == key) mapping.click();
            }
            return false;
        }
        return screen.keyPressed(new KeyEvent(key, 0, 0));
    }

    /**
     * Types text as a US keyboard does: a character that has its own key (a letter, digit, space or
     * unshifted punctuation) first presses that key, then every character is typed to the screen that
     * is open at that moment.
     */
    public void type(String text) {
        text.codePoints().forEach(c -> {
            int key = keyOf(c);
            if (key != -1) pressKey(key);
            Screen screen = gui.screen();
            if (screen != null) screen.charTyped(new CharacterEvent(c, 0));
        });
    }

    /** Draws the open screen (background, then the screen) with the mouse at (mouseX, mouseY). */
    public GuiGraphicsExtractor extractFrame(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(guiWidth(), guiHeight());
        // The in-game HUD is drawn while in a world, under any open screen.
        if (player != null) net.minecraftforge.client.event.RenderGuiEvent.Post.BUS.post(new net.minecraftforge.client.event.RenderGuiEvent.Post(graphics));
        Screen screen = gui.screen();
        if (screen != null) {
            graphics.nextStratum();
            screen.extractBackground(graphics, mouseX, mouseY, 0.0F);
            graphics.nextStratum();
            screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
            net.minecraftforge.client.event.ScreenEvent.Render.Post.BUS.post(new net.minecraftforge.client.event.ScreenEvent.Render.Post(screen, graphics));
        }
        return graphics;
    }

    /** The current frame at two image pixels per GUI pixel. */
    public BufferedImage renderFrame(int mouseX, int mouseY) {
        return extractFrame(mouseX, mouseY).image(2);
    }

    public void saveFrame(Path file, int mouseX, int mouseY) throws IOException {
        extractFrame(mouseX, mouseY).savePng(file, 2);
    }

    private static MouseButtonEvent mouseEvent(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }

    /** The GLFW key that types this character without Shift on a US keyboard, or -1. */
    private static int keyOf(int c) {
        if (c >= 'a' && c <= 'z') return c - 'a' + 'A';
        if (c >= 'A' && c <= 'Z') return c;
        if ((c >= '0' && c <= '9') || " ',-./;=[\\]`".indexOf(c) >= 0) return c;
        return -1;
    }

    /** One client tick: queued work (received messages), the tick events and the open screen's tick. */
    public void tick() {
        runAllTasks();
        TickEvent.ClientTickEvent.Pre.BUS.post(new TickEvent.ClientTickEvent.Pre());
        if (gui.screen() != null) gui.screen().tick();
        // The inventory key opens the player's inventory when no screen is open.
        while (options.keyInventory.consumeClick()) {
            if (gui.screen() == null && player != null) setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(player));
        }
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
        runAllTasks();
    }
}
