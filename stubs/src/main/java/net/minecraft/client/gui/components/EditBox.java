// Stand-in for the host class net.minecraft.client.gui.components.EditBox, not the real one: a one-line
// text field that takes typed characters, Backspace/Delete, arrows, Home and End while focused, and
// tells its responder each new value.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int displayPos;
    private boolean canLoseFocus = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        changed();
    }

    /** The longest text the box takes; longer text is cut. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public String getValue() {
        return value;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) super.setFocused(focused);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        int c = event.codepoint();
        // Section signs, control characters and DEL are not accepted.
        if (c == 167 || c < 32 || c == 127) return false;
        insert(new String(Character.toChars(c)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Only these keys are handled in this stub, with no selection. Minecraft's edit box also
        // selects with Shift, moves and deletes by word with Ctrl, and handles select-all, copy,
        // cut and paste.
        switch (event.key()) {
            case 259 -> { // Backspace
                if (cursorPos > 0) {
                    value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    cursorPos--;
                    changed();
                }
            }
            case 261 -> { // Delete
                if (cursorPos < value.length()) {
                    value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
                    changed();
                }
            }
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1); // Right
            case 263 -> cursorPos = Math.max(0, cursorPos - 1); // Left
            case 268 -> cursorPos = 0; // Home
            case 269 -> cursorPos = value.length(); // End
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Puts the cursor at the clicked character.
        int target = (int) Math.floor(event.x()) - getX() - 4;
        String shown = value.substring(displayPos);
        int index = 0;
        while (index < shown.length() && font.width(shown.substring(0, index + 1)) <= target) index++;
        cursorPos = displayPos + index;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int inner = width - 8;
        // Scrolls so the cursor stays inside the box.
        displayPos = Math.min(displayPos, cursorPos);
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > inner) displayPos++;
        String shown = value.substring(displayPos);
        while (!shown.isEmpty() && font.width(shown) > inner) shown = shown.substring(0, shown.length() - 1);
        int textY = y + (height - 8) / 2;
        g.text(font, shown, x + 4, textY, 0xFFE0E0E0, true);
        // The cursor is drawn on every frame while focused in this stub, while Minecraft's edit
        // box makes it blink.
        if (isFocused()) {
            int cursorX = x + 4 + font.width(value.substring(displayPos, cursorPos));
            if (cursorPos == value.length()) {
                g.text(font, "_", cursorX, textY, 0xFFD0D0D0, true);
            } else {
                g.fill(cursorX, textY - 1, cursorX + 1, textY + 10, 0xFFD0D0D0);
            }
        }
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        cursorPos += text.length();
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }
}
