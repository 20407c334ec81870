// Stand-in for the host class net.minecraft.world.timeline.Timeline, not the real one: the time markers of
// one clock.
package net.minecraft.world.timeline;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.WorldClock;

public class Timeline {
    private final Holder<WorldClock> clock;
    private final Map<ResourceKey<ClockTimeMarker>, ClockTimeMarker> markers;

    public Timeline(Holder<WorldClock> clock, Map<ResourceKey<ClockTimeMarker>, ClockTimeMarker> markers) {
        this.clock = clock;
        this.markers = new LinkedHashMap<>(markers);
    }

    public Holder<WorldClock> clock() {
        return clock;
    }

    public void registerTimeMarkers(BiConsumer<ResourceKey<ClockTimeMarker>, ClockTimeMarker> consumer) {
        markers.forEach(consumer);
    }
}
