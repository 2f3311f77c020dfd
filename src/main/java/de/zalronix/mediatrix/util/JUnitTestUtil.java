package de.zalronix.mediatrix.util;

/** Tells whether the code runs inside a JUnit test. */
public final class JUnitTestUtil {

    private JUnitTestUtil() {
    }

    /** True if a thread of this JVM is running JUnit (a frame of org.junit or junit.framework). */
    public static boolean isInTestCase() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                String className = element.getClassName();
                if (className.startsWith("org.junit.") || className.startsWith("junit.framework.")) {
                    return true;
                }
            }
        }
        return false;
    }
}
