/*
 * Starts the web app once for the class and fetches icons from it over HTTP. A known icon must
 * come back as image/png with exactly the bytes of the classpath resource of the same path, and a
 * name with no resource behind it must give 404.
 */
package de.zalronix.mediatrix.server.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Icons under /icon/* are the classpath resources /icon/...; an unknown one is not found. */
public class IconServletTest {

    private static WebApp webApp;

    @BeforeClass
    public static void start() throws Exception {
        webApp = WebApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        webApp.stop();
    }

    @Test
    public void servesClasspathIcon() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(webApp.base + "/icon/icon.png").openConnection();
        assertEquals(HttpURLConnection.HTTP_OK, con.getResponseCode());
        assertEquals("image/png", con.getContentType());
        // Both streams are closed by try-with-resources; comparing whole byte arrays catches
        // truncation or any re-encoding by the servlet.
        try (InputStream in = con.getInputStream(); InputStream icon = getClass().getResourceAsStream("/icon/icon.png")) {
            assertArrayEquals(IOUtils.toByteArray(icon), IOUtils.toByteArray(in));
        }

        // No resource of this name exists under /icon, so the servlet has nothing to stream.
        con = (HttpURLConnection) new URL(webApp.base + "/icon/w7missing.png").openConnection();
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, con.getResponseCode());
    }
}
