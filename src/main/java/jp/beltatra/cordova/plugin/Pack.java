/*
 * Cordova plugin entry point that maps four action names to background tasks. Each branch first
 * reads its string arguments. It then moves to the UI thread, where it builds the matching task
 * with the JavaScript callback and starts it. execute returns true as soon as that work is queued,
 * and the results reach JavaScript later through the callback. Unknown action names return false.
 */
package jp.beltatra.cordova.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Pack extends CordovaPlugin {
    private final String TAG = "Pack.java";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("getFile")) {
            // getString throws JSONException when the argument is missing, and that leaves execute
            // before any task is queued.
            final String packUrl = args.getString(0);
            final String filepath = args.getString(1);

            // The task is created and started from the UI thread, which is also where its progress
            // and completion callbacks are delivered.
            cordova.getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    PackAsyncTask packAsyncTask = new PackAsyncTask(packUrl, filepath, Pack.this.cordova, callbackContext);
                    // The string is only passed into doInBackground's varargs, and PackAsyncTask
                    // ignores it.
                    packAsyncTask.execute( "TEST" );
                }
            });
        }else if(action.equals("getPackList")) {
            final String packUrl = args.getString(0);
            cordova.getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    PackListAsyncTask packListAsyncTask = new PackListAsyncTask( packUrl, Pack.this.cordova, callbackContext);
                    packListAsyncTask.execute( "TEST" );
                }
            });
        }else if(action.equals("getPackFileName")) {
            final String packUrl = args.getString(0);
            cordova.getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    PackFileNameAsyncTask packFileNameAsyncTask = new PackFileNameAsyncTask(packUrl, Pack.this.cordova, callbackContext);
                    packFileNameAsyncTask.execute( "TEST" );
                }
            });
        }else if(action.equals("downLoadPack")){
            final String packUrl = args.getString(0);
            final String filepath = args.getString(1);
            cordova.getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    PackDownLoadAsyncTask packDownLoadAsyncTask = new PackDownLoadAsyncTask(packUrl, filepath, Pack.this.cordova, callbackContext);
                    packDownLoadAsyncTask.execute("TEST");
                }
            });
        }else{
            // A false return tells Cordova that this plugin does not handle the action.
            return false;
        }
        return true;
    }
}
