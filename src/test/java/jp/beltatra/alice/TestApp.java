/*
 * Test harness that runs MainActivity as Android would under Robolectric and reaches the Cordova
 * plugins through the activity's web view. Construction builds and sets up the activity, reads its
 * appView, and links the path the local web server uses for files onto the activity's files
 * folder. exec calls a plugin's execute as the JavaScript bridge would, collecting results in a
 * Callback whose last() drives the main looper until the call finishes. The static helpers run a
 * loopback HTTP server for remote files, wait for the local server on port 8080 and fetch from it.
 */
package jp.beltatra.alice;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.beltatra.cordova.plugin.Sound;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSoundPool;

/** The app as a device runs it: MainActivity started by Android, plugins called as the bridge does. */
public final class TestApp {
    /**
     * Field initialisers run before the constructor body, so onCreate has run, and started the web
     * server, before the symlink below exists.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * appView is declared on CordovaActivity rather than MainActivity, so field looks it up on
     * that class.
     */
    public final CordovaWebView webView = (CordovaWebView) field(activity, CordovaActivity.class, "appView");

    /** As on a device, the web server's /data/data/<package>/files is the app's files folder. */
    public TestApp() throws Exception {
        Path files = Paths.get("/data/data", activity.getPackageName(), "files");
        Files.createDirectories(files.getParent());
        // A link left by an earlier TestApp in the same JVM is removed first, because
        // createSymbolicLink fails when the path exists; a real non-empty folder there would make
        // this throw.
        Files.deleteIfExists(files);
        // The link points at the current activity's files folder, so files written through file()
        // are what the server reads.
        Files.createSymbolicLink(files, activity.getFilesDir().toPath());
    }

    public File file(String path) {
        return new File(activity.getFilesDir(), path);
    }

    /** The pool that the Sound plugin made on its first load. */
    public ShadowSoundPool soundPool() {
        // The field is read afresh on each call, so after release and a new load this returns the
        // new pool's shadow.
        return shadowOf((SoundPool) field(webView.getPluginManager().getPlugin("Sound"), Sound.class, "soundPool"));
    }

    /** What a web page's cordova.exec(service, action, args) runs. */
    public Callback exec(String service, String action, Object... args) throws Exception {
        Callback callback = new Callback();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        // new JSONArray(args) turns the varargs into the bridge's argument array; handled keeps
        // execute's return, which tells whether the action was recognised.
        callback.handled = plugin.execute(action, new JSONArray(args), callback);
        return callback;
    }

    /**
     * CallbackContext marks itself finished on a result without keepCallback, so progress results
     * are recorded in order and the final one is the last entry.
     */
    public class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        Callback() {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Plugins may answer from background threads; the lock keeps the isFinished check and
            // the add together.
            synchronized (this) {
                if (!isFinished()) {
                    results.add(result);
                }
            }
            // The super call comes after recording because it marks a final result finished; in
            // the other order the final result would be dropped.
            super.sendPluginResult(result);
        }

        /** Runs the main looper until the call's last result has come. */
        public PluginResult last() throws InterruptedException {
            // Waits at most about 10 seconds, 1000 rounds of 10 ms, idling the main looper so
            // results posted to it get delivered.
            for (int i = 0; i < 1000 && !isFinished(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One more idle runs anything posted just as the call finished.
            shadowOf(Looper.getMainLooper()).idle();
            // If nothing arrived in time, results is empty and this throws
            // IndexOutOfBoundsException.
            return results.get(results.size() - 1);
        }
    }

    /** A result's message as the web page gets it. */
    public static String text(PluginResult result) throws Exception {
        // Wrapping the message in brackets parses a JSON-encoded string, so the message "a.zip" in
        // quotes becomes a.zip without them, and an encoded empty string becomes "".
        return new JSONArray("[" + result.getMessage() + "]").get(0).toString();
    }

    public static Object field(Object object, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            // A missing field or denied access becomes a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** A loopback HTTP server answering the given paths, from a "Range: bytes=N-" on (206, no Accept-Ranges); 404 for the others. */
    public static HttpServer serve(Map<String, byte[]> files) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            // The start offset is the header's digits alone, so "bytes=20-" gives 20 and no header
            // gives 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A missing path gets 404 with length -1 and no body; otherwise the length is what
            // remains, so a 100-byte file from offset 20 sends 80 bytes with 206.
            exchange.sendResponseHeaders(body == null ? 404 : from > 0 ? 206 : 200, body == null ? -1 : body.length - from);
            if (body != null) {
                exchange.getResponseBody().write(body, from, body.length - from);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Waits until the local web server takes connections. */
    public static void awaitServer() throws Exception {
        // Tries up to 101 connects 50 ms apart, about 5 seconds, then rethrows the last refusal.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", 8080).close();
                return;
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** GET from the local web server: the status, and the body when it is 200. */
    public static String get(String path) throws Exception {
        awaitServer();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        // A non-200 status comes back as its number, such as "404", so tests compare it like a
        // body.
        if (connection.getResponseCode() != 200) {
            return Integer.toString(connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
