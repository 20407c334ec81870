// Stand-in for the host class net.minecraft.sounds.SoundEvents, not the real one: the sounds the mod names.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge_complete");

    public static final net.minecraft.core.Holder<SoundEvent> NOTE_BLOCK_PLING = net.minecraft.core.Holder.direct(register("block.note_block.pling"));

    private SoundEvents() {}

    private static SoundEvent register(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
