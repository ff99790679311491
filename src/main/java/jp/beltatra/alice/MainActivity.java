/*
 * Cordova activity that, on creation, starts the local web server for this package and the image
 * server's domain, then loads the launch URL.
 */
package jp.beltatra.alice;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pages in files/www are served by the local web server; files it lacks come from
        // the image server.
        new WebServer(getPackageName(), AliceConstant.MONGOOSE_SERVER_DNS).start();

        loadUrl(launchUrl);
    }
}
