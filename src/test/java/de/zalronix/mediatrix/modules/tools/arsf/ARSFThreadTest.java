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

    /** programs of the protector's case, kept open like program */
    private static ServerSocket first, second;

    /** the protector starts a watchdog, which connects at once, for each complete entry whose script exists */
    @Test
    public void protectorWatchesEveryConfiguredProgram() throws Exception {
        first = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
        second = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
        File home = Files.createTempDirectory("arsfhome").toFile();
        File script = new File(home, "restart.sh");
        assertTrue(script.createNewFile());
        String settings = "arsf_name1=one\narsf_port1=" + first.getLocalPort() + "\narsf_path1=" + script.getPath()
                + "\narsf_name2=two\narsf_port2=" + second.getLocalPort() + "\narsf_path2=" + script.getPath() + "\n";
        Files.write(new File(home, "mediatrix.properties").toPath(), settings.getBytes(StandardCharsets.ISO_8859_1));
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            new ARSFProtector();
        } finally {
            System.setProperty("user.home", userHome);
        }
        second.setSoTimeout(5000);
        second.accept();
    }
}
