// Stand-in for the host class net.minecraft.server.commands.TimeCommand, not the real one: the /time
// subcommands acting on the server's shared clock (the stand-in has no command parser; these are called
// directly).
package net.minecraft.server.commands;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.WorldClock;

/**
 * Each subcommand reads or moves the given clock through the source level's server, sends a
 * translated success line and returns a number; wrap takes the total modulo Integer.MAX_VALUE, so
 * 2147483650 ticks gives 3.
 */
public final class TimeCommand {
    private TimeCommand() {}

    public static int setTotalTicks(CommandSourceStack source, Holder<WorldClock> clock, int time) {
        source.getLevel().getServer().setClockTicks(clock, time);
        source.sendSuccess(() -> Component.translatable("commands.time.set.absolute", clock.getRegisteredName(), time), true);
        return time;
    }

    public static int addTime(CommandSourceStack source, Holder<WorldClock> clock, int amount) {
        long time = totalTicks(source, clock) + amount;
        source.getLevel().getServer().setClockTicks(clock, time);
        source.sendSuccess(() -> Component.translatable("commands.time.set.absolute", clock.getRegisteredName(), time), true);
        return wrap(time);
    }

    /** Moves the clock on to the marker's next time; 0 when no timeline of the clock has the marker. */
    public static int setTimeToTimeMarker(CommandSourceStack source, Holder<WorldClock> clock, ResourceKey<ClockTimeMarker> marker) {
        ClockTimeMarker[] found = new ClockTimeMarker[1];
        source.registryAccess().lookupOrThrow(Registries.TIMELINE).listElements()
                .filter(entry -> entry.value().clock().equals(clock))
                .forEach(entry -> entry.value().registerTimeMarkers((key, value) -> {
                    if (found[0] == null && key.equals(marker)) found[0] = value;
                }));
        if (found[0] == null) return 0;
        long time = found[0].resolveTimeToMoveTo(totalTicks(source, clock));
        source.getLevel().getServer().setClockTicks(clock, time);
        source.sendSuccess(() -> Component.translatable("commands.time.set.time_marker", clock.getRegisteredName(), marker.identifier().toString()), true);
        return wrap(time);
    }

    public static int queryTime(CommandSourceStack source, Holder<WorldClock> clock) {
        long time = totalTicks(source, clock);
        source.sendSuccess(() -> Component.translatable("commands.time.query.absolute", clock.getRegisteredName(), time), false);
        return wrap(time);
    }

    private static long totalTicks(CommandSourceStack source, Holder<WorldClock> clock) {
        return source.getLevel().clockManager().getInstance(clock).totalTicks();
    }

    private static int wrap(long time) {
        return (int) (time % Integer.MAX_VALUE);
    }
}
