/* Stand-in for the essentials library (outside code): shuts registered executors down when the JVM ends. */
package de.zalronix.essentials;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Executors registered here are shut down, in order of registration, by a shut-down hook of the JVM. */
public final class ShutDownExecutorService {

    private static final long WAIT_SECONDS = 10;

    private static final List<ExecutorService> EXECUTORS = new CopyOnWriteArrayList<ExecutorService>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread("ShutDownExecutorService") {
            @Override
            public void run() {
                shutDownAll();
            }
        });
    }

    private ShutDownExecutorService() {
    }

    public static void addExecutor(ExecutorService executor) {
        EXECUTORS.add(executor);
    }

    /** Lets queued work finish for a while, then interrupts what still runs. */
    private static void shutDownAll() {
        for (ExecutorService executor : EXECUTORS) {
            executor.shutdown();
        }
        for (ExecutorService executor : EXECUTORS) {
            try {
                if (!executor.awaitTermination(WAIT_SECONDS, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
