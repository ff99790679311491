/*
 * Builds the list of pack names still to be fetched from the server's pack_list.txt. Each
 * non-empty line is kept unless a "<name>.fin" file already exists under files/pack/. The download
 * runs in doInBackground, and onPostExecute hands the resulting JSON array to JavaScript and logs
 * it.
 */
package jp.beltatra.cordova.plugin;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class PackListAsyncTask extends AsyncTask<String, JSONArray, JSONArray> {
	private final String TAG = "PackAsyncTask.java";
	private String packUrl = null;
	private CallbackContext callbackContext = null;
	public CordovaInterface cordova = null;

	public PackListAsyncTask(String packUrl, CordovaInterface cordova, CallbackContext callbackContext) {
		this.packUrl = packUrl;
		this.cordova = cordova;
		this.callbackContext = callbackContext;
	}

	@Override
	protected JSONArray doInBackground(String... params) {
		return getPackList(packUrl);
	}

	@Override
	protected void onProgressUpdate(JSONArray ... message) {
		// The result is marked keep-callback, so the JavaScript side can receive more results
		// after this one.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message[0]);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
		Log.d(TAG, message[0].toString());
	}

	@Override
	protected void onPostExecute(JSONArray message) {
		callbackContext.success(message);
		Log.d(TAG, message.toString());
	}

	private JSONArray getPackList(String packUrl) {
		HttpURLConnection httpCon = null;
		BufferedReader reader = null;
		JSONArray packUrlArray = new JSONArray();
		String packDirPath = cordova.getActivity().getFilesDir() + "/pack/";

		try {
			// The list is read line by line, with one pack name per line, and packUrl must end
			// with a slash.
			URL fileUrl = new URL(packUrl  + "pack_list.txt");
			httpCon = (HttpURLConnection)fileUrl.openConnection();
			httpCon.setRequestMethod("GET");
			httpCon.connect();
			reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
			String line = "";

			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					// packs with a ".fin" marker file are already done
					File finFile = new File(packDirPath + line + ".fin");

					if (!finFile.exists()) {
						packUrlArray.put(line);
					}
				}
			}
		} catch (Exception e) {
			// Lines read before a failure remain in packUrlArray, and that partial array is still
			// returned.
			callbackContext.error(e.getClass().getName() + " : " + e.getMessage());
		} finally {
			if (reader != null) {
				try {reader.close();} catch(Exception e) {}
			}
			if (httpCon != null) {
				try {httpCon.disconnect();} catch (Exception e) {}
			}
		}
		return packUrlArray;
	}
}
