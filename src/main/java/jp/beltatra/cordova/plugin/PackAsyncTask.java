/*
 * Downloads a zip pack over HTTP into files/pack/ and extracts it into files/www/, reporting
 * progress to the JavaScript callback. doInBackground runs getFile, and each publishProgress call
 * there arrives in onProgressUpdate as an OK result that keeps the callback alive. The final JSON
 * then goes out through onPostExecute as success. One JSONObject is reused and changed for every
 * report, and its downloadFinish and deploymentFinish flags show how far the work got. After
 * extraction the zip is deleted and an empty ".fin" marker file is written next to it.
 */
package jp.beltatra.cordova.plugin;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class PackAsyncTask extends AsyncTask<String, JSONObject, JSONObject>{
    private final String TAG = "PackAsyncTask.java";
    private String packUrl = null;
    private String filepath = null;
    private CallbackContext callbackContext = null;
    public  CordovaInterface cordova = null;

    public PackAsyncTask(
            String packUrl,
            String filepath,
            CordovaInterface cordova,
            CallbackContext callbackContext
            ){
        this.packUrl = packUrl;
        this.filepath = filepath;
        this.cordova = cordova;
        this.callbackContext = callbackContext;
    }

    @Override
    protected JSONObject doInBackground(String... param) {
        // Only the values given to the constructor are used; the execute parameters are ignored.
        return getFile( this.packUrl, this.filepath );
    }

    @Override
    protected void onProgressUpdate( JSONObject... message ) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message[0]);
        // Keeping the callback registered lets later progress reports and the final success reach
        // the same JavaScript callback.
        pluginResult.setKeepCallback(true);
        this.callbackContext.sendPluginResult(pluginResult);

        Log.d(this.TAG,message[0].toString() );
    }

    @Override
    protected void onPostExecute( JSONObject message ) {
        // Success is sent even after a failed download or deploy, so callers must check
        // downloadFinish and deploymentFinish.
        this.callbackContext.success( message );

        Log.d(this.TAG,message.toString() );
    }

    private JSONObject getFile( String packUrl, String filepath ) {
        String packDirPath = this.cordova.getActivity().getFilesDir() + "/pack/";
        String packFilePath = this.cordova.getActivity().getFilesDir() + "/pack/" + filepath;
        String wwwDirPath = this.cordova.getActivity().getFilesDir() + "/www/";

        JSONObject data = new JSONObject();
        try{
            data.put( "filepath",       filepath );
            data.put( "fileSize",       0 );
            data.put( "downloadSize",   0 );
            data.put( "downloadFinish", false );
            data.put( "deploymentFinish", false );

            // The URL is plain concatenation, so packUrl must end with its separator; for example,
            // "packs/" plus "a.zip" gives "packs/a.zip".
            String urlStr = packUrl + filepath;
            HttpURLConnection httpCon = (HttpURLConnection) new URL(urlStr).openConnection();
            httpCon.setRequestMethod("GET");
            httpCon.connect();

            // getContentLength returns -1 when the server sends no length, so fileSize can be -1.
            double fileSize = httpCon.getContentLength();
            data.put("fileSize", fileSize );
            publishProgress( data );

            InputStream  in  = httpCon.getInputStream();

            File packDir = new File( packDirPath );
            // mkdir creates only the last level, which relies on the app files directory already
            // existing.
            if( !packDir.exists() ){
                packDir.mkdir();
            }
            OutputStream out = new FileOutputStream( new File( packFilePath ) );
            byte[] buffer = new byte[8192];
            int ret = 0;
            double dlSize = 0;
            // Progress is published after every chunk of up to 8192 bytes, and each report carries
            // the running total.
            while(( ret = in.read(buffer)) != -1 ) {
                out.write(buffer, 0, ret);
                dlSize += ret;

                data.put("downloadSize", dlSize);
                publishProgress( data );
            }
            out.close();
            in.close();

            httpCon.disconnect();
            data.put("downloadFinish",true );
        }catch (Exception e){
            return data;
        }

        // This report marks the download as finished before extraction starts.
        publishProgress( data );

        // deploy
        try {
            // An exception anywhere in this block stops extraction and leaves deploymentFinish
            // false.
            File wwwDir = new File( wwwDirPath );
            if(!wwwDir.exists()){
                wwwDir.mkdir();
            }
            ZipInputStream zipIn = new ZipInputStream( new FileInputStream( new File( packFilePath )));
            ZipEntry zipEntry = null;
            while (( zipEntry = zipIn.getNextEntry()) != null ) {
                //ファイルの場合
                if( !zipEntry.isDirectory() ){
                    String name = zipEntry.getName();
                    String newFilePath = wwwDirPath + name;
                    Log.d( this.TAG, "newFilePath : " + newFilePath );
                    File newFile = new File( newFilePath );
                    // Entries whose name, for example one containing "..", resolves outside www
                    // are skipped.
                    if( !isInsideDir( wwwDir, newFile ) ){
                        zipIn.closeEntry();
                        continue;
                    }
                    // Only the file is opened here, so its parent directory must already exist,
                    // for example from an earlier directory entry; otherwise this throws and ends
                    // deployment.
                    OutputStream out = new FileOutputStream( newFile );
                    byte[] buf = new byte[1024];
                    int size = 0;
                    while(( size = zipIn.read(buf)) > 0 ) {
                        out.write(buf, 0, size);
                    }
                    out.close();
                }else {
                    String name = zipEntry.getName();
                    String newDirPath = wwwDirPath + name;
                    Log.d( this.TAG, "newDirPath : " + newDirPath );
                    File newDir = new File( newDirPath );
                    if( isInsideDir( wwwDir, newDir ) && !newDir.exists() ){
                        newDir.mkdir();
                    }
                }
                zipIn.closeEntry();
            }
            zipIn.close();

            File packFileForDelete = new File( packFilePath );
            packFileForDelete.delete();

            // An empty marker named after the pack plus ".fin" records that it was deployed.
            File packFileFin = new File( packFilePath + ".fin" );
            OutputStream packFileFinOut = new FileOutputStream( packFileFin );
            packFileFinOut.close();
            data.put("deploymentFinish",true );
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator suffix
     * rejects siblings that share a prefix: with dir /f/www, /f/www2/a fails while /f/www/a
     * passes.
     */
    private static boolean isInsideDir( File dir, File target ) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals( dirPath ) || targetPath.startsWith( dirPath + File.separator );
    }
}
