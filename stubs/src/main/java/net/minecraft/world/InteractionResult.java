// Stand-in for the host type net.minecraft.world.InteractionResult, not the real one.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_SERVER, CONSUME, FAIL, PASS, TRY_WITH_EMPTY_HAND;

}
