// Stand-in for the host class net.minecraft.sounds.SoundEvents, not the real one: the sounds the mod names.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge_complete");
    public static final SoundEvent BELL_BLOCK = register("block.bell.use");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
    public static final SoundEvent VILLAGER_NO = register("entity.villager.no");
    public static final net.minecraft.core.Holder<SoundEvent> UI_BUTTON_CLICK = net.minecraft.core.Holder.direct(register("ui.button.click"));

    public static final net.minecraft.core.Holder<SoundEvent> NOTE_BLOCK_PLING = net.minecraft.core.Holder.direct(register("block.note_block.pling"));

    public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
    public static final SoundEvent DEEPSLATE_PLACE = register("block.deepslate.place");
    public static final SoundEvent ANVIL_LAND = register("block.anvil.land");
    public static final SoundEvent PISTON_EXTEND = register("block.piston.extend");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("block.amethyst_block.hit");
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
    public static final net.minecraft.core.Holder<SoundEvent> NOTE_BLOCK_BASS = net.minecraft.core.Holder.direct(register("block.note_block.bass"));

    public static final net.minecraft.core.Holder<SoundEvent> NOTE_BLOCK_CHIME = net.minecraft.core.Holder.direct(register("block.note_block.chime"));

    private SoundEvents() {}

    /**
     * Builds the event only; vanilla also registers it in the sound event registry, and its holder
     * fields are registry references rather than direct holders.
     */
    private static SoundEvent register(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
