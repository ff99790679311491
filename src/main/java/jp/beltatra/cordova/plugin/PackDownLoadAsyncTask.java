/*
 * Resumable pack download. getFile fetches into a ".tmp" file and asks for only the missing bytes
 * with a Range header. On failure it retries up to 1000 times with a 2-second pause. It then
 * renames the tmp file to the pack name and extracts it into files/www/. Progress and the final
 * JSON reach JavaScript as kept-alive OK results and then success. After extraction the zip is
 * deleted, the old pack_version.txt is removed, and pack_version.txt.tmp is renamed into its
 * place.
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
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class PackDownLoadAsyncTask extends AsyncTask<String, JSONObject, JSONObject>{
    private final String TAG = "PackDownLoadAsyncTask";
    private String packUrl = null;
    private String filepath = null;
    private CallbackContext callbackContext = null;
    public  CordovaInterface cordova = null;

    public PackDownLoadAsyncTask(String packUrl,
                                 String filepath,
                                 CordovaInterface cordova,
                                 CallbackContext callbackContext){
        this.packUrl = packUrl;
        this.filepath = filepath;
        this.cordova = cordova;
        this.callbackContext = callbackContext;
    }


    @Override
    protected JSONObject doInBackground(String... param) {
        return getFile(this.packUrl, this.filepath);
    }

    @Override
    protected void onProgressUpdate( JSONObject... message ) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message[0]);
        pluginResult.setKeepCallback(true);
        this.callbackContext.sendPluginResult(pluginResult);

    }

    @Override
    protected void onPostExecute( JSONObject message ) {
        this.callbackContext.success( message );

    }

    private JSONObject getFile( String packUrl, String filepath ) {
        String packDirPath = this.cordova.getActivity().getFilesDir() + "/pack/";
        String packFilePath = this.cordova.getActivity().getFilesDir() + "/pack/" + filepath;
        // Partial bytes stay in the ".tmp" file until the download completes, so an existing
        // packFile means an earlier download already finished.
        String tempPackFilePath = this.cordova.getActivity().getFilesDir() + "/pack/" + filepath + ".tmp";

        File packFile = new File( packFilePath );
        File tempPackFile = new File( tempPackFilePath );

        String wwwDirPath = this.cordova.getActivity().getFilesDir() + "/www/";

        // Packs whose names start with "initial" keep their entry paths unchanged; all others lose
        // their first path segment when extracted.
        boolean isInitialPackFile = filepath.startsWith("initial");

        JSONObject data = new JSONObject();

        double dlSize = 0;
        // At 2 seconds per failed attempt, 1000 attempts keep retrying an unreachable server for
        // at least about 33 minutes.
        int retry_max_count = 1000;
        int retry_interval =  2; // interval second for retry.

        boolean finishFlg = false;
        //retry loop
        ret_loop:
        for(int retryNum =0; retryNum < retry_max_count; retryNum++){

            HttpURLConnection httpCon = null;
            try{
                // The report is reset at the start of each attempt, so a retry starts from zero
                // flags.
                data.put( "filepath",       filepath );
                data.put( "fileSize",       0 );
                data.put( "downloadSize",   0 );
                data.put( "downloadFinish", false );
                data.put( "deploymentFinish", false );

                String urlStr = packUrl + filepath;

                httpCon = (HttpURLConnection) new URL(urlStr).openConnection();
                httpCon.setConnectTimeout( 5000 );
                httpCon.setReadTimeout(5000);
                httpCon.setRequestMethod("GET");

                // The length is read before the existence check, and it is 0 when no tmp file
                // exists yet.
                double tempPackFileLength = tempPackFile.length();
                if (tempPackFile.exists()) {
                    // Resumes from the bytes already held; for example, 3000 bytes on disk sends
                    // "bytes=3000-".
                    httpCon.setRequestProperty("Range", "bytes=" + tempPackFile.length() + "-");
                }else{
                    tempPackFile.createNewFile();
                }

                httpCon.connect();

                // A status of 400 or above, such as 404, ends retrying at once with finishFlg
                // still false.
                if (httpCon.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    httpCon.disconnect();
                    break ret_loop;
                }
                boolean isRange = httpCon.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;

                // Adds the bytes already held to the remaining length; for example, 7000 remaining
                // plus 3000 held gives 10000.
                double fileSize = httpCon.getContentLength() + tempPackFileLength;
                data.put("fileSize", fileSize);
                publishProgress(data);

                File packDir = new File(packDirPath);
                if (!packDir.exists()) {
                    packDir.mkdir();
                }
                // When the finished pack already exists, the body is never read and the existing
                // file's size is reported instead.
                if (!packFile.exists()) {
                    InputStream in = httpCon.getInputStream();
                    OutputStream out = new FileOutputStream(tempPackFile, isRange);
                    byte[] buffer = new byte[8192];
                    int ret = 0;
                    // Counting starts at the bytes already on disk, so downloadSize moves toward
                    // fileSize.
                    dlSize = tempPackFileLength;
                    while ((ret = in.read(buffer)) != -1) {
                        out.write(buffer, 0, ret);
                        dlSize += ret;

                        data.put("downloadSize", dlSize);
                        publishProgress(data);
                    }
                    out.close();
                    in.close();
                }else{
                    data.put("downloadSize", packFile.length());
                    publishProgress(data);
                }

                httpCon.disconnect();
                data.put("downloadFinish", true);
                finishFlg = true;
                break ret_loop;
            }catch (Exception e){
                // Timeouts, connection failures and I/O errors all land here. The partial tmp file
                // is kept, so the next attempt resumes from it.
                log("exec Retry! retry_max_count=" + retryNum);
                if (httpCon != null) {
                    httpCon.disconnect();
                }
                try{
                    TimeUnit.SECONDS.sleep(retry_interval);
                }catch (InterruptedException e1){

                    // An interrupted sleep ends the task with downloadFinish false, and deploy is
                    // skipped.
                    return data;
                }
            }
        }

        publishProgress(data);

        // finishFlg stays false after an HTTP error status or after all retries are used up; in
        // that case nothing is extracted.
        if(!finishFlg){
            log("Download error!");
        }else {
            // downloaded
            if (!packFile.exists()) {
                // If the rename fails, packFile is still missing, so opening it below throws and
                // deploymentFinish stays false.
                tempPackFile.renameTo(packFile);
            }

            // deploy
            try {
                File wwwDir = new File(wwwDirPath);
                if (!wwwDir.exists()) {
                    wwwDir.mkdir();
                }
                ZipInputStream zipIn = new ZipInputStream(new FileInputStream(packFile));
                ZipEntry zipEntry = null;
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    //ファイルの場合
                    if (!zipEntry.isDirectory()) {
                        String name = zipEntry.getName();

                        String newFilePath;
                        // init pack ではパックファイルルート直下をwwwディレクトリ直下に展開する。
                        // それ以外の場合はパックファイルルートディレクトリを使用する。
                        if (isInitialPackFile) {
                            newFilePath = wwwDirPath + name;
                        } else {
                            // For example, entry "pack1/css/a.css" becomes www/css/a.css. A name
                            // with no '/' gives an indexOf of -1, so substring(0) keeps the whole
                            // name.
                            newFilePath = wwwDirPath
                                    + name.substring(name.indexOf('/') + 1); // 一番目の'/'の次の文字列からのパスになる。
                        }

                        File newFile = new File(newFilePath);
                        // Entries that would resolve outside www are skipped.
                        if (!isInsideDir(wwwDir, newFile)) {
                            zipIn.closeEntry();
                            continue;
                        }
                        OutputStream out = new FileOutputStream(newFile);
                        byte[] buf = new byte[8192];
                        int size = 0;
                        while ((size = zipIn.read(buf)) > 0) {
                            out.write(buf, 0, size);
                        }
                        out.close();
                    } else {
                        String name = zipEntry.getName();
                        String newDirPath;
                        // init pack ではパックディレクトリルート直下をwwwディレクトリ直下に展開する。
                        // それ以外の場合はパックディレクトリルートディレクトリを使用する。
                        if (isInitialPackFile) {
                            newDirPath = wwwDirPath + name;
                        } else {
                            // The top-level folder entry, such as "pack1/", maps to www itself;
                            // that passes the check but already exists, so no mkdir runs.
                            newDirPath = wwwDirPath
                                    + name.substring(name.indexOf('/') + 1); // 一番目の'/'の次の文字列からのパスになる。
                        }
                        File newDir = new File(newDirPath);
                        if (isInsideDir(wwwDir, newDir) && !newDir.exists()) {
                            newDir.mkdir();
                        }
                    }
                    zipIn.closeEntry();
                }
                zipIn.close();

                // Only the zip is deleted here, since the tmp file was already renamed into it.
                packFile.delete();

                // The old version file is deleted even when no ".tmp" replacement exists, in which
                // case the rename does nothing.
                File localVersionFile = new File(packDirPath + "pack_version.txt");
                localVersionFile.delete();
                File localVersionFileTmp = new File(packDirPath + "pack_version.txt.tmp");
                localVersionFileTmp.renameTo(localVersionFile);

                data.put("deploymentFinish", true);
            } catch (Exception e) {
            }
        }
        return data;
    }

    private void log(String message){
        Log.v(TAG, message );
    }

    private static boolean isInsideDir(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(dirPath) || targetPath.startsWith(dirPath + File.separator);
    }
}
