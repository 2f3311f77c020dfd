/* Stand-in for the utils library (outside code): prints the memory use of the JVM. */
package de.zalronix.utils;

/** Prints the heap use of the running JVM. */
public final class MemoryDebugger {

    private static final long MB = 1024L * 1024L;

    private MemoryDebugger() {
    }

    public static void out() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long used = total - runtime.freeMemory();
        System.out.println("Memory: used " + used / MB + " MB, allocated " + total / MB + " MB, max "
                + runtime.maxMemory() / MB + " MB");
    }
}
