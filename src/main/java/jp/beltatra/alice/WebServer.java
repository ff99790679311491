/*
 * Runs a native server routine on its own thread. The static block loads the native library once,
 * when the class is first used. run() then hands the stored package name and domain to that native
 * call.
 */
package jp.beltatra.alice;

import android.util.Log;

public class WebServer extends Thread {
    private String packageName;
    private String domain;

    static {
        Log.v("TEST", "webserver load");
        System.loadLibrary("webserver");
    }

    public WebServer(String packageName, String domain){
        this.packageName = packageName;
        this.domain = domain;
    }

    public void run(){
        startWebServer(packageName, domain);
    }

    public native void startWebServer(String packageName, String domain);
}
