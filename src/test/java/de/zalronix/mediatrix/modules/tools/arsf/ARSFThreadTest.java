package de.zalronix.mediatrix.modules.tools.arsf;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** When the watched program's connection drops, the watchdog runs its restart script and reconnects. */
public class ARSFThreadTest {

    /** the "program" the watchdog reconnects to; left open so the watchdog goes back to observing */
    private static ServerSocket program;

    @Test
    public void runsRestartScriptWhenProgramStopsAnswering() throws Exception {
        program = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
        File dir = Files.createTempDirectory("arsf").toFile();
        File marker = new File(dir, "restarted");
        File script = new File(dir, "restart.sh");
        Files.write(script.toPath(), ("#!/bin/sh\ntouch " + marker.getPath() + "\n").getBytes(StandardCharsets.US_ASCII));
        assertTrue(script.setExecutable(true));

        new ARSFThread("testapp", script, program.getLocalPort(), 1, 1);
        Socket watched = program.accept();
        watched.close();

        for (int i = 0; i < 150 && !marker.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(marker.exists());
    }
}
