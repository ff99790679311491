/*
 * Works out which pack archive to fetch next by comparing the server's pack version with the copy
 * stored under the app's files/pack/ directory. The work runs off the UI thread in doInBackground,
 * and the chosen name reaches JavaScript through onPostExecute. The name is "initial<remote>.zip"
 * when no local version file exists, "append<local>-<remote>.zip" when the two versions differ,
 * and empty when they match. When they differ, the remote version is written to
 * pack_version.txt.tmp beside the local file.
 */
package jp.beltatra.cordova.plugin;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;

public class PackFileNameAsyncTask extends AsyncTask<String, String, String> {
	private final String TAG = "PackAsyncTask.java";
	private String packUrl = null;
	/**
	 * Used for the final result and also for errors raised inside getPackFileName.
	 */
	private CallbackContext callbackContext = null;
	public CordovaInterface cordova = null;

	public PackFileNameAsyncTask(String packUrl, CordovaInterface cordova, CallbackContext callbackContext) {
		this.packUrl = packUrl;
		this.cordova = cordova;
		this.callbackContext = callbackContext;
	}

	@Override
	protected String doInBackground(String... params) {
		return getPackFileName(packUrl);
	}

	@Override
	protected void onProgressUpdate(String ... message) {
		// keepCallback leaves the JavaScript callback open, so further results can follow before
		// onPostExecute.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message[0]);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}

	@Override
	protected void onPostExecute(String message) {
		// Runs even after getPackFileName has reported an error, and then sends whatever name was
		// built, possibly empty.
		callbackContext.success(message);
	}

	private String getPackFileName(String packUrl) {
		String packDirPath = cordova.getActivity().getFilesDir() + "/pack/";
		File packDir = new File(packDirPath);
		if (!packDir.exists()) {
			// The local version file and its .tmp copy both live in this directory.
			packDir.mkdir();
		}
		HttpURLConnection httpCon = null;
		BufferedReader reader = null;
		BufferedReader localVersionFileReader = null;
		BufferedWriter localVersionFileWriter = null;
		String version = "";
		String localVersion = "";
		String packFileName = "";

		try {
			// packUrl must end with a slash, because the file name is appended with no separator.
			URL versionUrl = new URL(packUrl  + "pack_version.txt");
			httpCon = (HttpURLConnection)versionUrl.openConnection();
			httpCon.setRequestMethod("GET");
			httpCon.connect();
			reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));

			// the last non-empty line is the version
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					version = line;
				}
			}

			File localVersionFile = new File(packDirPath + "pack_version.txt");

			if (localVersionFile.exists()) {
				localVersionFileReader = new BufferedReader(new FileReader(localVersionFile));

				// Same rule as the remote file: the last non-empty line wins, and an empty file
				// leaves localVersion as "".
				while ((line = localVersionFileReader.readLine()) != null) {
					if (line.length() > 0) {
						localVersion = line;
					}
				}

				if (!version.equals(localVersion)) {
					// For example, local "3" and remote "5" give "append3-5.zip", while equal
					// versions leave the name empty.
					packFileName = "append" + localVersion + "-" + version + ".zip";
				}
			} else {
				// With no local file, localVersion stays "", so the check below still writes the
				// .tmp file unless the remote version is also empty.
				packFileName = "initial" + version + ".zip";
			}

			if (!version.equals(localVersion)) {
				File localVersionFileTemp = new File(packDirPath + "pack_version.txt" + ".tmp");

				if (localVersionFileTemp.exists()) {
					// Recreates the file so that it starts empty before the new version is
					// written.
					localVersionFileTemp.delete();
					localVersionFileTemp.createNewFile();
				} else {
					localVersionFileTemp.createNewFile();
				}

				localVersionFileWriter = new BufferedWriter(new FileWriter(localVersionFileTemp));
				localVersionFileWriter.write(version);
			}
		} catch (Exception e) {
			callbackContext.error(e.getClass().getName() + " : " + e.getMessage());
		} finally {
			if (localVersionFileWriter != null) {
				try {localVersionFileWriter.close();} catch(Exception e) {}
			}
			if (localVersionFileReader != null) {
				try {localVersionFileReader.close();} catch(Exception e) {}
			}
			if (reader != null) {
				try {reader.close();} catch(Exception e) {}
			}
			if (httpCon != null) {
				try {httpCon.disconnect();} catch (Exception e) {}
			}
		}
		return packFileName;
	}
}
