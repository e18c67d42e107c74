/*
 * Downloads a file over HTTP GET into destinationPath, named apkName plus ".apk", and reports
 * whole-percent progress on the main thread before ending with onComplete or onFailure.
 * downloadApk blocks the calling thread, so it has to run off the UI thread. cancel can be called
 * from another thread; it makes the copy loop stop after its next read. The connection and the
 * file are kept in fields so that cancel can reach them.
 */
package com.brineno.app.charge.util;

import android.util.Log;

import com.brineno.app.charge.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader {

    HttpURLConnection connection = null;
    private boolean cancelled = false;
    File apkFile;
    public void downloadApk(String apkLink,String apkName,String destinationPath,final DownloadListener listener) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            final URL url = new URL(apkLink);
            String fileName = apkName;

            connection = (HttpURLConnection) url.openConnection();
            // Asks for an uncompressed body so the content length matches the bytes actually read
            // and the percentages stay accurate.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestMethod("GET");
            connection.connect();

            input = connection.getInputStream();
            long fileLength = connection.getContentLength();
            fileName = fileName + ".apk";
            apkFile = new File(destinationPath + "/" + fileName);
            File destinationDir = new File(destinationPath);
            destinationDir.mkdirs();
            if (apkFile.exists())
                apkFile.delete();
            output = new FileOutputStream(apkFile);

            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            long total = 0;
            int prog = 0;
            while ((bytesRead = input.read(buffer)) > 0) {

                if (cancelled) {

                    throw new java.io.IOException("cancelled");
                }

                output.write(buffer, 0, bytesRead);
                total += bytesRead;
                final long tempTotal = total;
                // Percent of fileLength written so far; with 1,000,000 bytes, 16,384 written gives
                // 1.
                final int progress = (int) (total * 100.0f / fileLength);
                // Posts only when the whole percent changes, which limits main-thread callbacks to
                // about one per percent rather than one per 8 KB chunk; tempTotal freezes the
                // running total for the posted Runnable.
                if (progress != prog) {
                    prog = progress;
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(fileLength, tempTotal, progress);
                        }
                    });
                }

            }
            // onComplete and onFailure run on the downloading thread, unlike onProgress, which is
            // posted to G.mainHandler.
            if(listener!=null)
            listener.onComplete(apkFile);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "exception in downloadManager: ", e);
            if(listener!=null)
            listener.onFailure();

        } finally {

            try {
                input.close();
            }catch(Exception e){
                e.printStackTrace();
                Log.i("LOG", "downloadManager finally input stream close exception: ", e);

            }
            try {
                output.flush();
            }catch(Exception e){
                e.printStackTrace();
                Log.i("LOG", "downloadManager finally output stream flush exception: ", e);
            }
            try {
                connection.disconnect();
                output.close();
            }catch(Exception e){
                e.printStackTrace();
                Log.i("LOG", "downloadManager finally output stream close exception: ", e);
            }
        }
    }

    /**
     * Sets the flag checked after each chunk, drops the connection and deletes the partial file;
     * the loop then throws, so the listener receives onFailure.
     */
    public void cancel() {
        cancelled = true;
        if (connection != null)
            connection.disconnect();
        if (apkFile != null && apkFile.exists())
            apkFile.delete();
    }


    public static interface DownloadListener {
        void onProgress(long total,long downloaded,int percent);
        void onComplete(File file);
        void onFailure();
    }

}
