/*
 * Intercepts the set, add, marker and query paths of the time command. When
 * SeparateDimensionManager says the source's level has a local clock, the command reads and writes
 * that clock instead of the shared one. When the manager declines, each handler returns early and
 * vanilla runs. Otherwise it sends the usual feedback and cancels with the resulting time. Marker
 * lookups scan the TIMELINE registry for the requested clock, and results are fitted into an int
 * by wrapTime.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.world.SeparateDimensionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.timeline.Timeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TimeCommand.class)
public abstract class TimeCommandMixin {

    @Inject(method = "setTotalTicks", at = @At("HEAD"), cancellable = true)
    private static void jamiebingo$setLocalTime(CommandSourceStack source,
                                                Holder<WorldClock> clock,
                                                int time,
                                                CallbackInfoReturnable<Integer> cir) {
        // False leaves vanilla to set the shared clock. True means the local clock already holds
        // the new time, so vanilla is cancelled.
        if (!SeparateDimensionManager.setLocalClockTime(source.getLevel(), time)) return;
        source.sendSuccess(() -> Component.translatable("commands.time.set.absolute", clock.getRegisteredName(), time), true);
        cir.setReturnValue(time);
    }

    @Inject(method = "addTime", at = @At("HEAD"), cancellable = true)
    private static void jamiebingo$addLocalTime(CommandSourceStack source,
                                                Holder<WorldClock> clock,
                                                int amount,
                                                CallbackInfoReturnable<Integer> cir) {
        // Null leaves vanilla to add to the shared clock. Otherwise the returned value is reported
        // as the new total.
        Long updated = SeparateDimensionManager.addLocalClockTime(source.getLevel(), amount);
        if (updated == null) return;
        // The feedback uses the "set absolute" message with the resulting total, not the amount
        // added.
        source.sendSuccess(() -> Component.translatable("commands.time.set.absolute", clock.getRegisteredName(), updated), true);
        cir.setReturnValue(wrapTime(updated));
    }

    @Inject(method = "setTimeToTimeMarker", at = @At("HEAD"), cancellable = true)
    private static void jamiebingo$setLocalTimeMarker(CommandSourceStack source,
                                                      Holder<WorldClock> clock,
                                                      ResourceKey<ClockTimeMarker> marker,
                                                      CallbackInfoReturnable<Integer> cir) {
        // Checked first, so levels without a local clock skip the registry scan.
        if (!SeparateDimensionManager.hasLocalClock(source.getLevel())) return;
        ClockTimeMarker timeMarker = findTimeMarker(source, clock, marker);
        // Falls back to vanilla when no timeline of this clock registers the marker, or when the
        // marker belongs to a different clock.
        if (timeMarker == null || !timeMarker.clock().equals(clock)) return;
        long currentTime = SeparateDimensionManager.localClockTime(source.getLevel());
        // The target is resolved from the local time, so the local clock decides where the marker
        // lands.
        long target = timeMarker.resolveTimeToMoveTo(currentTime);
        if (!SeparateDimensionManager.setLocalClockTime(source.getLevel(), target)) return;
        source.sendSuccess(() -> Component.translatable(
                "commands.time.set.time_marker", clock.getRegisteredName(), marker.identifier().toString()
        ), true);
        cir.setReturnValue(wrapTime(target));
    }

    private static ClockTimeMarker findTimeMarker(CommandSourceStack source,
                                                  Holder<WorldClock> clock,
                                                  ResourceKey<ClockTimeMarker> marker) {
        // A one-element array lets the lambdas store the result, because captured locals must be
        // effectively final.
        ClockTimeMarker[] found = new ClockTimeMarker[1];
        source.registryAccess().lookupOrThrow(Registries.TIMELINE).listElements().forEach(entry -> {
            Timeline timeline = entry.value();
            // Skips timelines of other clocks, and skips everything once a match is found. forEach
            // cannot break, so later entries are still visited but ignored.
            if (found[0] != null || !timeline.clock().equals(clock)) return;
            timeline.registerTimeMarkers((key, value) -> {
                // The first match wins when several timelines register the same key.
                if (found[0] == null && key.equals(marker)) {
                    found[0] = value;
                }
            });
        });
        return found[0];
    }

    @Inject(method = "queryTime", at = @At("HEAD"), cancellable = true)
    private static void jamiebingo$queryLocalTime(CommandSourceStack source,
                                                  Holder<WorldClock> clock,
                                                  CallbackInfoReturnable<Integer> cir) {
        // Without a local clock, vanilla answers from the shared clock.
        if (!SeparateDimensionManager.hasLocalClock(source.getLevel())) return;
        long time = SeparateDimensionManager.localClockTime(source.getLevel());
        source.sendSuccess(() -> Component.translatable("commands.time.query.absolute", clock.getRegisteredName(), time), false);
        cir.setReturnValue(wrapTime(time));
    }

    private static int wrapTime(long time) {
        // The remainder by Integer.MAX_VALUE keeps the value within int range before toIntExact,
        // e.g. 2147483650 becomes 3. A negative time stays negative.
        return Math.toIntExact(time % Integer.MAX_VALUE);
    }
}
