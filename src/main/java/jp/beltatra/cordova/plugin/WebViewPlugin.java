/*
 * Cordova plugin whose only action, "clearCache", clears the WebView cache on the UI thread and
 * reports success once that is done. Any other action returns false.
 */
package jp.beltatra.cordova.plugin;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class WebViewPlugin extends CordovaPlugin {

	private final String TAG = "WebViewPlugin";

	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean result = false;

		if (action.equals("clearCache")) {
			// The WebView must be touched from the UI thread, so the success callback is sent from
			// inside the same Runnable.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebViewPlugin.this.webView.clearCache(true);

					callbackContext.success();
				}
			});

			result = true;
		}

		return result;
	}

	private void log(String msg) {
		Log.v(TAG, msg);
	}
}
