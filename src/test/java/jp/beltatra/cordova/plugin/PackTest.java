/*
 * Tests the Pack plugin against a loopback server, made per test, whose files map stands for the
 * pack host under /packs/. getPackFileName compares the server's pack_version.txt with the local
 * pack/pack_version.txt to name the zip to fetch; the download actions save the zip under pack/,
 * unpack it into www and report progress as JSON. Results are read through TestApp, and files are
 * checked under the app's files folder.
 */
package jp.beltatra.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.beltatra.alice.TestApp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Pack plugin's actions against a pack server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class PackTest {
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String packUrl;
    private TestApp app;

    @Before
    public void start() throws Exception {
        app = new TestApp();
        server = TestApp.serve(files);
        packUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/packs/";
    }

    @After
    public void stop() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void getPackFileNameComparesTheServerVersionWithTheLocalOne() throws Exception {
        // Server versions come one per line, blank lines allowed; with no local version file the
        // latest, 5, is named initial5.zip.
        files.put("/packs/pack_version.txt", "4\n5\n\n".getBytes());
        assertEquals("initial5.zip", TestApp.text(app.exec("Pack", "getPackFileName", packUrl).last()));
        // The server's latest version waits in pack_version.txt.tmp until a pack is deployed.
        assertEquals("5", read("pack/pack_version.txt.tmp"));

        write("pack/pack_version.txt", "3\n\n");
        // Local version 3 against server latest 5 names append3-5.zip; trailing blank lines in the
        // local file are ignored.
        assertEquals("append3-5.zip", TestApp.text(app.exec("Pack", "getPackFileName", packUrl).last()));
        write("pack/pack_version.txt", "5");
        // Equal versions give the empty string, meaning there is nothing to fetch.
        assertEquals("", TestApp.text(app.exec("Pack", "getPackFileName", packUrl).last()));
    }

    @Test
    public void getPackFileNameFailsWhenTheServerCannotBeReached() throws Exception {
        // With the server stopped the request is refused, which must still end in an error result.
        server.stop(0);
        PluginResult result = app.exec("Pack", "getPackFileName", packUrl).last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }

    @Test
    public void getPackListLeavesOutEmptyLinesAndFinishedPacks() throws Exception {
        files.put("/packs/pack_list.txt", "a.zip\n\nb.zip\nc.zip\n".getBytes());
        // A .fin file marks b.zip as deployed, so it is left out along with the empty line.
        write("pack/b.zip.fin", "");
        assertEquals("[\"a.zip\",\"c.zip\"]", app.exec("Pack", "getPackList", packUrl).last().getMessage());
    }

    @Test
    public void getFileDownloadsAndDeploysIntoWwwOnly() throws Exception {
        // The ../evil.txt entry checks that unpacking keeps to www and writes nothing one level
        // above it.
        byte[] pack = zip("img/", "img/x.png", "X", "../evil.txt", "E");
        files.put("/packs/p1.zip", pack);
        TestApp.Callback callback = app.exec("Pack", "getFile", packUrl, "p1.zip");
        JSONObject done = new JSONObject(callback.last().getMessage());

        // Progress results come first, each with keepCallback set so the call stays open, and each
        // carrying the whole zip's size.
        assertTrue(callback.results.size() > 1);
        for (PluginResult progress : callback.results.subList(0, callback.results.size() - 1)) {
            assertTrue(progress.getKeepCallback());
            assertEquals(pack.length, new JSONObject(progress.getMessage()).getInt("fileSize"));
        }
        assertTrue(done.getBoolean("downloadFinish"));
        assertTrue(done.getBoolean("deploymentFinish"));
        assertEquals("X", read("www/img/x.png"));
        assertFalse(app.file("evil.txt").exists());
        // After deployment the zip is deleted and an empty .fin marker remains, which getPackList
        // then skips.
        assertFalse(app.file("pack/p1.zip").exists());
        assertTrue(app.file("pack/p1.zip.fin").exists());
    }

    @Test
    public void downLoadPackDeploysTheInitialPackAsItIsAndKeepsItsVersion() throws Exception {
        files.put("/packs/pack_version.txt", "5".getBytes());
        byte[] pack = zip("index.html", "I", "js/", "js/a.js", "A");
        // Length 0 makes HttpServer send the body chunked with no Content-Length, so this path
        // checks a download of unknown size.
        server.createContext("/packs/chunked/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(pack);
            exchange.close();
        });
        String name = TestApp.text(app.exec("Pack", "getPackFileName", packUrl).last());
        // initial5.zip is not in files, so the 404 ends the call with downloadFinish false and
        // keepCallback off.
        PluginResult missing = app.exec("Pack", "downLoadPack", packUrl, name).last();
        assertFalse(missing.getKeepCallback());
        assertFalse(new JSONObject(missing.getMessage()).getBoolean("downloadFinish"));
        // The initial pack's entries are deployed at their own paths under www, with no folder
        // dropped.
        JSONObject done = new JSONObject(app.exec("Pack", "downLoadPack", packUrl + "chunked/", name).last().getMessage());

        assertTrue(done.getBoolean("deploymentFinish"));
        assertEquals("I", read("www/index.html"));
        assertEquals("A", read("www/js/a.js"));
        // Deployment moves the version held in .tmp into pack_version.txt and deletes the zip.
        assertEquals("5", read("pack/pack_version.txt"));
        assertFalse(app.file("pack/pack_version.txt.tmp").exists());
        assertFalse(app.file("pack/initial5.zip").exists());
    }

    @Test
    public void downLoadPackResumesAnAppendPackAndDropsItsFirstFolder() throws Exception {
        // Append packs wrap their files in a folder named after the pack, which deployment drops:
        // append5-6/js/a.js becomes www/js/a.js.
        byte[] pack = zip("append5-6/", "append5-6/js/", "append5-6/js/a.js", "B", "append5-6/../../evil.txt", "E");
        files.put("/packs/pack_version.txt", "5\n6".getBytes());
        files.put("/packs/append5-6.zip", pack);
        write("pack/pack_version.txt", "5");
        String name = TestApp.text(app.exec("Pack", "getPackFileName", packUrl).last());
        assertEquals("append5-6.zip", name);
        // The first 20 bytes stand as a partial download in .tmp, so the plugin is expected to ask
        // for "bytes=20-" and get the rest with a 206.
        Files.write(app.file("pack/append5-6.zip.tmp").toPath(), Arrays.copyOf(pack, 20));
        JSONObject done = new JSONObject(app.exec("Pack", "downLoadPack", packUrl, name).last().getMessage());

        // fileSize is the whole zip: the 20 bytes already held plus the 206 body.
        assertEquals(pack.length, done.getInt("fileSize"));
        assertTrue(done.getBoolean("deploymentFinish"));
        assertEquals("B", read("www/js/a.js"));
        // Checks that nothing landed in the folder above the app's files folder.
        assertFalse(app.file("../evil.txt").exists());
        // A deployed append pack advances the local version to 6.
        assertEquals("6", read("pack/pack_version.txt"));
    }

    private String read(String path) throws Exception {
        return Files.readString(app.file(path).toPath());
    }

    private void write(String path, String text) throws Exception {
        // Parent folders such as pack/ are made first, since a new app has none.
        Files.createDirectories(app.file(path).getParentFile().toPath());
        Files.writeString(app.file(path).toPath(), text);
    }

    /** Entries as names, each file's followed by its text; a name ending in / is a folder. */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i++) {
                // A folder entry takes one argument and a file entry takes the next as its text,
                // so zip("img/", "img/x.png", "X") writes two entries.
                zip.putNextEntry(new ZipEntry(entries[i]));
                if (!entries[i].endsWith("/")) {
                    zip.write(entries[++i].getBytes());
                }
            }
        }
        return bytes.toByteArray();
    }
}
