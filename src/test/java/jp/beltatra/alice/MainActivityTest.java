package jp.beltatra.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import jp.beltatra.cordova.plugin.Pack;
import jp.beltatra.cordova.plugin.Sound;
import jp.beltatra.cordova.plugin.WebViewPlugin;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThePluginsLoadsTheLaunchPageAndServesWww() throws Exception {
        TestApp app = new TestApp();
        assertTrue(app.webView.getPluginManager().getPlugin("Pack") instanceof Pack);
        assertTrue(app.webView.getPluginManager().getPlugin("Sound") instanceof Sound);
        assertTrue(app.webView.getPluginManager().getPlugin("WebViewPlugin") instanceof WebViewPlugin);
        // The launch page is expected on loopback port 8080, where the local web server listens;
        // getLastLoadedUrl reports what loadUrl handed the WebView.
        assertEquals("http://127.0.0.1:8080/index.html", shadowOf((WebView) app.webView.getView()).getLastLoadedUrl());

        // www is written only after the activity and its server have started, so the get below
        // shows files are looked up per request rather than at start.
        Files.createDirectories(app.file("www").toPath());
        Files.writeString(app.file("www/index.html").toPath(), "<html>alice</html>");
        assertEquals("<html>alice</html>", TestApp.get("/index.html"));
    }

    @Test
    public void gcmIntentFilterActionIsThePackageName() {
        // The expected action is the package name followed by .SHOW_MESSAGE.
        assertEquals("jp.beltatra.alice.SHOW_MESSAGE", AliceConstant.getGCMIntentFilterAction(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void clearCacheClearsTheDiskCacheToo() throws Exception {
        TestApp app = new TestApp();
        PluginResult result = app.exec("WebViewPlugin", "clearCache").last();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The shadow reports true only when clearCache was called with includeDiskFiles set.
        assertTrue(shadowOf((WebView) app.webView.getView()).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void soundLoadAnswersOnceLoadedThenPlaysStopsAndReleases() throws Exception {
        TestApp app = new TestApp();
        File mp3 = app.file("www/snd/a.mp3");
        mp3.getParentFile().mkdirs();
        Files.write(mp3.toPath(), new byte[] {1, 2, 3});

        TestApp.Callback load = app.exec("Sound", "load", "http://127.0.0.1:8080/snd/a.mp3");
        // load answers only once SoundPool reports the file loaded, so nothing has been sent right
        // after exec.
        assertTrue(load.results.isEmpty());
        ShadowSoundPool pool = app.soundPool();
        // This fires the pool's load listener for files/www/snd/a.mp3, the file the plugin is
        // expected to have mapped the URL onto.
        pool.notifyPathLoaded(mp3.getPath(), true);
        String soundId = load.last().getMessage();

        // play is expected to answer with the stream id "1".
        assertEquals("1", app.exec("Sound", "play", Integer.parseInt(soundId)).last().getMessage());
        assertTrue(pool.wasPathPlayed(mp3.getPath()));
        assertTrue(app.exec("Sound", "stop", 1).handled);
        assertTrue(app.exec("Sound", "release").handled);

        TestApp.Callback reload = app.exec("Sound", "load", "http://127.0.0.1:8080/snd/a.mp3");
        // After release, a new load builds a new SoundPool, so its shadow is not the one held in
        // pool.
        assertNotSame(pool, app.soundPool());
        // A failed load makes the pending load call answer with an error.
        app.soundPool().notifyPathLoaded(mp3.getPath(), false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), reload.last().getStatus());
    }

    @Test
    public void soundPathsStayInsideWww() throws Exception {
        TestApp app = new TestApp();
        // A relative path climbing out of www is rejected with the path echoed in the message.
        PluginResult outside = app.exec("Sound", "load", "../x.mp3").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), outside.getStatus());
        assertEquals("invalid path: ../x.mp3", TestApp.text(outside));
        assertEquals("invalid path: http://127.0.0.1:8080/../../x.mp3",
                TestApp.text(app.exec("Sound", "load", "http://127.0.0.1:8080/../../x.mp3").last()));

        assertEquals("/snd/a.mp3", Sound.stripHttpProtocol("http://127.0.0.1:8080/snd/a.mp3?v=2"));
        assertEquals("snd/a.mp3", Sound.stripHttpProtocol("snd/a.mp3"));
    }
}
