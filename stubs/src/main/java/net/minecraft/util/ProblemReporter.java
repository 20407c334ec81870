// Stand-in for the host interface net.minecraft.util.ProblemReporter, not the real one.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
