package jp.beltatra.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local web server with its domain pointed at an image server of the test's own. It is started
 * before the activity's own, which then finds the port taken; it runs to this JVM's end.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private static final Map<String, byte[]> images = new HashMap<>();
    private static HttpServer imageServer;
    private TestApp app;

    @Before
    public void start() throws Exception {
        // Started only on the first test; later tests reuse both servers.
        if (imageServer == null) {
            imageServer = TestApp.serve(images);
            // The domain is given as host:port of the image server, whose port the system chose.
            new WebServer("jp.beltatra.alice", "127.0.0.1:" + imageServer.getAddress().getPort()).start();
            // Blocking until 8080 accepts makes this server the one bound before the TestApp below
            // starts the activity's own.
            TestApp.awaitServer();
        }
        app = new TestApp();
        Files.createDirectories(app.file("www").toPath());
    }

    @Test
    public void servesWwwAndFetchesWhatItLacksFromTheImageServer() throws Exception {
        Files.writeString(app.file("www/a.txt").toPath(), "A");
        images.put("/img/b.png", "B".getBytes());

        assertEquals("A", TestApp.get("/a.txt"));
        assertEquals("B", TestApp.get("/img/b.png"));
        // A fetched file is expected to be stored under www at the same path.
        assertEquals("B", Files.readString(app.file("www/img/b.png").toPath()));
        assertEquals("404", TestApp.get("/img/none.png"));
        // A 404 from the image server leaves no file behind.
        assertFalse(app.file("www/img/none.png").exists());
    }

    @Test
    public void pathsOutsideWwwAreNotServed() throws Exception {
        Files.writeString(app.file("secret.txt").toPath(), "S");
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            // A raw request line sends /../secret.txt exactly as written, and HTTP/1.0 makes the
            // server close after replying, so readAllBytes ends.
            socket.getOutputStream().write("GET /../secret.txt HTTP/1.0\r\n\r\n".getBytes());
            String reply = new String(socket.getInputStream().readAllBytes());
            assertTrue(reply, reply.startsWith("HTTP/1.1 404"));
        }
    }

    @Test
    public void soundLoadFetchesAMissingFileThroughTheLocalServer() throws Exception {
        images.put("/snd/c.mp3", new byte[] {1, 2, 3});
        TestApp.Callback load = app.exec("Sound", "load", "http://127.0.0.1:8080/snd/c.mp3");
        File mp3 = app.file("www/snd/c.mp3");
        // A load of a file missing from www is expected to fetch it through the local server
        // before exec returns.
        assertTrue(mp3.exists());

        app.soundPool().notifyPathLoaded(mp3.getPath(), true);
        // This sound is the first in a new pool, so its id is expected to be "1".
        assertEquals("1", load.last().getMessage());
    }
}
