/*
 * Cordova plugin that plays short sounds through one shared SoundPool. "load" creates the pool on
 * first use, resolves the remapped URI to a file under files/www/ and rejects paths that escape
 * it. When the file is missing, it requests the URL before loading. The callback is stored under
 * the returned sound id and answered later in onLoadComplete. "play", "stop" and "release" use the
 * same pool, so they expect a prior "load", and "release" clears it until the next "load".
 */
package jp.beltatra.cordova.plugin;

import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.json.JSONArray;
import org.json.JSONException;

public class Sound extends CordovaPlugin implements SoundPool.OnLoadCompleteListener {

	private final String TAG = "SoundPlugin";
	private SoundPool soundPool = null;
	/**
	 * Maps a sound id, as a string, to the callback of the "load" call that produced it.
	 */
	private Hashtable callbackContextHash = new Hashtable();

	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		CordovaResourceApi resourceApi = webView.getResourceApi();
		boolean result = false;

		if (action.equals("load")) {
			String uriString = args.getString(0);
			final String wwwDirPath = cordova.getActivity().getFilesDir() + "/www/";

			if (soundPool == null) {
				log("サウンドプールの生成");

				// The pool allows at most four sounds to play at once.
				soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
				soundPool.setOnLoadCompleteListener(this);
			}

			try {
				// リソース API で URI を再マップする
				Uri origUri = Uri.parse(uriString);
				Uri remappedUri = resourceApi.remapUri(origUri);
				uriString = remappedUri.toString();
			} catch (IllegalArgumentException e) {
				log(e.getMessage());
			}

			final File soundFile = new File(wwwDirPath + stripHttpProtocol(uriString));

			// Without this check, a URI such as "../x" could load a file outside files/www/.
			if (!isInsideDir(new File(wwwDirPath), soundFile)) {
				callbackContext.error("invalid path: " + uriString);
				return true;
			}

			// 音声ファイルが存在しなければ音声ファイルをダウンロードする
			if (!soundFile.exists()) {
				// getFile reads the response body and discards it, so the load below still uses
				// whatever exists at soundFile.
				getFile(uriString);
			}

			// The returned id is only a handle, and the load result arrives later through
			// onLoadComplete.
			int soundId = soundPool.load(soundFile.toString(), 0);
			log("soundId=" + soundId);
			callbackContextHash.put(Integer.toString(soundId), callbackContext);

			result = true;
		} else if (action.equals("play")) {
			int soundId = args.getInt(0);
			log("soundId=" + soundId);
			// Full left and right volume, priority 1, no looping, normal rate. SoundPool returns 0
			// when no stream could be started.
			int poolId = soundPool.play(soundId, 1f, 1f, 1, 0, 1f);

			if (poolId != 0) {
				callbackContext.success(poolId);
			} else {
				callbackContext.error(poolId);
			}
			result = true;
		} else if (action.equals("release")) {
			soundPool.release();
			soundPool = null;
			result = true;
		} else if (action.equals("stop")) {
			int streamId = args.getInt(0);
			log("streamId=" + streamId);
			soundPool.stop(streamId);
			result = true;
		}

		return result;
	}

	private void log(String msg) {
		Log.v(TAG, msg);
	}

	private static boolean isInsideDir(File baseDir, File file) {
		try {
			// The trailing separator stops a sibling such as "/files/www2" from matching
			// "/files/www".
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public static String stripHttpProtocol(String url) {
		if (url.startsWith("http://")) {
			return Uri.parse(url).getPath();
		}

		return url;
	}

	private void getFile(final String path) {
		HttpURLConnection httpCon = null;
		InputStream in = null;

		try {
			URL fileUrl = new URL(path);
			httpCon = (HttpURLConnection)fileUrl.openConnection();
			httpCon.setRequestMethod("GET");
			httpCon.connect();
			in = httpCon.getInputStream();
			byte[] buffer = new byte[8192];

			while (in.read(buffer) != -1) {
				;
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {in.close();} catch(Exception e) {}
			}
			if (httpCon != null) {
				try {httpCon.disconnect();} catch (Exception e) {}
			}
		}
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		log("sampleId=" + sampleId);
		CallbackContext callbackContext = (CallbackContext) callbackContextHash.get(Integer.toString(sampleId));
		// SoundPool reports 0 when the sample loaded.
		if (status == 0) {
			callbackContext.success(sampleId);
		} else {
			callbackContext.error(sampleId);
		}
	}
}
