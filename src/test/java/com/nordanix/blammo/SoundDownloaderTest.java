/*
 * Serves a sound list and one sound file from a local HTTP server and points SoundDownloader at it
 * through a system property. It checks that the downloader, started in the background, writes the
 * file, the list and a .nomedia marker into its folder. It also checks that downloadFile refuses a
 * name that would leave the folder.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundDownloaderTest {
    /**
     * Cleared after each test so the URL does not carry into other tests in the same JVM.
     */
    private static final String URL_PROPERTY = "com.nordanix.blammo.SoundDownloader.url";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty(URL_PROPERTY);
        server.stop(0);
    }

    @Test
    public void downloadsTheListedFilesIntoItsFolder() throws Exception {
        byte[] sound = {1, 2, 3, 4};
        Map<String, byte[]> files = Map.of(
                "/production/sounds.json", "[{\"name\":\"coin drop.ogg\",\"version\":2}]".getBytes(StandardCharsets.UTF_8),
                "/production/coin drop.ogg", sound);
        // Loopback and port 0, so the system picks a free port, read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, for the 404 of any unlisted path.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        InetSocketAddress address = server.getAddress();
        // Both served paths sit under this base.
        System.setProperty(URL_PROPERTY, "http://" + address.getHostString() + ":" + address.getPort() + "/production/");

        File dir = new File(folder.getRoot(), "sounds");
        SoundDownloader downloader = new SoundDownloader(dir.getPath());
        downloader.start();
        File config = new File(dir, "sounds.json");
        // Polls up to 100 times 100 ms, ten seconds, for the list file to appear.
        for (int i = 0; i < 100 && !config.exists(); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(sound, Files.readAllBytes(new File(dir, "coin drop.ogg").toPath()));
        assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("\"version\":2"));
        assertTrue(new File(dir, ".nomedia").exists());

        // A name climbing out of the folder is refused, and nothing lands beside it.
        assertFalse(downloader.downloadFile("../outside.ogg"));
        assertFalse(new File(folder.getRoot(), "outside.ogg").exists());
    }
}
