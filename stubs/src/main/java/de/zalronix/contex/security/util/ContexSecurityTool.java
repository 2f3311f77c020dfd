/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.security.util;

/**
 * Signs the current thread in to the engine as its system user and out again. The stand-in engine
 * keeps no user accounts and checks no rights, so there is nothing to sign in to.
 */
public final class ContexSecurityTool {

    private ContexSecurityTool() {
    }

    public static void authenticateAsSystemUser() {
        // no user accounts in the stand-in engine
    }

    public static void clearAuthentication() {
        // no user accounts in the stand-in engine
    }
}
