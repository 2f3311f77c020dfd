/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.util;

/**
 * Guards the host program against the engine ending the JVM. No part of the stand-in engine ever
 * calls System.exit, so there is nothing to switch off.
 */
public final class ContexExit {

    private ContexExit() {
    }

    public static void dontExitAnything() {
        // the stand-in engine never ends the JVM
    }
}
