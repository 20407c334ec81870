/*
 * Client screen for the modifier settings: a toggle that flips
 * ClientDropSlots.state.modifiersEnabled and sends the settings, a chance slider shown only while
 * modifiers are on, and a legend of the three modifiers. Widgets are built from the cached
 * shownEnabled. Rendering rebuilds them whenever the shared state's flag no longer matches that
 * cache.
 */
package com.obrolio.jamiebingo.dropslots;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Modifier;
import com.obrolio.jamiebingo.util.ButtonUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DropSlotsModifiersScreen extends Screen {
    private final Screen parent;
    private boolean shownEnabled;
    public DropSlotsModifiersScreen(Screen parent){super(Component.literal("Drop Slots modifiers")); this.parent=parent;}
    @Override public boolean isPauseScreen(){return false;}
    /**
     * Content starts 95 pixels above the centre, but never above y = 30.
     */
    private int top(){return Math.max(30,height/2-95);}
    @Override protected void init(){
        clearWidgets(); shownEnabled=ClientDropSlots.state.modifiersEnabled;
        addRenderableWidget(ButtonUtil.builder(Component.literal("Modifiers: "+(shownEnabled?"Enabled":"Disabled")),b->{
            // init is called again at once, so the toggle label and the slider's presence match
            // the new value.
            ClientDropSlots.state.modifiersEnabled=!ClientDropSlots.state.modifiersEnabled;PacketDropSlotsSettings.sendCurrent();init();
        }).pos(width/2-145,top()).size(290,20).build());
        if(shownEnabled)addRenderableWidget(new ChanceSlider(width/2-145,top()+28));
        addRenderableWidget(ButtonUtil.builder(Component.literal("Done"),b->onClose()).pos(width/2-60,height-28).size(120,20).build());
    }
    @Override public void onClose(){ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(),parent);}
    /**
     * The full-screen fill is drawn before the widgets are rendered, so they appear on top of it.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float pt){ if(shownEnabled!=ClientDropSlots.state.modifiersEnabled)init(); g.fill(0,0,width,height,0xEF0D1723); super.extractRenderState(g,mx,my,pt); g.text(font,"DROP SLOTS MODIFIERS",width/2-font.width("DROP SLOTS MODIFIERS")/2,top()-20,0xFF9BE7E1,true); String[] help={"Locked: blocks matching opponent slots.","+1: extra falling slot for every opponent.","-1: removes a slot and chains its modifier."}; Modifier[] modes={Modifier.LOCKED,Modifier.PLUS_ONE,Modifier.MINUS_ONE}; for(int i=0;i<3;i++){ int y=top()+64+i*30; DropSlotModifierIcons.draw(g,width/2-143,y,16,modes[i]); g.text(font,help[i],width/2-121,y+4,0xFFE2EDF7,false);} String note=shownEnabled?"Chance per slot; each modifier is equally likely.":"Enable to choose the chance from 1% to 100%."; g.text(font,note,width/2-font.width(note)/2,top()+157,0xFFB5C7D7,false);}
    private final class ChanceSlider extends AbstractSliderButton {
        /**
         * Maps the stored percent p to the slider value (p - 1) / 99, so 1% is 0 and 100% is 1.
         */
        ChanceSlider(int x,int y){super(x,y,290,20,Component.literal(""),(ClientDropSlots.state.modifierChancePercent-1)/99D);updateMessage();}
        /**
         * The inverse mapping rounds: a value of 0.5 gives 1 + round(49.5) = 51%.
         */
        @Override protected void updateMessage(){setMessage(Component.literal("Modifier chance: "+(1+(int)Math.round(value*99))+"%"));}
        /**
         * Each slider change writes the percent into client state and sends the full settings
         * packet.
         */
        @Override protected void applyValue(){ClientDropSlots.state.modifierChancePercent=1+(int)Math.round(value*99);PacketDropSlotsSettings.sendCurrent();}
    }
}
