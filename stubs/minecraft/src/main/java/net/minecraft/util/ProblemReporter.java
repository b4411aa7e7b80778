// Stand-in for Minecraft: where problems met while reading saved data are reported.
package net.minecraft.util;

@FunctionalInterface
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);
}
