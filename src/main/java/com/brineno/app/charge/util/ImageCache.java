package com.brineno.app.charge.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.brineno.app.charge.G;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Downloads an image and saves it to the internal storage, from where it can be loaded again.
 *
 * Note that this extends AsyncTask, so it is intended to be used similar to AsyncTask.
 */
public class ImageCache extends AsyncTask<String, Void, Bitmap> {
    /**
     * Must be set before saving. Otherwise string concatenation gives the file name "null.png".
     */
    private String fileName;

    @Override
    protected Bitmap doInBackground(String... params) {
        return fetchBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        onImageReady(result);
    }

    // optionally override in instance to do something once the image is finished downloading.
    protected void onImageReady(Bitmap image) { }

    public void setFileName(String name) {
        this.fileName = name;
    }

    public String getFileName() {
        return this.fileName;
    }

    // downloads the image from the given url
    // can be overridden if subclass needs it
    protected Bitmap fetchBitmap(String...params) {
        // Only the first parameter is used, as the image URL.
        String url = params[0];
        return downloadBitmap(url);
    }

    /**
     * Saves a Bitmap image as a png file named after the file name in the image directory.
     */
    public void saveBitmap(Bitmap imageToSave) {
        FileOutputStream fos = null;
        try {
            // Each save overwrites <fileName>.png in the private image directory. PNG is lossless,
            // so the quality value 100 has no effect.
            File path = new File(getImageDir(), fileName + ".png");
            fos = new FileOutputStream(path);
            // Use the compress method on the BitMap object to write image to the OutputStream
            imageToSave.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if(fos != null) {fos.close();}
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap loadBitmap(String name) {
        try {
            // Pass the name without extension, because ".png" is appended here. A missing file
            // raises FileNotFoundException, and null is returned.
            File f = new File(getImageDir().getAbsolutePath(), name+".png");
            FileInputStream in = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.i("LOG","loadImageFromInternalStorage: exception: ", e);
            return null;
        }
    }

    private File getImageDir() {
        // app-private directory, created as app_imageDir
        ContextWrapper cw = new ContextWrapper(G.appContext);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        return directory;
    }

    public ArrayList<String> listSavedImages() {
        // The names include the ".png" extension, so strip it before passing a name to loadBitmap.
        return new ArrayList<>(Arrays.asList(getImageDir().list()));
    }

    private Bitmap downloadBitmap(String url)
    {
        HttpURLConnection connection = null;
        InputStream is;
        Bitmap bitmap = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            is = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            // Saving happens on the background thread, before onImageReady runs.
            saveBitmap(bitmap);   // save bitmap for later use
        }
        catch (Exception e)
        {
            Log.i("LOG: ", "s url error: ", e);
            e.printStackTrace();
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
        // Returns null when connecting or decoding fails.
        return bitmap;
    }
}
